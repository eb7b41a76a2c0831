/*
 * Shows the lesson index for one level. The level id is resolved in `onViewCreated` and then used
 * to GET `levels/<id>/nav?withChildren`. `LessonIndexCallback` parses the reply into chapters. On
 * the UI thread it adds a heading per chapter, followed by one button per lesson, to the
 * container. Each button navigates to the learn screen, passing the lesson id and video id in a
 * `Bundle`. Every failure path, including a missing level id, an error status, bad JSON or a
 * network error, shows the same failure text in the placeholder plus a toast.
 */
package com.elreVex.ui.lesson

import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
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

class LessonIndexFragment : Fragment() {
    private lateinit var preferenceConfig: PreferenceConfig;
    private val logTag = "LESSON"
    /**
     * Null until `onViewCreated` resolves it; if it stays null, no request is made.
     */
    private var levelId: String? = null;

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Created here, not in `onCreate`, but still before `onViewCreated` reads the cached level
        // and user from it.
        preferenceConfig = PreferenceConfig(context ?: throw NullPointerException())

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_lesson_index, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val actionBar = (activity as AppCompatActivity).supportActionBar
        actionBar?.title = getString(R.string.lesson_index)

        // A cached level wins; otherwise fall back to the argument, then to the stored user.
        val cachedLevel = preferenceConfig.getCachedLevel()
        // If a cached level with id "L2" exists, it wins even when the "level_id" argument is
        // "L5"; the stored user's level is used only when both are absent.
        levelId = if (cachedLevel != null) {
            cachedLevel.id
        } else {
            this.arguments?.getString("level_id") ?: preferenceConfig.getUser()?.levelId
        }

        loadLessonIndex()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun loadLessonIndex() {
        if (levelId == null) {
            // Reuses the generic fetch-failure text so the placeholder does not keep its loading
            // state.
            requireView().findViewById<TextView>(ViewIds.lesson_index_placeholder)!!.text = getString(R.string.failed_to_fetch_data)
            Toast.makeText(context, getString(R.string.no_lesson_id), Toast.LENGTH_SHORT).show()
            return
        }

        Log.d(logTag, "Fetching lesson index. ID: $levelId")

        // Returns without a request if the fragment has no context; the callback holds a reference
        // to this fragment to reach its views.
        ApiClient(context ?: return).get("levels/$levelId/nav?withChildren").enqueue(LessonIndexCallback(this))
    }

    /**
     * Every UI change runs on the host activity's UI thread and first checks that the fragment's
     * view still exists, since the fragment may be detached or its view destroyed.
     */
    class LessonIndexCallback(private val fragment: LessonIndexFragment) : Callback {
        /**
         * Adds chapters and lessons to the parent view, and attaches click listener.
         *
         * @param call The call that the response is being passed from.
         * @param response The response from the API
         */
        override fun onResponse(call: Call, response: Response) {
            // `!!` throws if the response has no body.
            val responseText = response.body!!.string()
            Log.d(fragment.logTag, "Lesson index success response: $responseText")

            // Any status above 200 is treated as a failure.
            if (response.code > 200) {
                // A detached fragment skips the UI update, as `onFailure` does.
                val hostActivity = fragment.activity ?: return
                hostActivity.runOnUiThread {
                    if (fragment.view == null) return@runOnUiThread
                    fragment.requireView().findViewById<TextView>(ViewIds.lesson_index_placeholder)!!.text = fragment.getString(R.string.failed_to_fetch_data)
                    Toast.makeText(fragment.context, fragment.getString(R.string.failed_to_fetch_data), Toast.LENGTH_LONG).show()
                }

                return
            }

            // Unknown keys are ignored, so extra fields in the nav response do not break parsing.
            val parser = Json(JsonConfiguration.Stable.copy(ignoreUnknownKeys = true))
            val lessonsByChapters = try {
                parser.parse<LessonIndex>(
                    LessonIndex.serializer(), responseText).chapters
            } catch (e: Exception) {
                // Bad JSON is wrapped and routed through `onFailure` so it shows the same failure
                // message.
                return onFailure(call, IOException(e))
            }

            Log.d(fragment.logTag, "Lessons by chapter: $lessonsByChapters")

            val hostActivity = fragment.activity ?: return
            hostActivity.runOnUiThread {
                if (fragment.view == null) return@runOnUiThread
                // The placeholder is hidden only on success; the failure paths keep it and change
                // its text.
                fragment.requireView().findViewById<TextView>(ViewIds.lesson_index_placeholder)!!.visibility = View.GONE
                // Views are appended in response order, so each chapter heading sits directly
                // above its own lessons. Nothing is cleared first; existing children stay.
                for (chapter: Chapter in lessonsByChapters) {
                    val textView = TextView(fragment.context)
                    textView.text = chapter.title
                    fragment.requireView().findViewById<LinearLayout>(ViewIds.lesson_index_container)!!.addView(textView)

                    for (lesson: Lesson in chapter.lessons) {
                        val lessonBtn = Button(fragment.context)
                        lessonBtn.gravity = Gravity.START or Gravity.CENTER_VERTICAL
                        lessonBtn.text = String.format(fragment.getString(R.string.lesson_title_text), lesson.number, lesson.title)

                        // The controller is captured once per button and used later when that
                        // button is clicked.
                        val controller = Navigation.findNavController(fragment.view!!)

                        lessonBtn.setOnClickListener(object: View.OnClickListener {
                            override fun onClick(view: View) {
                                Log.d(fragment.logTag, "Go to learn center")

                                val bundle = Bundle()
                                // The ids are stored under keys taken from string resources; if
                                // the context is gone at click time, the key is null.
                                bundle.putString(fragment.context?.resources?.getString(R.string.lesson_id_key), lesson.id);
                                bundle.putString(fragment.context?.resources?.getString(R.string.video_id_key), lesson.videoId);
                                controller.navigate(R.id.action_nav_lesson_index_to_nav_learn, bundle)
                            }
                        })

                        fragment.requireView().findViewById<LinearLayout>(ViewIds.lesson_index_container)!!.addView(lessonBtn)
                    }
                }

                // The container is made visible only after all chapters and lessons are added.
                fragment.requireView().findViewById<LinearLayout>(ViewIds.lesson_index_container)!!.visibility = View.VISIBLE

                // Reset the action bar title to the lesson index.
                val actionBar = (fragment.activity as AppCompatActivity).supportActionBar
                // The title is set again here as well as in `onViewCreated`.
                actionBar?.title = fragment.getString(R.string.lesson_index)
            }
        }

        /**
         * Unlike the success path, this leaves the container hidden and shows the failure text in
         * the placeholder.
         */
        override fun onFailure(call: Call, e: IOException) {
            Log.e(fragment.logTag, "Error $e")

            fragment.activity?.runOnUiThread {
                if (fragment.view == null) return@runOnUiThread
                fragment.requireView().findViewById<TextView>(ViewIds.lesson_index_placeholder)!!.text = fragment.getString(R.string.failed_to_fetch_data)
                Toast.makeText(fragment.context, fragment.getString(R.string.failed_to_fetch_data), Toast.LENGTH_LONG).show()
            }
        }
    }
}
