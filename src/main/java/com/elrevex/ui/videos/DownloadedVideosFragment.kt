/*
 * Lists downloaded videos from the local database, behind a subscription feature check, and offers
 * a server check to users who are not logged in. onCreateView builds the preference store and
 * database. onViewCreated either sends the user to the upgrade screen or starts observing the
 * offline-video LiveData. Each emission reruns loadDownloadedVideos, which shows a placeholder or
 * walks every course's sections, lessons, topics and videos in stored order to fill the list. The
 * check-internet button pings the server and, on success, marks the app online and restarts login
 * in a new task.
 */
package com.elreVex.ui.videos

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.navigation.Navigation
import com.elreVex.LoginActivity
import com.elreVex.R
import com.elreVex.ViewIds
import com.elreVex.db.BaseDatabase
import com.elreVex.db.DatabaseProvider
import com.elreVex.db.Video
import com.elreVex.utils.ApiClient
import com.elreVex.utils.PreferenceConfig
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class DownloadedVideosFragment : Fragment(), View.OnClickListener {
    /**
     * Built in onCreateView; onViewCreated and the ping callback read it afterwards.
     */
    private lateinit var preferenceConfig: PreferenceConfig
    /**
     * Built in onCreateView before any query in loadDownloadedVideos or observeOfflineVideos.
     */
    private lateinit var database: BaseDatabase
    /**
     * Holds the latest emission from getOfflineVideosLive.
     */
    private var videos: List<Video>? = null
    private val logTag = "OFFLINE"

    /**
     * Cleared and refilled on each course emission, then handed to a new adapter.
     */
    private val offlineVideos = arrayListOf<Video>()

    /**
     * Pings the server with the button disabled; every failure path turns it back on, and success
     * also relaunches login.
     */
    private fun checkInternetConnection() {
        val checkInternetButton =
            requireView().findViewById<Button>(ViewIds.downloaded_video_check_internet)

        // Disabled so repeated taps cannot queue more pings before this one answers.
        checkInternetButton!!.isEnabled = false
        context?.let {
            // enqueue runs the request asynchronously, and its callbacks arrive off the main
            // thread, hence the runOnUiThread blocks below.
            ApiClient(it).get("ping").enqueue(object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    // A null body becomes the text "null" through toString.
                    val s = response.body?.string().toString()
                    Log.d(logTag, "Ping response.")
                    Log.d(logTag, s)

                    // Any code above 200, such as 201, 404 or 500, counts as failure, so only 200
                    // or lower reaches the success branch.
                    if (response.code > 200) {
                        activity?.runOnUiThread {
                            // The view may be destroyed before the response arrives; UI work is
                            // skipped then.
                            if (view == null) return@runOnUiThread
                            checkInternetButton!!.isEnabled = true
                            Toast.makeText(
                                context,
                                getString(R.string.failed_to_connect_to_server),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    } else {
                        activity?.runOnUiThread {
                            if (view == null) return@runOnUiThread
                            checkInternetButton!!.isEnabled = true
                            Toast.makeText(
                                context,
                                getString(R.string.successfully_connected_to_server),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                        // On success the app is marked online and login restarts as a new task.
                        // CLEAR_TASK together with NEW_TASK drops the current back stack.
                        preferenceConfig.setOnline(true)

                        // A detached fragment starts nothing.
                        val hostActivity = activity ?: return
                        // This runs on the callback thread outside runOnUiThread, so login can
                        // start before the posted success toast is shown.
                        val loginIntent = Intent(hostActivity, LoginActivity::class.java)
                        loginIntent.putExtra(hostActivity.getString(R.string.show_login_screen_key), 1)
                        loginIntent.flags =
                            Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                        hostActivity.startActivity(loginIntent)

                    }
                }

                // Transport errors such as timeouts or no connection land here rather than in
                // onResponse.
                override fun onFailure(call: Call, e: IOException) {
                    Log.e(logTag, "Error $e")
                    activity?.runOnUiThread {
                        if (view == null) return@runOnUiThread
                        checkInternetButton!!.isEnabled = true
                        Toast.makeText(
                            context,
                            getString(R.string.failed_to_connect_to_server),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }

            }
            )
        }
    }

    /**
     * Decides between the placeholder and the list by the video DAO's count, and for a non-zero
     * count fills the list from the course tree.
     */
    private fun loadDownloadedVideos() {

        // A zero count shows the "nothing here" text and hides the list.
        if (database.videoDao().getCount() == 0) {
            val placeholder: TextView =
                requireView().findViewById(ViewIds.download_manager_placeholder)!!
            placeholder.text = getString(R.string.nothing_here)
            placeholder.visibility = View.VISIBLE
            requireView().findViewById<ListView>(ViewIds.download_manager_list_container)!!.visibility =
                View.GONE
        } else {
            // Bound to the view's lifecycle, so it stops delivering once the view is destroyed;
            // each emission rebuilds offlineVideos from scratch.
            database.courseDao().getAllCourses().observe(viewLifecycleOwner) { courses ->
                offlineVideos.clear()
                for (course in courses) {
                    // Each level is sorted by its order value, so section 1 lesson 2 comes before
                    // section 2 lesson 1 in the final list.
                    var sections = course.getSections().sortedWith(ModuleOrderComparator())
                    for (section in sections) {
                        var lessons = section.getLessons().sortedWith(LessonOrderComparator())
                        for (lesson in lessons) {
                            var topics = lesson.getTopics().sortedWith(TopicOrderComparator())

                            for (topic in topics) {
                                var vids =
                                    topic.getVideos().sortedWith(VideoIdComparator())

                                for (vid in vids) {

                                    // Only downloaded videos enter the list.
                                    if (vid.isDownloaded()) {
                                        Log.d(
                                            logTag,
                                            "Video is offline: ${vid.getTitle()}, ${topic.getInfo().getTitle()}"
                                        )
                                        offlineVideos.add(vid)
                                    }
                                }
                            }
                        }
                    }
                }

                // context!! and view!! hold here because the observer only fires while the view
                // lifecycle is active.
                val adapter =
                    DownloadedVideosAdapter(context!!, offlineVideos, view!!)
                requireView().findViewById<ListView>(ViewIds.download_manager_list_container)!!.adapter =
                    adapter

                // The placeholder is hidden even when no video passed the downloaded filter,
                // leaving an empty list on screen.
                requireView().findViewById<TextView>(ViewIds.download_manager_placeholder)!!.visibility =
                    View.GONE
                requireView().findViewById<ListView>(ViewIds.download_manager_list_container)!!.visibility =
                    View.VISIBLE

            }

        }
    }

    private fun observeOfflineVideos() {
        // Every change to the offline set triggers a full reload of the list.
        database.videoDao().getOfflineVideosLive().observe(viewLifecycleOwner, Observer {
            Log.d(logTag, "Offline videos changed: ${it.map { vid -> vid.getTitle() }}")
            videos = it
            loadDownloadedVideos()
        })

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Needs an attached context; the !! throws if there is none.
        preferenceConfig = context?.let { PreferenceConfig(it) }!!

        database = context?.let {
            val databaseProvider = DatabaseProvider()
            databaseProvider.getDatabase(it)
        }!!

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_downloaded_videos, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Log.d(logTag, "DownloadedVideosFragment booting.")
        super.onViewCreated(view, savedInstanceState)

        // Holds the login flag, not a subscription check.
        val isSubscribed = preferenceConfig.isLoggedIn

        // Without a subscription or its DOWNLOAD_VIDEOS the user is sent to the upgrade screen.
        if (preferenceConfig.subscription?.features
                ?.contains("DOWNLOAD_VIDEOS") != true
        ) {
            Toast.makeText(
                context,
                getString(R.string.please_upgrade_subscription),
                Toast.LENGTH_LONG
            ).show()

            // Logged-out users take the action ending in Fragment2, and logged-in users take the
            // other.
            Navigation.findNavController(view).navigate(
                if (!isSubscribed) {
                    R.id.action_offline_nav_downloaded_videos_to_upgradeSubscriptionFragment2
                } else {
                    R.id.action_nav_downloaded_videos_to_upgradeSubscriptionFragment
                }
            )
            // Skips the title, the button and the observer, so nothing is loaded without the
            // feature.
            return
        }

        (activity as AppCompatActivity).setTitle(getString(R.string.offline_videos))

        // Only logged-out users see the check-internet button.
        if (!isSubscribed) {
            requireView().findViewById<Button>(ViewIds.downloaded_video_check_internet)!!
                .apply {
                    this.visibility = View.VISIBLE
                    // The fragment itself handles the click; onClick dispatches by view id.
                    this.setOnClickListener(this@DownloadedVideosFragment)
                }
        }
        // Observation starts only after the feature check has passed.
        observeOfflineVideos()
    }

    override fun onClick(v: View?) {
        // Ids other than the check-internet button are ignored.
        when (v!!.id) {
            R.id.downloaded_video_check_internet -> {
                checkInternetConnection()
            }
        }
    }

}
