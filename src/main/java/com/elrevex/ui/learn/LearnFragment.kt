/*
 * Builds the study screen for one lesson: title, description, thumbnail, vocabulary, grammar
 * points, practice-quiz button and the lesson's video list. Without an active subscription, the
 * lesson and its videos come from local DAO observers. With one, three HTTP requests (lesson,
 * video, completed ids) run in parallel on OkHttp threads, and each posts its view changes to the
 * UI thread. The three loaders and the click handler share the resolved ids, the parsed lesson and
 * video, the video items and the completed ids. The isViewActive flag lets callbacks that arrive
 * after onPause skip some of their view updates. Button clicks start playback, open the quiz,
 * download missing lesson videos or download the vocabulary PDF.
 */
package com.elreVex.ui.learn

import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.navigation.Navigation
import com.bumptech.glide.Glide
import com.elreVex.CachedLevel
import com.elreVex.Lesson
import com.elreVex.LastLesson
import com.elreVex.LessonResponse
import com.elreVex.LessonVideo
import com.elreVex.MainActivity
import com.elreVex.R
import com.elreVex.VideoInfo
import com.elreVex.VideoItem
import com.elreVex.VideoInfoResponse
import com.elreVex.ViewIds
import com.elreVex.Word
import com.elreVex.db.DatabaseProvider
import com.elreVex.db.LessonEntity
import com.elreVex.db.Video
import com.elreVex.ui.NonScrollListView
import com.elreVex.utils.ApiClient
import com.elreVex.utils.ConfirmDialog
import com.elreVex.utils.DownloadManager
import com.elreVex.utils.DownloadStorage
import com.elreVex.utils.PermissionHelper
import com.elreVex.utils.PreferenceConfig
import com.elreVex.utils.ProgressReporter
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration
import okhttp3.Call
import okhttp3.Callback
import java.io.IOException
import java.util.ArrayList

/**
 * Registers itself as the click listener for every study button, so a single onClick dispatches on
 * the clicked view's id.
 */
class LearnFragment : Fragment(), View.OnClickListener {

    /**
     * Built in onCreate. onCreate runs before onViewCreated, so it is initialised before the
     * loaders and click handlers read it.
     */
    private lateinit var preferenceConfig: PreferenceConfig
    /**
     * Set only by the API branch of loadLessonDetail. It stays null on the local-DB branch and
     * until the lesson response is parsed.
     */
    private var lesson: Lesson? = null
    /**
     * Holds the parsed video detail once loadVideoDetail succeeds. It supplies the cached level
     * fields and the thumbnail URL.
     */
    private var video: VideoInfo? = null
    /**
     * Comes from the fragment arguments. When the argument is absent, loadLessonDetail replaces it
     * with the lesson id stored in preferences.
     */
    private var lessonId: String? = null
    /**
     * Comes from the fragment arguments. When the argument is absent, loadVideoDetail replaces it
     * with the video id stored in preferences.
     */
    private var videoId: String? = null
    /**
     * When true, the download-all button shows a toast instead of the confirmation dialog.
     */
    private var videosDownloaded: Boolean = false
    /**
     * Set to true when a loader's storage permission check passes.
     */
    private var storagePermitted: Boolean = false
    private val TAG = "LEARN"
    /**
     * True from onViewCreated or onResume until onPause. Callbacks check it before touching views.
     */
    private var isViewActive = false
    /**
     * Filled from the API lesson response. It stays empty on the local-DB branch, so
     * downloadMissingVideos has nothing to iterate there.
     */
    private var videoItems: List<LessonVideo> = emptyList()
    /**
     * Video ids the server reports as completed for this lesson. It stays empty without a
     * subscription, so no list item is then flagged as completed.
     */
    private var completedIds: List<String> = emptyList()

    /**
     * Inflates with attachToRoot false, because the fragment manager attaches the returned view to
     * the container itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val root: View = inflater.inflate(R.layout.fragment_learn, container, false)
        return root
    }

    /**
     * Wiring runs in this order: click listeners first, then playback controls are disabled, then
     * the active flag is set and the ids are read, and only then do the loaders start. Callbacks
     * can therefore safely enable the controls once data arrives.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as AppCompatActivity).supportActionBar?.title =
            getString(R.string.learn)

        // allow downloads if user subscription is active
        val hasActiveSubscription = preferenceConfig.isSubscriptionActive

        // populate the shared Fragment components
        this.requireView().findViewById<ImageView>(ViewIds.image_study_thumbnail)!!
            .setOnClickListener(this)
        this.requireView().findViewById<Button>(ViewIds.study_play_btn)!!.setOnClickListener(this)
        this.requireView().findViewById<Button>(ViewIds.study_download_lesson_videos_btn)!!.setOnClickListener(this)
        // The PDF button needs both the vocab PDF feature and an active subscription.
        if (
            preferenceConfig.subscription?.features?.contains("DOWNLOAD_VOCAB_PDF") == true && hasActiveSubscription
        ) {
            // This button only gets a listener when both the DOWNLOAD_VOCAB_PDF feature and an
            // active subscription are present. The API lesson load also makes it visible whenever
            // the lesson has words.
            val pdfDownloadBtn = this.requireView().findViewById<Button>(ViewIds.download_lesson_pdf_btn)
            pdfDownloadBtn!!.visibility = View.VISIBLE
            this.requireView().findViewById<Button>(ViewIds.download_lesson_pdf_btn)!!.setOnClickListener(this)
        }
        this.requireView().findViewById<Button>(ViewIds.study_lesson_mastery_quiz_btn)!!.setOnClickListener(this)

        // Keep playback disabled until the details are loaded
        this.requireView().findViewById<Button>(ViewIds.study_play_btn)!!.isEnabled = false
        // The thumbnail also starts playback, so it is disabled together with the play button.
        this.requireView().findViewById<ImageView>(ViewIds.image_study_thumbnail)!!.isEnabled = false

        // Set before the loaders run, so a fast response can already update the view.
        isViewActive = true

        // The argument keys are string resources. Either value may be null here.
        lessonId = arguments?.getString(getString(R.string.lesson_id_key))
        videoId = arguments?.getString(getString(R.string.video_id_key))

        // The call order matters. loadLessonDetail may replace a null lessonId with the stored
        // last lesson, and checkCompletedThenLoad then receives that resolved id instead of
        // failing on null.
        loadLessonDetail()
        // Resolves videoId the same way and then returns at once when there is no subscription.
        loadVideoDetail()
        checkCompletedThenLoad(lessonId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The context is attached by onCreate. The !! throws if it is not.
        preferenceConfig = context?.let { PreferenceConfig(it) }!!
        super.onCreate(savedInstanceState)
    }

    /**
     * Clearing the flag makes later callbacks skip their view updates until the screen resumes.
     */
    override fun onPause() {
        super.onPause()

        isViewActive = false
    }

    override fun onResume() {
        super.onResume()

        // Re-enables view updates from callbacks that arrive after the screen returns.
        isViewActive = true
    }

    // Handles clicks on the study screen buttons.
    override fun onClick(view: View?) {
        // The nav controller is found by walking up from the clicked view to its NavHost. The view
        // is assumed non-null.
        val navController = Navigation.findNavController(view!!)
        when (view.id) {
            R.id.download_lesson_pdf_btn -> {
                Log.d(TAG, "Downloading PDF")
                // Does nothing while lesson is null, which holds on the local-DB branch and before
                // the API response is parsed.
                this.lesson?.let { downloadLessonPdf(it) }
            }
            // Both playback buttons use the ids as resolved by the loaders, so an id taken from
            // preferences is included.
            R.id.image_study_thumbnail -> {
                // The thumbnail and play button do the same thing: they start progress reporting
                // for the lesson and video shown here.
                val reporter = ProgressReporter(context!!, activity!!, LastLesson(lessonId = lessonId, videoId = videoId),
                    navController, TAG, null, true)
                reporter.start()
            }
            R.id.study_download_lesson_videos_btn -> {
                // Returning show() works because it returns Unit, the same as onClick. The dialog
                // is then skipped.
                if (this.videosDownloaded) return Toast.makeText(
                        context, getString(R.string.videos_already_downloaded),
                        Toast.LENGTH_SHORT
                ).show()

                context?.let {
                    // The first listener locks the button and starts the downloads. The second
                    // re-enables the button.
                    ConfirmDialog(it).show(
                        getString(R.string.lesson_video_download),
                        getString(R.string.confirm_download_lesson_videos),
                        DialogInterface.OnClickListener { _, _ ->
                            this.requireView().findViewById<Button>(ViewIds.study_download_lesson_videos_btn)!!.isEnabled = false
                            // The button stays disabled with the downloading label, so repeated
                            // taps cannot start the same downloads twice.
                            this.requireView().findViewById<Button>(ViewIds.study_download_lesson_videos_btn)!!.text = getString(R.string.downloading)
                            downloadMissingVideos()
                        },
                        DialogInterface.OnClickListener { _, _ ->
                            this.requireView().findViewById<Button>(ViewIds.study_download_lesson_videos_btn)!!.isEnabled = true
                        }
                    )
                }
            }
            R.id.study_lesson_mastery_quiz_btn -> {
                Log.d(TAG, "Navigating to Quiz activity.")
                // Both bundle keys are string resources. type_id carries the lesson id and
                // quiz_type carries the literal "lesson".
                val bundle = Bundle().apply {
                    // The lesson id, known on the API and the offline (DB) path alike.
                    putString(getString(R.string.type_id), this@LearnFragment.lessonId)
                    putString(getString(R.string.quiz_type), "lesson")
                }
                // The action must be defined on the current destination for navigate to succeed.
                navController.navigate(
                    R.id.action_nav_learn_to_quizFragment,
                    bundle
                )
            }
            R.id.study_play_btn -> {
                val reporter = ProgressReporter(context!!, activity!!, LastLesson(lessonId = lessonId, videoId = videoId),
                    navController, TAG, null, true)
                reporter.start()
            }
        }
    }


    /**
     * The local-DB branch observes the lesson and re-renders it on every DB change. The API branch
     * fetches the lesson once and also fills the vocabulary, grammar and video items.
     */
    private fun loadLessonDetail() {
        if (lessonId == null) {
            // If preferences hold no last lesson either, lessonId remains null.
            this.lessonId = preferenceConfig.lastLesson?.lessonId
        }

        // Only the subscription flag is read; the name does not refer to a user object.
        val user = preferenceConfig.isSubscriptionActive

        if (!user) {
            // Without an active subscription, the lesson is read from the local DB
            val db = DatabaseProvider().getDatabase(context!!)
            // The observer is bound to viewLifecycleOwner, so it is removed when the view is
            // destroyed and cannot touch a stale view.
            db.lessonDao()
                .getLesson(this.lessonId!!)
                .observe(
                    viewLifecycleOwner,
                    Observer<LessonEntity?> { lesson ->
                        // Process the data only if the view is active
                        if (isViewActive) {
                            // A lesson that was never downloaded is not in the DB.
                            if (lesson == null) {
                                this.requireView().findViewById<TextView>(ViewIds.study_screen_placeholder)!!
                                    .text = getString(R.string.failed_to_fetch_data)
                                return@Observer
                            }
                            // Playback is enabled only after a lesson row exists, matching the
                            // disabled state set in onViewCreated.
                            this.requireView().findViewById<Button>(ViewIds.study_play_btn)!!.isEnabled = true
                            this.requireView().findViewById<TextView>(ViewIds.study_lesson_title_text)!!
                                .text = lesson.title
                            this.requireView().findViewById<ImageView>(ViewIds.image_study_thumbnail)!!.isEnabled = true

                            this.requireView().findViewById<TextView>(ViewIds.study_screen_placeholder)!!.visibility = View.GONE
                            (activity as AppCompatActivity).supportActionBar?.title =
                                lesson.title

                            // The quiz button stays hidden unless the lesson has a quiz.
                            if (lesson.hasQuiz) {
                                this.requireView().findViewById<Button>(ViewIds.study_lesson_mastery_quiz_btn)!!.visibility = View.VISIBLE
                            }

                            // An empty description keeps the description view hidden.
                            if (lesson.description != "") {
                                this.requireView().findViewById<TextView>(ViewIds.study_lesson_description)!!
                                    .text = lesson.description
                                this.requireView().findViewById<TextView>(ViewIds.study_lesson_description)!!.visibility = View.VISIBLE
                            }

                            val mainContainer = this.requireView().findViewById<LinearLayout>(ViewIds.study_screen_container)
                            // The container is revealed after all its parts are filled, so a
                            // partly filled screen is not shown.
                            mainContainer!!.visibility = View.VISIBLE
                        }
                    })
        } else {
            // With no context attached, no request is sent and the placeholder text stays as it
            // is.
            context?.let {
                ApiClient(it).get("frontend/lessons/" + lessonId)
                    .enqueue(
                        object: Callback {
                            // Runs on an OkHttp thread, so all view work is posted to the UI
                            // thread.
                            override fun onFailure(call: Call, e: IOException) {
                                Log.e(TAG, "Error $e")
                                activity?.runOnUiThread {
                                    // requireView throws once the view is destroyed, so the
                                    // runnable exits early instead.
                                    if (view == null) return@runOnUiThread
                                    if (isViewActive) {
                                        this@LearnFragment.requireView().findViewById<TextView>(ViewIds.study_screen_placeholder)!!
                                            .text = getString(R.string.failed_to_fetch_data)
                                        Toast.makeText(
                                            context,
                                            getString(R.string.failed_to_fetch_data),
                                            Toast.LENGTH_LONG
                                        ).show()
                                    }
                                }
                            }

                            // string() reads and consumes the whole body, so it is read once into
                            // responseData before the status code is checked.
                            override fun onResponse(call: Call, response: okhttp3.Response) {
                                response.body!!.string().let { responseData ->
                                    Log.d(TAG, "Lesson detail success response: $responseData")
                                    // Any code above 200 counts as a failure. For example, 201 or
                                    // 204 goes to the error branch, 403 sends the user to the
                                    // upgrade screen, and any other code shows the fetch error.
                                    if (response.code > 200) {
                                        if (response.code == 403) {
                                            this@LearnFragment.activity?.runOnUiThread {
                                                if (view == null) return@runOnUiThread
                                                Toast.makeText(
                                                    context, getString(R.string.please_upgrade_subscription),
                                                    Toast.LENGTH_LONG
                                                ).show()

                                                if (this@LearnFragment.view != null) {
                                                    val navController = Navigation.findNavController(this@LearnFragment.view!!)
                                                    // Navigating with an action that the current
                                                    // destination does not define throws. The action is
                                                    // therefore used only while this screen is still the
                                                    // current destination.
                                                    if (navController.currentDestination != null &&
                                                        navController.currentDestination!!.id == R.id.nav_learn) {
                                                        navController.navigate(R.id.action_nav_learn_to_upgradeSubscriptionFragment)
                                                    }
                                                }
                                            }
                                        } else {
                                            this@LearnFragment.activity?.runOnUiThread {
                                                if (view == null) return@runOnUiThread
                                                this@LearnFragment.requireView().findViewById<TextView>(ViewIds.study_screen_placeholder)!!
                                                    .text = getString(R.string.failed_to_fetch_data)
                                                Toast.makeText(
                                                    context,
                                                    getString(R.string.failed_to_fetch_data),
                                                    Toast.LENGTH_LONG
                                                ).show()
                                            }
                                        }
                                    } else {
                                        // Unknown JSON keys are ignored. Any parse exception is
                                        // wrapped and handed to onFailure, and the return leaves
                                        // onResponse so that the lesson is never read unset.
                                        this@LearnFragment.lesson = try {
                                            Json(JsonConfiguration.Stable.copy(ignoreUnknownKeys = true))
                                                .parse(LessonResponse.serializer(), responseData).data
                                        } catch (e: Exception) {
                                            return onFailure(call, IOException(e))
                                        }
                                        // Set on the OkHttp thread before the UI post.
                                        // downloadMissingVideos reads it later on click.
                                        this@LearnFragment.videoItems = this@LearnFragment.lesson!!.videos
                                        activity?.runOnUiThread {
                                            // A null view or a missing play button means the view
                                            // is gone, and the whole update is skipped. Unlike the
                                            // DB branch, isViewActive is not checked here.
                                            if (this@LearnFragment.view?.findViewById<Button>(ViewIds.study_play_btn) != null) {
                                                this@LearnFragment.requireView().findViewById<Button>(ViewIds.study_play_btn)!!.isEnabled = true
                                                this@LearnFragment.requireView().findViewById<TextView>(ViewIds.study_lesson_title_text)!!
                                                    .text = this@LearnFragment.lesson!!.title
                                                this@LearnFragment.requireView().findViewById<TextView>(ViewIds.study_lesson_description)!!
                                                    .text = this@LearnFragment.lesson!!.description

                                                this@LearnFragment.requireView().findViewById<ImageView>(ViewIds.image_study_thumbnail)!!.isEnabled = true

                                                this@LearnFragment.requireView().findViewById<TextView>(ViewIds.study_screen_placeholder)!!.visibility =
                                                    View.GONE
                                                (activity as AppCompatActivity).supportActionBar?.title = this@LearnFragment.lesson!!.title
                                                this@LearnFragment.requireView().findViewById<TextView>(ViewIds.study_screen_placeholder)!!.visibility =
                                                    View.GONE

                                                // Each successful load checks storage permission
                                                // again. Without permission the user only gets a
                                                // toast.
                                                if (PermissionHelper.checkStoragePermission(activity!!)) {
                                                    storagePermitted = true
                                                } else {
                                                    Toast.makeText(
                                                        context, getString(R.string.read_write_storage_permission_failed),
                                                        Toast.LENGTH_SHORT
                                                    ).show()
                                                }

                                                // populate vocab details
                                                if (this@LearnFragment.lesson!!.words.isNotEmpty()) {
                                                    // Words are shown through WordAdapter in a
                                                    // NonScrollListView, which sits inside the scrolling
                                                    // screen.
                                                    this@LearnFragment.requireView().findViewById<NonScrollListView>(ViewIds.study_dictionary_items_container)!!
                                                        .adapter = context?.let {
                                                        WordAdapter(
                                                            it,
                                                            this@LearnFragment.lesson!!.words as ArrayList<Word>
                                                        )
                                                    }
                                                    this@LearnFragment.requireView().findViewById<LinearLayout>(ViewIds.study_dictionary_container)!!
                                                        .visibility = View.VISIBLE
                                                    // On this branch the PDF button becomes visible
                                                    // whenever the lesson has words.
                                                    this@LearnFragment.requireView().findViewById<Button>(ViewIds.download_lesson_pdf_btn)!!
                                                        .visibility = View.VISIBLE
                                                }

                                                // populate the grammar details
                                                if (this@LearnFragment.lesson!!.grammarPoints!!.isNotEmpty()) {
                                                    // grammarPoints is asserted non-null. Each point
                                                    // becomes its own TextView, added after any views
                                                    // already in the container.
                                                    for (point in this@LearnFragment.lesson!!.grammarPoints!!) {
                                                        val content = TextView(context)
                                                        // The resource pattern is filled with the point, for
                                                        // example a pattern with one %s placeholder and the
                                                        // point "past tense".
                                                        content.text = String.format(getString(
                                                            R.string.grammar_point_text), point)

                                                        val params = LinearLayout.LayoutParams(
                                                            LinearLayout.LayoutParams.WRAP_CONTENT,
                                                            LinearLayout.LayoutParams.WRAP_CONTENT
                                                        )
                                                        // setMargins takes pixels, so this is a 10 px bottom
                                                        // gap between points.
                                                        params.setMargins(0, 0, 0, 10)
                                                        content.layoutParams = params

                                                        this@LearnFragment.requireView().findViewById<LinearLayout>(ViewIds.study_grammar_container)!!
                                                            .addView(content)
                                                    }

                                                    this@LearnFragment.requireView().findViewById<LinearLayout>(ViewIds.study_grammar_main_container)!!
                                                        .visibility = View.VISIBLE
                                                }

                                                // handle practice quiz details
                                                if (this@LearnFragment.lesson!!.hasQuiz) {
                                                    this@LearnFragment.requireView().findViewById<Button>(ViewIds.study_lesson_mastery_quiz_btn)!!
                                                        .visibility = View.VISIBLE
                                                }

                                                // The text was set unconditionally above; only its
                                                // visibility depends on it being non-empty.
                                                if (this@LearnFragment.lesson!!.description != "") {
                                                    this@LearnFragment.requireView().findViewById<TextView>(ViewIds.study_lesson_description)!!
                                                        .visibility = View.VISIBLE
                                                }

                                                val mainContainer = this@LearnFragment
                                                    .requireView().findViewById<LinearLayout>(ViewIds.study_screen_container)
                                                mainContainer!!.visibility = View.VISIBLE
                                            }
                                        }
                                    }
                                }
                            }
                        })
            }
        }
    }


    /**
     * Fetches the video detail to get the thumbnail, the lesson number and the level data that is
     * cached in preferences. This happens only with an active subscription.
     */
    private fun loadVideoDetail() {
        if (this.videoId == null) {
            this.videoId = preferenceConfig.lastLesson?.videoId
        }
        // Video details are only fetched with an active subscription
        if (!preferenceConfig.isSubscriptionActive) {
            // Without a subscription, videoId is still resolved above, but no request is sent.
            return
        }
        this.context?.let {
            // The id is concatenated as is, so a null id becomes part of the path text.
            ApiClient(it).get("frontend/videos/" + this.videoId)
                .enqueue(
                    object: Callback {
                        override fun onFailure(call: Call, e: IOException) {
                            Log.e(TAG, "Error $e")
                            activity?.runOnUiThread {
                                if (view == null) return@runOnUiThread
                                if (isViewActive) {
                                    this@LearnFragment.requireView().findViewById<TextView>(ViewIds.study_screen_placeholder)!!
                                        .text = getString(R.string.failed_to_fetch_data)
                                    Toast.makeText(
                                        context,
                                        getString(R.string.failed_to_fetch_data),
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                            }
                        }

                        override fun onResponse(call: Call, response: okhttp3.Response) {
                            response.body!!.string().let { responseData ->
                                Log.d(TAG, "Video detail success response: $responseData")
                                // Same status rule as the lesson request: anything above 200 is
                                // treated as an error.
                                if (response.code > 200) {
                                    if (response.code == 403) {
                                        this@LearnFragment.activity?.runOnUiThread {
                                            if (view == null) return@runOnUiThread
                                            Toast.makeText(
                                                context, getString(R.string.please_upgrade_subscription),
                                                Toast.LENGTH_LONG
                                            ).show()

                                            if (this@LearnFragment.view != null) {
                                                val navController = Navigation.findNavController(this@LearnFragment.view!!)
                                                // Another 403 answer of this screen may have left it already.
                                                if (navController.currentDestination?.id == R.id.nav_learn) navController.navigate(R.id.action_nav_learn_to_upgradeSubscriptionFragment)
                                            }
                                        }
                                    } else {
                                        this@LearnFragment.activity?.runOnUiThread {
                                            if (view == null) return@runOnUiThread
                                            // Unlike the 403 branch, the error text and toast are
                                            // skipped while the screen is paused.
                                            if (isViewActive) {
                                                this@LearnFragment.requireView().findViewById<TextView>(ViewIds.study_screen_placeholder)!!
                                                    .text = getString(R.string.failed_to_fetch_data)
                                                Toast.makeText(
                                                    context,
                                                    getString(R.string.failed_to_fetch_data),
                                                    Toast.LENGTH_LONG
                                                ).show()
                                            }
                                        }
                                    }
                                } else {
                                    val videoPayload = try {
                                        Json(JsonConfiguration.Stable.copy(ignoreUnknownKeys = true))
                                            .parse(VideoInfoResponse.serializer(), responseData).data
                                    } catch (e: Exception) {
                                        // A parse failure is reported through onFailure and ends
                                        // onResponse before video is assigned.
                                        return onFailure(call, IOException(e))
                                    }
                                    Log.d(TAG, videoPayload.toString())

                                    this@LearnFragment.video = videoPayload

                                    // Saved on the OkHttp thread before the UI post, so the cached
                                    // level is stored even if the view is gone by then.
                                    preferenceConfig.saveCachedLevel(CachedLevel(video?.levelId, video?.levelTitle, video?.lessonId, video?.lessonTitle))

                                    activity?.runOnUiThread {
                                        if (this@LearnFragment.view?.findViewById<Button>(ViewIds.study_play_btn) != null) {
                                            // video was assigned just above, so the cast does not
                                            // fail. An empty thumbnailUrl skips Glide and leaves
                                            // the image as it is.
                                            val thumbnailUrl = (this@LearnFragment.video as VideoInfo).thumbnailUrl
                                            if (thumbnailUrl != "") {
                                                // Glide is bound to the activity, so the load is
                                                // tied to the activity's lifecycle rather than the
                                                // fragment's.
                                                Glide.with(this@LearnFragment.activity as MainActivity)
                                                    .load(thumbnailUrl)
                                                    .placeholder(R.drawable.ic_panorama_grey_24dp)
                                                    .into(this@LearnFragment.requireView().findViewById<ImageView>(ViewIds.image_study_thumbnail)!!)
                                            }

                                            // The lesson number comes from the video detail, not
                                            // from the lesson response.
                                            this@LearnFragment.requireView().findViewById<TextView>(ViewIds.study_lesson_number_text)!!
                                                .text = this@LearnFragment.video!!.lessonNumber

                                            this@LearnFragment.requireView().findViewById<ImageView>(ViewIds.image_study_thumbnail)!!.isEnabled = true
                                            this@LearnFragment.requireView().findViewById<TextView>(ViewIds.study_screen_placeholder)!!.visibility =
                                                View.GONE

                                            if (PermissionHelper.checkStoragePermission(activity!!)) {
                                                storagePermitted = true
                                            } else {
                                                Toast.makeText(
                                                    context, getString(R.string.read_write_storage_permission_failed),
                                                    Toast.LENGTH_SHORT
                                                ).show()
                                            }

                                            val mainContainer = this@LearnFragment
                                                .requireView().findViewById<LinearLayout>(ViewIds.study_screen_container)
                                            mainContainer!!.visibility = View.VISIBLE
                                        }
                                    }
                                }
                            }
                        }
                    })
        }
    }

    /**
     * Observes the lesson's videos in the DB and rebuilds the list adapter on each emission. The
     * completed flags use whatever completedIds holds at that moment.
     */
    private fun loadVideoList(lessonKey: String?) {
        // Load from db
        Log.d(TAG, "Fetching $lessonKey from DB.")
        // observe returns Unit, so the elvis branch runs only when lessonKey is null. It then
        // shows the fetch error and returns.
        lessonKey?.let {
            DatabaseProvider().getDatabase(context!!)
                .videoDao()
                .getVideosForLesson(it)
                .observe(
                    viewLifecycleOwner,
                    Observer<List<Video>> { videos: List<Video> ->
                        Log.d(TAG, videos.toString())

                        // This let yields the adapter, or null without a context. The following
                        // let runs in both cases, so the list's adapter can be set to null.
                        context?.let {
                            Log.d(TAG, "populating list adapter, ${videos.size}")
                            // For example, with completedIds ["a", "c"] and videos a, b, c, the
                            // completed flags come out as true, false, true.
                            val videoItems = ArrayList<VideoItem>(videos.size)
                            for (item in videos) {
                                videoItems.add(
                                    VideoItem(
                                        item.id,
                                        item.title,
                                        completedIds.contains(item.id),
                                        item.isDownloaded,
                                        item.duration
                                    )
                                )
                            }

                            // The adapter receives two flags: whether the subscription includes
                            // DOWNLOAD_VIDEOS, and whether the subscription is active.
                            VideoListAdapter(
                                it,
                                videoItems,
                                preferenceConfig.subscription?.features?.contains("DOWNLOAD_VIDEOS") == true,
                                preferenceConfig.isSubscriptionActive
                            )
                        }.let {
                            // Each time the list loads, the download-all button is hidden.
                            this@LearnFragment.requireView().findViewById<Button>(ViewIds.study_download_lesson_videos_btn)!!.visibility = View.GONE

                            this@LearnFragment.requireView().findViewById<NonScrollListView>(ViewIds.study_list_view_container)!!
                                .adapter = it
                        }
                    }
                )
        }
        ?: return Toast.makeText(
            context, getString(R.string.failed_to_fetch_data), Toast.LENGTH_LONG
        ).show()
    }

    /**
     * Without a subscription the list loads straight from the DB. With one, completed ids are
     * fetched first so the list can flag them.
     */
    private fun checkCompletedThenLoad(lessonKey: String?) {
        Log.d(TAG, "Fetching $lessonKey from DB.")
        if (lessonKey == null) {
            Toast.makeText(
                context, getString(R.string.failed_to_fetch_data), Toast.LENGTH_LONG
            ).show()
            // Nothing else runs without a lesson id.
            return
        }

        val user = preferenceConfig.isSubscriptionActive

        if (!user) {
            // completedIds is still empty here, so no video is marked completed.
            loadVideoList(lessonKey)
            return
        }

        context?.let {
            // The lesson id goes into the path, for example "frontend/lessons/42/completed".
            ApiClient(it).get("frontend/lessons/${lessonKey}/completed")
                .enqueue(
                    object : Callback {
                        // Unlike the lesson and video failures, the error is shown even while the
                        // screen is paused.
                        override fun onFailure(call: Call, e: IOException) {
                            Log.e(TAG, "Error $e")
                            activity?.runOnUiThread {
                                if (view == null) return@runOnUiThread
                                this@LearnFragment.requireView().findViewById<TextView>(
                                    ViewIds.study_screen_placeholder)!!
                                    .text = getString(R.string.failed_to_fetch_data)
                                Toast.makeText(
                                    context,
                                    getString(R.string.failed_to_fetch_data),
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }

                        override fun onResponse(call: Call, response: okhttp3.Response) {
                            response.body!!.string().let { responseData ->
                                Log.d(TAG, "Video completed success response: $responseData")
                                // Any code above 200 is an error. A 403 leads to the upgrade
                                // screen only if this screen is still current.
                                if (response.code > 200) {
                                    if (response.code == 403) {
                                        this@LearnFragment.activity?.runOnUiThread {
                                            if (view == null) return@runOnUiThread
                                            Toast.makeText(
                                                context, getString(R.string.please_upgrade_subscription),
                                                Toast.LENGTH_LONG
                                            ).show()

                                            // Another 403 answer of this screen may have left it already.
                                            this@LearnFragment.view?.let {
                                                Navigation.findNavController(it)
                                            }?.takeIf { it.currentDestination?.id == R.id.nav_learn }?.navigate(R.id.action_nav_learn_to_upgradeSubscriptionFragment)
                                        }
                                    } else {
                                        this@LearnFragment.activity?.runOnUiThread {
                                            if (view == null) return@runOnUiThread
                                            this@LearnFragment.requireView().findViewById<TextView>(
                                                ViewIds.study_screen_placeholder)!!
                                                .text =
                                                getString(R.string.failed_to_fetch_data)
                                            Toast.makeText(
                                                context,
                                                getString(R.string.failed_to_fetch_data),
                                                Toast.LENGTH_LONG
                                            ).show()
                                        }
                                    }
                                } else {
                                    // This local value shadows the field until it is copied into
                                    // it below.
                                    val completedIds = try {
                                        Json(JsonConfiguration.Stable.copy(ignoreUnknownKeys = true))
                                            .parse(CompletedVideosResponse.serializer(), responseData).data
                                    } catch (e: Exception) {
                                        // A parse failure is reported through onFailure, so
                                        // completedIds keeps its old value and the list is not
                                        // loaded.
                                        return onFailure(call, IOException(e))
                                    }

                                    this@LearnFragment.completedIds = completedIds
                                    Log.d(TAG, completedIds.toString())

                                    this@LearnFragment.activity?.runOnUiThread {
                                        if (view == null) return@runOnUiThread
                                        // LiveData.observe must be called on the main thread, so
                                        // the list load is posted there. completedIds is already
                                        // set by then, so the completed flags are correct. The
                                        // screen may have been left meanwhile.
                                        if (isViewActive) loadVideoList(lessonKey)
                                    }
                                }
                            }
                        }
                    })
        }
    }

    /**
     * Each item in the DB that never finished downloading, or whose file is missing, gets its video
     * info fetched again and is downloaded. The first item missing from the DB stops the loop, so
     * later items are not checked.
     */
    private fun downloadMissingVideos() {
        // The loop runs on the thread of the dialog callback. Each missing video starts its own
        // request, so downloads may begin in any order.
        for (item in videoItems) {
            // Look the video up in the local DB
            val db = DatabaseProvider().getDatabase(context!!)

            // This lookup returns the row directly, without an observer.
            val localVideo = db.videoDao().getVideo(item.videoId)

            // A row needs a new download if it is not marked downloaded, or if the file is missing
            // even though the row says it was downloaded. The storageKey must be set.
            if (localVideo != null) {
                // Local entry exists, check that it was downloaded and that the file exists
                if (!localVideo.isDownloaded || !DownloadStorage(context!!).fileExists(
                        item.videoId,
                        preferenceConfig.storageKey!!
                    )
                ) {
                    // File is missing, re-download the video
                    val path = "frontend/videos/" + item.videoId
                    // Without an attached context, that video is skipped silently.
                    context?.let { innerContext ->
                        ApiClient(innerContext).get(path)
                            .enqueue(
                                object : Callback {
                                    override fun onFailure(call: Call, e: IOException) {
                                        // Failures, including parse failures routed here, are only
                                        // logged. The button stays in its downloading state.
                                        Log.e(TAG, "Error $e")
                                    }

                                    override fun onResponse(call: Call, response: okhttp3.Response) {
                                        response.body!!.string().let { responseBody ->
                                            if (response.code > 200) {
                                                // Any code above 200 is logged. Only a 403 also
                                                // reaches the user, as a toast.
                                                Log.e(
                                                    TAG, "Error" +
                                                            " [${response.code}] $response"
                                                )
                                                if (response.code == 403) {
                                                    activity?.runOnUiThread {
                                                        if (view == null) return@runOnUiThread
                                                        Toast.makeText(
                                                            context,
                                                            R.string.subscription_required,
                                                            Toast.LENGTH_LONG
                                                        ).show()
                                                    }
                                                }
                                            } else {
                                                val task = try {
                                                    Json(JsonConfiguration.Stable.copy(ignoreUnknownKeys = true))
                                                        .parse(VideoInfoResponse.serializer(), responseBody).data
                                                } catch (e: Exception) {
                                                    return onFailure(call, IOException(e))
                                                }

                                                // Called on the OkHttp thread; downloadVideo posts
                                                // its own work to the UI thread.
                                                downloadVideo(task)
                                            }
                                        }
                                    }
                                })
                    }
                }

                continue
            } else {
                // The video is missing from the local DB
                activity?.runOnUiThread {
                    // The toast is posted through the activity, so it is shown on the UI thread
                    // even if this runs elsewhere.
                    Toast.makeText(context, R.string.video_not_found_in_local_db, Toast.LENGTH_LONG).show()
                }
                this.requireView().findViewById<Button>(ViewIds.study_download_lesson_videos_btn)!!.text = getString(R.string.download_all)
                // The label is reset and the button hidden before the loop stops at this video.
                this.requireView().findViewById<Button>(ViewIds.study_download_lesson_videos_btn)!!.visibility = View.GONE

                break
            }
        }
    }

    /**
     * Leaves at once when no context is attached. A file that already exists under the storage key
     * is not downloaded again, even if an earlier check found it missing.
     */
    fun downloadVideo(video: VideoInfo) {
        val storage = DownloadStorage(context ?: return)
        if (!storage.fileExists(video.id, preferenceConfig.storageKey!!)) {
            // The DownloadManager is created on the UI thread with whichever context is attached
            // when the runnable runs.
            activity?.runOnUiThread {
                context?.let {
                    DownloadManager(it).download(video)
                }
            }
        }
    }

    /**
     * Builds an authenticated PDF URL for the lesson and hands it, together with a per-user file
     * name, to the app's DownloadManager.
     */
    private fun downloadLessonPdf(lesson: Lesson) {
        preferenceConfig.let {
            // The parts are joined as plain strings, so baseUrl supplies its own trailing
            // separator. For lesson id 7 the path becomes lessons/7/pdf, with the token as a query
            // parameter.
            val uri = Uri.parse(
                it.baseUrl + "lessons/" + lesson.id + "/pdf?token=" +
                        it.token
            )

            // For storage key (username) "u1" and title "Greetings", the file is named "u1_Greetings_Vocab.pdf".
            val filename = it.storageKey + "_" + lesson.title + "_Vocab.pdf"

            // context!! throws if the fragment is not attached when the button is clicked.
            DownloadManager(context!!).download(uri, filename)
        }
    }
}
