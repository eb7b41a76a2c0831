/*
 * Loads the course list from the server when the view is created and shows it in a non-scrolling
 * list. onViewCreated sets the action bar title and calls fetchCourses, which enqueues a GET for
 * "courses"; the OkHttp callbacks parse the reply into Course and switch to the UI thread to
 * either hide the placeholder and attach a CourseAdapter, or write an error into the placeholder
 * and show a toast. preferenceConfig is built in onCreate, which runs before onViewCreated starts
 * the request, and is handed to the adapter.
 */
package com.elreVex.ui.course

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.elreVex.R
import com.elreVex.ViewIds
import com.elreVex.ui.NonScrollListView
import com.elreVex.utils.ApiClient
import com.elreVex.utils.PreferenceConfig

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import java.io.IOException

class CourseIndexFragment : Fragment() {

    private lateinit var preferenceConfig: PreferenceConfig

    private fun fetchCourses () {
        Log.d("LEVEL", "Fetching courses.")
        // With no attached context no request is sent, and the placeholder keeps its layout text.
        val ctx = this@CourseIndexFragment.context
        if (ctx != null) {
            ApiClient(ctx)
                .get("courses")
                .enqueue(object : Callback {

                    override fun onResponse(call: Call, response: Response){
                        val responseText = response.body!!.string()
                        Log.d("API", "Course index success response: $responseText")
                        // Any status above 200 counts as a failure, so both 201 and 404 take this
                        // branch; the body is read first so it is logged either way.
                        if(response.code > 200) {
                            activity?.runOnUiThread {
                                // The reply can arrive after the view is destroyed, and
                                // requireView would then throw, so the update is dropped.
                                if (view == null) return@runOnUiThread
                                requireView().findViewById<TextView>(ViewIds.course_index_placeholder)!!.text =
                                    getString(R.string.failed_to_fetch_data)
                                Toast.makeText(
                                    context,
                                    getString(R.string.failed_to_fetch_data),
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                            return
                        }
                        val courses = try {
                            Json(JsonConfiguration.Stable.copy(ignoreUnknownKeys = true)).parse(
                                Course.serializer(), responseText).courses
                        } catch (e: Exception) {
                            // A parse error is wrapped and passed to onFailure, so the user sees
                            // the same message as for a network error.
                            return onFailure(call, IOException(e))
                        }
                        Log.d("COURSE", "Course: $courses")
                        activity?.runOnUiThread {
                            if (view == null) return@runOnUiThread
                            val placeholder = requireView().findViewById<TextView>(ViewIds.course_index_placeholder)
                            placeholder!!.visibility = View.GONE

                            // If the context is gone the adapter is null, and the container still
                            // becomes visible with no rows.
                            val courseAdapter = context?.let {
                                CourseAdapter(it, courses, preferenceConfig)
                            }

                            val container = requireView().findViewById<NonScrollListView>(ViewIds.course_index_container)
                            container!!.adapter = courseAdapter
                            container.visibility = View.VISIBLE
                            // The cast requires the host activity to be an AppCompatActivity and
                            // throws a ClassCastException otherwise.
                            val actionBar = (activity as AppCompatActivity).supportActionBar
                            actionBar?.title = getString(R.string.course_index)

                        }
                    }

                    override fun onFailure(call: Call, e: IOException) {
                        Log.e("API_ERROR", "Error $e")
                        activity?.runOnUiThread {
                            if (view == null) return@runOnUiThread
                            requireView().findViewById<TextView>(ViewIds.course_index_placeholder)!!.text =
                                getString(R.string.failed_to_fetch_data)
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

    override fun onCreate(savedInstanceState: Bundle?) {
        // This runs before super.onCreate; the !! throws if the fragment has no context.
        preferenceConfig = context?.let { PreferenceConfig(it) }!!
        super.onCreate(savedInstanceState)

    }


    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {


        return inflater.inflate(R.layout.fragment_course_index, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val actionBar = (activity as AppCompatActivity).supportActionBar
        actionBar?.title = getString(R.string.course_index)

        fetchCourses()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }



}
