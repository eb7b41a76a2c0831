/*
 * Loads one course from the server and shows its name, description and level list. onCreateView
 * builds preferenceConfig, then onViewCreated picks courseId and calls loadLevelIndex, which sends
 * an asynchronous GET for courses/<id> through ApiClient and applies every view change via
 * runOnUiThread. A status above 200, a parse error and a network failure all end the same way:
 * failure text in the placeholder and a long toast.
 */
package com.elreVex.ui.level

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

class LevelIndexFragment : Fragment() {
    /**
     * Null until onViewCreated resolves it; loadLevelIndex reads it and refuses to fetch while it
     * is null.
     */
    private var courseId: String? = null
    private lateinit var preferenceConfig: PreferenceConfig

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Created here rather than in onCreate, so it is ready when onViewCreated reads the cached
        // level; the !! throws if the fragment has no context at this point.
        preferenceConfig = this.context?.let { PreferenceConfig(it) }!!

        return inflater.inflate(R.layout.fragment_level_index, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val actionBar = (activity as AppCompatActivity).supportActionBar
        actionBar?.setTitle(getString(R.string.level_index))

        val homeBar = (activity as AppCompatActivity).supportActionBar
        homeBar?.setDisplayHomeAsUpEnabled(true)

        // Cached level first, then the fragment argument, then the last lesson.
        courseId = preferenceConfig.cachedLevel?.courseId ?: {
            // Each fallback is a lambda invoked at once with (), so the argument is read only when
            // the cached level or its courseId is null, and the last lesson only when the argument
            // is absent too; if all three are null, courseId stays null.
            arguments?.getString("course_id") ?: {
                preferenceConfig.lastLesson?.courseId
            }()
        }()

        loadLevelIndex()
    }

    private fun loadLevelIndex() {
        if (courseId == null) {
            Toast.makeText(this.context, "No level ID specified.", Toast.LENGTH_SHORT).show()
            return
        }

        Log.d("LEVEL", "Fetching level index. ID: ${courseId}")

        val context = this.context

        if (context != null) {
            val client = ApiClient(context)

            // enqueue returns at once; the result arrives later on an OkHttp worker thread, which
            // is why every view change below goes through runOnUiThread.
            client.get("courses/${courseId}").enqueue(object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    // The body is read fully into a string before the status check; !! throws if
                    // the response has no body.
                    val response_body = response.body!!.string()

                    if (response.code > 200) {
                        activity?.runOnUiThread(@OptIn(ExperimentalStdlibApi::class)
                        object : Runnable {
                            override fun run() {
                                // The view may have been destroyed while the request was in
                                // flight, and requireView would then throw, so the update is
                                // dropped.
                                if (view == null) return
                                val placeholder = requireView().findViewById<TextView>(ViewIds.level_index_placeholder)
                                placeholder!!.text = getString(R.string.failed_to_fetch_data)

                                Toast.makeText(this@LevelIndexFragment.context, getString(R.string.failed_to_fetch_data), Toast.LENGTH_LONG).show()
                            }
                        })

                        return
                    }

                    // Keys in the JSON that the Course model does not declare are skipped instead
                    // of failing the parse.
                    val json = Json(JsonConfiguration.Stable.copy(ignoreUnknownKeys = true))
                    val course = try {
                        json.parse(Course.serializer(), response_body).build()
                    } catch (e: Exception) {
                        // Any parse or build exception is wrapped in an IOException and passed to
                        // this callback's own onFailure, so a malformed body shows the same error
                        // state as a network failure.
                        return onFailure(call, java.io.IOException(e))
                    }

                    Log.d("LEVEL", "Course: ${course}")

                    activity?.runOnUiThread(@OptIn(ExperimentalStdlibApi::class)
                    object : Runnable {
                        override fun run() {
                            if (view == null) return
                            val placeholder = requireView().findViewById<TextView>(ViewIds.level_index_placeholder)
                            // Success swaps the placeholder for the real content: the placeholder
                            // is hidden and the name, description and list are made visible.
                            placeholder!!.visibility = View.GONE

                            val descriptionText = requireView().findViewById<TextView>(ViewIds.level_index_description_text)
                            descriptionText!!.text = course.description()
                            descriptionText!!.visibility = View.VISIBLE

                            val nameText = requireView().findViewById<TextView>(ViewIds.level_index_name_text)
                            nameText!!.text = course.name()
                            nameText!!.visibility = View.VISIBLE

                            val adapter = this@LevelIndexFragment.context?.let {
                                LevelAdapter(it, course.levels() as ArrayList<Level>, this@LevelIndexFragment.preferenceConfig)
                            }

                            val listView = requireView().findViewById<NonScrollListView>(ViewIds.level_index_container)
                            listView!!.adapter = adapter
                            listView!!.visibility = View.VISIBLE
                            listView!!.visibility = View.VISIBLE
                        }
                    })
                }

                override fun onFailure(call: Call, e: java.io.IOException) {
                    Log.e("API_ERROR","Error $e")

                    activity?.runOnUiThread(@OptIn(ExperimentalStdlibApi::class)
                    object : Runnable {
                        override fun run() {
                            if (view == null) return
                            val placeholder = requireView().findViewById<TextView>(ViewIds.level_index_placeholder)
                            placeholder!!.text = getString(R.string.failed_to_fetch_data)

                            Toast.makeText(this@LevelIndexFragment.context, getString(R.string.failed_to_fetch_data), Toast.LENGTH_LONG).show()
                        }
                    })
                }
            })
        }
    }
}
