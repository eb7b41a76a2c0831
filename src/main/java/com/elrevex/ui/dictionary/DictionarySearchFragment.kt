/*
 * Runs dictionary searches against the server and lists the results page by page, but only for
 * users whose subscription grants VIEW_DICTIONARY. Every button click reaches onClick, which
 * either changes the search mode in searchType or calls performSearch with the typed query or a
 * stored page link. performSearch disables the search button, enqueues a GET, and on reply stores
 * nextPageUrl and prevPageUrl and builds the result rows on the UI thread. Every reply path
 * re-enables the search button, so one search is pending at a time.
 */
package com.elreVex.ui.dictionary

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation

import com.elreVex.DictionaryItem
import com.elreVex.DictionaryResponse
import com.elreVex.R
import com.elreVex.ViewIds
import com.elreVex.utils.ApiClient
import com.elreVex.utils.PreferenceConfig

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import java.io.IOException
import java.net.URLEncoder

class DictionarySearchFragment : Fragment(), View.OnClickListener  {
    private val logTag = "DICTIONARY_SEARCH"
    /**
     * Page links from the latest parsed reply; they are written on the OkHttp thread and read on
     * the UI thread to show the page buttons and by the page clicks.
     */
    private var nextPageUrl: String? = null
    private var prevPageUrl: String? = null
    /**
     * Sent as the type parameter; the three mode buttons set it to text, pinyin or definition, and
     * it takes effect on the next search.
     */
    private var searchType: String = "text"

    private lateinit var preferenceConfig: PreferenceConfig


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Built here rather than in onCreate because onViewCreated reads it at once; the !! throws
        // if the fragment has no context.
        preferenceConfig = context?.let { PreferenceConfig(it) }!!
        return inflater.inflate(R.layout.fragment_dictionary_search, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val subscription = preferenceConfig.getSubscription()

        // Without a subscription or its VIEW_DICTIONARY the user is sent to the upgrade screen, and
        // the return leaves every button without a listener.
        if (subscription?.permissions?.contains("VIEW_DICTIONARY") != true) {
            Toast.makeText(this.context, getString(R.string.please_upgrade_subscription), Toast.LENGTH_LONG).show()
            val navController = view.let { Navigation.findNavController(it) }
            navController.navigate(R.id.action_nav_dictionary_to_upgradeSubscriptionFragment)
            return
        }

        val actionBar = (activity as AppCompatActivity).supportActionBar
        actionBar?.title = getString(R.string.dictionary)

        // All seven buttons share this fragment as their listener, and onClick tells them apart by
        // id.
        requireView().findViewById<Button>(ViewIds.dictionary_search_button)!!.setOnClickListener(this)
        requireView().findViewById<Button>(ViewIds.dictionary_prev_page)!!.setOnClickListener(this)
        requireView().findViewById<Button>(ViewIds.dictionary_next_page)!!.setOnClickListener(this)
        requireView().findViewById<ImageButton>(ViewIds.dictionary_clear_search_button)!!.setOnClickListener(this)
        requireView().findViewById<Button>(ViewIds.dictionary_search_text_button)!!.setOnClickListener(this)
        requireView().findViewById<Button>(ViewIds.dictionary_search_pinyin_button)!!.setOnClickListener(this)
        requireView().findViewById<Button>(ViewIds.dictionary_search_definition_button)!!.setOnClickListener(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun hideKeyboard(context: Context, view: View) {
        // The view's window token picks the window whose soft keyboard is hidden; the flag 0 adds
        // no conditions.
        val inputMethodManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /* Search Logic */

    private fun performSearch(query: String, pageUrl: String?) {
        // An empty query returns before anything changes, so the button stays enabled and the old
        // results stay on screen.
        if (query == "") return

        val button = requireView().findViewById<Button>(ViewIds.dictionary_search_button)

        // The button stays disabled until a callback re-enables it, which keeps a second tap from
        // starting a parallel request.
        button!!.isEnabled = false

        view?.let { context?.let { it1 -> hideKeyboard(it1, it) } }

        // For example, the query "ni hao" in pinyin mode gives
        // dictionary?query=ni+hao&type=pinyin&page=1; this path always asks for page 1, and other
        // pages come only through pageUrl.
        var path = "dictionary?query=${URLEncoder.encode(query, "UTF-8")}&type=${searchType}&page=1"

        Log.d(logTag,  path)

        // The placeholder is shown and the old results are hidden before the request, so stale
        // rows never sit beside a pending search.
        val placeholder = requireView().findViewById<TextView>(ViewIds.dictionary_placeholder)
        placeholder!!.visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(ViewIds.dictionary_search_result_container)!!.visibility = View.GONE
        requireView().findViewById<LinearLayout>(ViewIds.dictionary_meta_container)!!.visibility = View.GONE

        // A page link replaces the search path
        if (pageUrl != null) {
            path = pageUrl
        }

        val ctx = this@DictionarySearchFragment.context
        if (ctx != null) {
            ApiClient(ctx)
                .get(path)
                .enqueue(object : Callback {

                    override fun onResponse(call: Call, response: Response){
                        val responseText = response.body!!.string()
                        // Same rule as the success check elsewhere: any code above 200 fails; here
                        // the placeholder stays visible and the results stay hidden.
                        if(response.code > 200) {
                            activity?.runOnUiThread {
                                if (view == null) return@runOnUiThread
                                requireView().findViewById<Button>(ViewIds.dictionary_search_button)!!.isEnabled = true
                                Toast.makeText(context, getString(R.string.failed_to_fetch_data), Toast.LENGTH_LONG).show()
                            }
                            return
                        }


                        // The page links are stored as a side effect before the items are taken,
                        // so they change only when parsing succeeds; a parse failure keeps the
                        // previous links.
                        val requestedDictionary = try {
                            Json(JsonConfiguration.Stable.copy(ignoreUnknownKeys = true)).parse(
                                DictionaryResponse.serializer(), responseText).also { nextPageUrl = it.nextPageUrl; prevPageUrl = it.prevPageUrl }.items
                        } catch (e: Exception) {
                            return onFailure(call, IOException(e))
                        }

                        activity?.runOnUiThread {
                            // Drops the update if the view was destroyed while the request ran.
                            if (view == null) return@runOnUiThread
                            requireView().findViewById<Button>(ViewIds.dictionary_search_button)!!.isEnabled = true
                            val adapter = context?.let {
                                    DictionaryAdapter(it, requestedDictionary as ArrayList<DictionaryItem>)
                                }
                            val count = adapter?.count
                            val container = requireView().findViewById<LinearLayout>(ViewIds.dictionary_search_result_container)
                            // Rows are built by calling getView for each position and adding the
                            // returned views as children, with no recycling; clearing first
                            // removes the previous page.
                            container!!.removeAllViews()
                            // The !! throws if the adapter is null because the context was gone.
                            for (n in 0 until count!!) {
                                val item = adapter!!.getView(n, null, container)
                                container!!.addView(item)
                            }
                            // Each page button shows only if this reply carried that link, so the
                            // first page hides the previous button.
                            requireView().findViewById<Button>(ViewIds.dictionary_prev_page)!!.visibility = if (prevPageUrl != null) View.VISIBLE else View.GONE
                            requireView().findViewById<Button>(ViewIds.dictionary_next_page)!!.visibility = if (nextPageUrl != null) View.VISIBLE else View.GONE
                            requireView().findViewById<TextView>(ViewIds.dictionary_placeholder)!!.visibility = View.GONE
                            Log.d(logTag, "Count: $count")

                            // With zero items the container stays hidden from the start of the
                            // search, and the placeholder is hidden too, so the area is empty.
                            if (count > 0) {
                                requireView().findViewById<LinearLayout>(ViewIds.dictionary_search_result_container)!!.visibility = View.VISIBLE
                            }
                        }


                    }

                    override fun onFailure(call: Call, e: IOException) {
                        Log.e("API_ERROR", "Error $e")
                        activity?.runOnUiThread {
                            if (view == null) return@runOnUiThread
                            // Unlike the status failure branch, this hides the placeholder.
                            requireView().findViewById<TextView>(ViewIds.dictionary_placeholder)!!.visibility = View.GONE
                            requireView().findViewById<Button>(ViewIds.dictionary_search_button)!!.isEnabled = true
                            Toast.makeText(
                                context,
                                getString(R.string.failed_to_fetch_data),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                })
        }
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.dictionary_search_button -> {
                val searchQuery = requireView().findViewById<EditText>(ViewIds.dictionary_search_text_input)!!.text.toString()
                Log.d("DICTIONARY", "Searching for $searchQuery")
                performSearch(searchQuery, null)
            }
            R.id.dictionary_clear_search_button -> {
                // Clears only the input; the shown results and stored page links remain.
                requireView().findViewById<EditText>(ViewIds.dictionary_search_text_input)!!.setText("")
            }
            R.id.dictionary_next_page -> {
                // The "TURN_PAGE" query only gets past the empty check. The page URL of the last
                // response replaces the whole path (the button shows only when there is one).
                performSearch("TURN_PAGE", nextPageUrl)
            }
            R.id.dictionary_prev_page -> {
                performSearch("TURN_PAGE", prevPageUrl)
            }

            // The chosen mode button turns orange and the other two go back to the primary text
            // color; no search runs until the search button is pressed.
            R.id.dictionary_search_text_button -> {
                Log.d(logTag, "setting seach type to text")
                searchType = "text"
                requireView().findViewById<Button>(ViewIds.dictionary_search_definition_button)!!.setTextColor(ContextCompat.getColor(context!!, R.color.textColorPrimary))
                requireView().findViewById<Button>(ViewIds.dictionary_search_pinyin_button)!!.setTextColor(ContextCompat.getColor(context!!, R.color.textColorPrimary))
                requireView().findViewById<Button>(ViewIds.dictionary_search_text_button)!!.setTextColor(ContextCompat.getColor(context!!, R.color.orange))
            }

            R.id.dictionary_search_pinyin_button -> {
                // Same recoloring as the text mode, with the pinyin button highlighted.
                searchType = "pinyin"
                requireView().findViewById<Button>(ViewIds.dictionary_search_definition_button)!!.setTextColor(ContextCompat.getColor(context!!, R.color.textColorPrimary))
                requireView().findViewById<Button>(ViewIds.dictionary_search_text_button)!!.setTextColor(ContextCompat.getColor(context!!, R.color.textColorPrimary))
                requireView().findViewById<Button>(ViewIds.dictionary_search_pinyin_button)!!.setTextColor(ContextCompat.getColor(context!!, R.color.orange))
            }

            R.id.dictionary_search_definition_button -> {
                // Same recoloring again, with the definition button highlighted.
                searchType = "definition"
                requireView().findViewById<Button>(ViewIds.dictionary_search_pinyin_button)!!.setTextColor(ContextCompat.getColor(context!!, R.color.textColorPrimary))
                requireView().findViewById<Button>(ViewIds.dictionary_search_text_button)!!.setTextColor(ContextCompat.getColor(context!!, R.color.textColorPrimary))
                requireView().findViewById<Button>(ViewIds.dictionary_search_definition_button)!!.setTextColor(ContextCompat.getColor(context!!, R.color.orange))
            }
        }
    }
}
