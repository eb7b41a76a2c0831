/*
 * Shows a list of FAQs fetched from the server. Once the view exists, it sets the action bar title
 * and up arrow, then starts an asynchronous GET of "faqs". The callback runs off the main thread,
 * so every UI change is posted back with runOnUiThread and dropped if the view is gone by then. A
 * status code up to 200 with a parsable body either fills the list view and hides the placeholder,
 * or shows a "nothing here" text when the list is empty. Other codes, parse errors and network
 * errors show a failure text and a toast.
 */
package com.elreVex.ui.faq

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.elreVex.Faq
import com.elreVex.FaqList
import com.elreVex.R
import com.elreVex.utils.ApiClient
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class FaqFragment : Fragment() {

    /**
     * With no context, for example once the fragment is detached, no request is made.
     */
    private fun loadFaqs() {
        context?.let {
            ApiClient(it).get("faqs").enqueue(object : Callback {

                override fun onResponse(call: Call, response: Response) {
                    val resBody = response.body!!.string()
                    Log.d("API", "FAQ success response: $resBody")
                    // Any code above 200 counts as failure, so both 201 and 404 land here; only
                    // codes up to 200 reach the parse.
                    if (response.code > 200) {
                        activity?.runOnUiThread {
                            // The response may arrive after onDestroyView, when requireView would
                            // throw, so the update is skipped.
                            if (view == null) return@runOnUiThread
                            val placeholder = requireView().findViewById<TextView>(R.id.faq_placeholder)
                            placeholder!!.text = getString(R.string.failed_to_fetch_data)
                            Toast.makeText(context, getString(R.string.failed_to_fetch_data), Toast.LENGTH_LONG).show()
                        }
                    } else {
                        // ignoreUnknownKeys lets the server add fields without breaking the parse.
                        // A body that is not FAQ JSON is shown as a failure.
                        val faqList = try {
                            Json(JsonConfiguration.Stable.copy(ignoreUnknownKeys = true)).parse(FaqList.serializer(), resBody).faqs
                        } catch (e: Exception) {
                            // Parse errors go through the same handler as network errors, wrapped
                            // in an IOException, so the user sees one failure message for both.
                            return onFailure(call, IOException(e))
                        }
                        activity?.runOnUiThread {
                            if (view == null) return@runOnUiThread
                            if (faqList.isEmpty()) {
                                requireView().findViewById<TextView>(R.id.faq_placeholder)!!.text = getString(R.string.nothing_here)
                            } else {
                                // The list replaces the placeholder only when there is at least
                                // one entry.
                                requireView().findViewById<TextView>(R.id.faq_placeholder)!!.visibility = View.GONE
                                val faqAdapter = context?.let { FaqAdapter(it, faqList as ArrayList<Faq>) }
                                requireView().findViewById<ListView>(R.id.faq_list_view)!!.adapter = faqAdapter
                                requireView().findViewById<ListView>(R.id.faq_list_view)!!.visibility = View.VISIBLE
                            }
                        }
                    }
                }

                override fun onFailure(call: Call, e: IOException) {
                    Log.e("API_ERROR", "Error $e")
                    activity?.runOnUiThread {
                        if (view == null) return@runOnUiThread
                        val placeholder = requireView().findViewById<TextView>(R.id.faq_placeholder)
                        placeholder!!.text = getString(R.string.failed_to_fetch_data)
                        Toast.makeText(context, getString(R.string.failed_to_fetch_data), Toast.LENGTH_LONG).show()
                    }
                }
            })
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_faq, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as AppCompatActivity).supportActionBar?.title = getString(R.string.faq)
        (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Loading starts after inflation because the callbacks look views up by id.
        loadFaqs()
    }
}
