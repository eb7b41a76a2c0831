/*
 * Shows the blog post list. Once the view exists, it sets the action bar title and requests posts
 * through ApiClient with an asynchronous OkHttp call. The callback runs off the main thread, so
 * JSON is parsed there and every view update goes through runOnUiThread. Each of those blocks
 * first checks that the fragment still has a view, since the response can arrive after the view is
 * destroyed. Parse errors are passed to onFailure, so every failure shows the same placeholder
 * text and toast.
 */
package com.elreVex.ui.blog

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
import com.elreVex.R
import com.elreVex.ViewIds
import com.elreVex.utils.ApiClient
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import java.net.HttpURLConnection

class BlogIndexFragment : Fragment() {

    private val logTag = "BLOG"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_blog_index, container, false)


    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val appCompatActivity = activity as AppCompatActivity
        appCompatActivity.supportActionBar?.title = getString(R.string.blog)
        fetchBlogPosts()
    }

    private fun fetchBlogPosts() {
        Log.d(logTag, "Fetching blog posts.")

        // Without an attached context no request is made, and the placeholder keeps its layout
        // text.
        context?.let {
            val apiHandler = ApiClient(it)
            apiHandler.get("posts")
                .enqueue(object : Callback {
                    override fun onResponse(call: Call, response: Response) {
                        // The body is read in full on the background thread before the status
                        // check, so error responses are consumed too.
                        val responseData = response.body!!.string()
                        // Any status above 200 counts as a failure: 404 and 500, but also 201 or
                        // 204.
                        if (response.code > HttpURLConnection.HTTP_OK) {
                            activity?.runOnUiThread {
                                if (view == null) return@runOnUiThread
                                val fetchFailedText:TextView = requireView().findViewById(ViewIds.blog_index_placeholder)!!
                                fetchFailedText.text = getString(R.string.failed_to_fetch_data)
                                val toast = Toast.makeText(
                                    context,
                                    getString(R.string.failed_to_fetch_data),
                                    Toast.LENGTH_LONG
                                )
                                toast.show()
                            }
                        } else {
                            // Unknown keys are ignored, so fields the server sends beyond those
                            // declared in WPBlogPost do not break parsing.
                            val mapper = Json(
                                JsonConfiguration.Stable.copy(ignoreUnknownKeys = true)
                            )
                            val posts = try {
                                (mapper.parse(WPBlogPost.serializer(), responseData).posts)
                            } catch (e: Exception) {
                                // Returns from onResponse once onFailure has run, so no list
                                // update is scheduled for a body that did not parse.
                                return onFailure(call, IOException(e))
                            }
                            activity?.runOnUiThread{
                                if (view == null) return@runOnUiThread
                                val hasData = posts.isNotEmpty()

                                // A non-empty list swaps the placeholder for the list view. An
                                // empty one only changes the placeholder text and leaves both
                                // visibilities as they were.
                                if (hasData) {
                                    val listAdapter =
                                        context?.let { cxt ->
                                            BlogPostAdapter(
                                                cxt,
                                                posts
                                            )
                                        }
                                    val listView = requireView().findViewById<ListView>(ViewIds.blog_index_container)
                                    listView!!.adapter = listAdapter
                                    requireView().findViewById<TextView>(ViewIds.blog_index_placeholder)!!.visibility =
                                        View.GONE
                                    requireView().findViewById<ListView>(ViewIds.blog_index_container)!!.visibility =
                                        View.VISIBLE
                                } else {

                                    val placeholder: TextView = requireView().findViewById(ViewIds.blog_index_placeholder)!!
                                    placeholder.text = context?.resources?.getString(R.string.no_items_yet)
                                }
                                val appCompatActivity =
                                    activity as AppCompatActivity
                                appCompatActivity.supportActionBar?.title =
                                    getString(R.string.blog)
                            }
                        }
                    }

                    override fun onFailure(call: Call, e: IOException) {
                        // Both network errors and parse errors end here. The error is logged
                        // before the UI thread updates the placeholder and shows the toast.
                        Log.e(logTag, "Error $e")
                        activity?.runOnUiThread {
                            if (view == null) return@runOnUiThread
                            val fetchFailedText:TextView = requireView().findViewById(ViewIds.blog_index_placeholder)!!
                            fetchFailedText.text = getString(R.string.failed_to_fetch_data)
                            val toast = Toast.makeText(
                                context,
                                getString(R.string.failed_to_fetch_data),
                                Toast.LENGTH_LONG
                            )
                            toast.show()
                        }
                    }

                })

        }
    }

}
