/*
 * Plays one lesson video with ExoPlayer inside a fragment and moves the learner on once it ends.
 * For a logged-in user, onViewCreated calls loadVideo, which fetches the video's details from the
 * API and hands them to startPlayback on the UI thread. An offline user instead gets a locally
 * built VideoInfo and goes straight to startPlayback with the downloaded file. The player, the
 * fetched video, the options menu and the full-screen and picture-in-picture flags are shared
 * fields read by the menu, button and lifecycle callbacks. When playback reaches its end state,
 * goBack marks the video watched, loadNextVideo fetches the next lesson and ProgressReporter takes
 * over navigation.
 */
package com.elreVex.ui.videos

import android.app.Activity
import android.app.Dialog
import android.app.PictureInPictureParams
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation

import com.elreVex.BuildConfig
import com.elreVex.LastLessonResponse
import com.elreVex.MainActivity
import com.elreVex.OfflineActivity
import com.elreVex.R
import com.elreVex.Subscription
import com.elreVex.VideoInfo
import com.elreVex.VideoInfoResponse
import com.elreVex.utils.ApiClient
import com.elreVex.utils.BackHandler
import com.elreVex.utils.DownloadManager
import com.elreVex.utils.DownloadStorage
import com.elreVex.utils.PreferenceConfig
import com.elreVex.utils.ProgressReporter
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory

import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.source.SingleSampleMediaSource
import com.google.android.exoplayer2.source.MergingMediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.util.EventLogger
import com.google.android.exoplayer2.Player

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration

import java.io.IOException

/**
 * Also acts as the click listener for the full-screen button and as a BackHandler, so the hosting
 * activity can route back presses to onBackPressed here.
 */
class VideoPlayerFragment : Fragment(), View.OnClickListener, BackHandler {
    /**
     * Set in onCreateView before any other callback reads it, so every later method may use it
     * without a null check.
     */
    private lateinit var preferenceConfig: PreferenceConfig
    /**
     * Comes from the fragment arguments or, failing that, from the stored last lesson; loadVideo
     * turns it into the API path.
     */
    private var videoId:  String? = null
    /**
     * Built fresh by each startPlayback call and released in onDestroy, onBackPressed and when
     * leaving for a quiz; null until playback setup has run.
     */
    private var player: SimpleExoPlayer? = null
    /**
     * Filled from the API response in loadVideo; stays null while the request is in flight, which
     * onOptionsItemSelected checks before acting.
     */
    private var video: VideoInfo? = null
    /**
     * Created in loadVideo together with the full-screen click listener, so enterFullScreen and
     * exitFullScreen can rely on it once that button is wired.
     */
    private lateinit var fullScreenDialog: Dialog
    private var isFullScreen: Boolean = false
    /**
     * True while the activity is in picture-in-picture; onPause reads it to keep playing, and
     * onResume clears it.
     */
    private var pipEnabled: Boolean = false
    /**
     * Captured in onCreateOptionsMenu; the network callbacks may run before or after that, so
     * every use goes through a safe call.
     */
    private var menu: Menu? = null
    /**
     * Guards goBack so the end-of-video work runs at most once per fragment instance.
     */
    private var navigating = false
    private val logTag = "VIDEO_PLAYER"

    /**
     * Applies the speed to the current player if there is one and persists it, so the next
     * startPlayback restores the same speed.
     */
    private fun setPlaybackSpeed(speed: Float) {
        val playbackParameters = com.google.android.exoplayer2.PlaybackParameters(speed)
        player?.setPlaybackParameters(playbackParameters)
        preferenceConfig.videoSpeed = speed
    }

    /**
     * Builds a new player, picks the source (remote URL at the saved quality or the downloaded
     * file), optionally merges a side-loaded WebVTT subtitle track, binds it to the PlayerView and
     * starts playing. The downloaded flag decides both where the URI comes from and whether the
     * quality button is shown.
     */
    private fun startPlayback(video: VideoInfo, downloaded: Boolean) {
        try {
            // An adaptive track selection factory handed to the track selector; the variable name
            // does not reflect its type.
            val bandwidthMeter = com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory()
            val trackSelector = com.google.android.exoplayer2.trackselection.DefaultTrackSelector(bandwidthMeter)
            // The saved speed must be applied after this line, because setPlaybackSpeed does
            // nothing to a null player.
            player = SimpleExoPlayer.Builder(context!!).setTrackSelector(trackSelector).build()

            // Set saved playback speed
            setPlaybackSpeed(preferenceConfig.videoSpeed)

            // DEBUG URLS
            Log.d(logTag, "Video urls: ${video.videoUrl}, ${video.qualityTwoUrl}, ${video.qualityOneUrl}")

            // Determine correct video quality url
            val videoUrl = if (!downloaded) {
                // Quality 0, or a missing URL for the chosen quality, falls back to the default
                // videoUrl. Example: quality 2 with qualityTwoUrl null keeps videoUrl.
                val videoQuality = preferenceConfig.videoQuality
                var url: String? = video.videoUrl
                if (videoQuality == 1 && video.qualityOneUrl != null) {
                    url = video.qualityOneUrl
                }
                if (videoQuality == 2 && video.qualityTwoUrl != null) {
                    url = video.qualityTwoUrl
                }
                url
            } else DownloadStorage(context!!).getFilePath(video.id, preferenceConfig.storageKey!!)
            val uri = Uri.parse(videoUrl)

            // DEBUG
            Log.d(logTag, "Uri: $uri")

            // The same factory serves both the video and the subtitle source, so both requests
            // carry this user agent.
            val dataSourceFactory = DefaultDataSourceFactory(
                context!!,
                Util.getUserAgent(context!!, this.getString(R.string.app_name))
            )

            // Hide video quality button when viewing downloaded video
            if (downloaded) {
                // Downloaded files exist in a single quality, so the quality picker is hidden for
                // them.
                val qualityButton: ImageButton = requireView().findViewById(R.id.exo_video_quality_btn)!!
                qualityButton.visibility = View.GONE
            }

            // Create the primary video source
            val videoSource = ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri)

            lateinit var mediaSource: com.google.android.exoplayer2.source.MediaSource
            val subtitleUrl = video.subtitleUrl
            // Both null and empty subtitle URLs count as having no subtitles, and the plain video
            // source is then used.
            if (subtitleUrl != null && subtitleUrl != "") {
                // A null or empty language falls back to "en"; for example, "" becomes "en" and
                // "fr" stays "fr".
                val subtitleLanguage = video.subtitleLanguage?.let {
                    if (it.isEmpty()) "en" else it
                } ?: "en"

                // Re-enable subtitle menu item
                val subtitleBtn = menu?.findItem(R.id.video_player_subtitle_btn)
                // The subtitle toggle is shown whenever subtitles exist, even if they are
                // currently disabled, so the user can turn them on.
                subtitleBtn?.setVisible(true)

                // Only add extra media source if user has captions enabled
                if (preferenceConfig.subtitlesEnabled) {
                    // DEBUG
                    Log.d(logTag, "Fetching subtitles: $subtitleUrl")

                    // Describes the side-loaded track as WebVTT text in the chosen language, so
                    // the player can render it as captions.
                    val textFormat = Format.createTextSampleFormat(
                        null,
                        "text/vtt",
                        -1,
                        subtitleLanguage
                    )
                    val subtitleSource = SingleSampleMediaSource.Factory(dataSourceFactory).createMediaSource(
                        Uri.parse(subtitleUrl),
                        textFormat,
                        // Unset duration
                        -9223372036854775807L
                    )
                    // Plays the video with the sideloaded subtitle
                    mediaSource = MergingMediaSource(videoSource, subtitleSource)
                } else {
                    mediaSource = videoSource
                }
            } else {
                mediaSource = videoSource
            }

            val playerInstance: PlayerView = requireView().findViewById(R.id.video_player_instance)!!
            playerInstance.player = player

            // Logs the player's internal events and track selections to logcat.
            player?.addAnalyticsListener(EventLogger(trackSelector));

            // Handle player events
            player?.addListener(object : Player.EventListener {
                override fun onPlayerError(error: com.google.android.exoplayer2.ExoPlaybackException) {
                    // Only log source errors
                    if (error.type == 0) {
                        val sourceException = error.getSourceException()
                        Log.e(logTag, sourceException.toString())
                    }
                }

                override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                    // Playback states: 1 idle, 2 buffering, 3 ready, 4 ended
                    when (playbackState) {
                        1 -> Log.d(logTag, "Idle")
                        2 -> Log.d(logTag, "Buffering...")
                        3 -> Log.d(logTag, "Ready")
                        // Reaching the ended state is what triggers the watched and next-lesson
                        // flow; goBack's guard absorbs repeated end events.
                        4 -> goBack()
                    }
                }
            })

            // Prepare the player with the source.
            player?.prepare(if (subtitleUrl != null) mediaSource else videoSource)
            // Starts playback as soon as the player has buffered enough.
            player?.setPlayWhenReady(true)
        } catch (e: Exception) {
            // Any exception during setup is logged and not rethrown, so the fragment stays on
            // screen without playback.
            Log.e(logTag, e.toString())
        }
    }

    /**
     * Lists the three quality options and marks the saved one. The saved quality value doubles as
     * the menu index, so the menu items must stay in the order 0, 1, 2. Example: quality 1 turns
     * the second item's title into "title*".
     */
    private fun showQualityMenu(view: View) {
        val popup = PopupMenu(context!!, view)
        val menuInflater: MenuInflater = popup.menuInflater
        menuInflater.inflate(R.menu.video_quality_menu, popup.menu)

        // Find active video quality index and mark it with asterisk
        val videoQualityIndex = preferenceConfig.videoQuality
        val getItemAt = popup.menu.getItem(videoQualityIndex);
        getItemAt.title = "${getItemAt.title}*"

        // Each item maps to the quality value 0, 1 or 2; the item id is read with !!, so a null
        // item would throw.
        popup.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem?): Boolean {
                when (item!!.itemId) {
                    R.id.video_quality_0_btn -> setVideoQuality(0)
                    R.id.video_quality_1_btn -> setVideoQuality(1)
                    R.id.video_quality_2_btn -> setVideoQuality(2)
                }
                return true
            }
        })
        popup.show()
    }

    /**
     * Each item maps to one fixed speed, from 0.25 up to 2.0 in steps of 0.25, applied immediately
     * through setPlaybackSpeed.
     */
    private fun showSpeedMenu(view: View) {
        val popup = PopupMenu(context!!, view)
        val menuInflater: MenuInflater = popup.menuInflater
        menuInflater.inflate(R.menu.video_speed_menu, popup.menu)
        popup.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem?): Boolean {
                when (item!!.itemId) {
                    R.id.video_player_speed_toggle_0 -> setPlaybackSpeed(.25.toFloat())
                    R.id.video_player_speed_toggle_1 -> setPlaybackSpeed(.5.toFloat())
                    R.id.video_player_speed_toggle_2 -> setPlaybackSpeed(.75.toFloat())
                    R.id.video_player_speed_toggle_3 -> setPlaybackSpeed(1.toFloat())
                    R.id.video_player_speed_toggle_4 -> setPlaybackSpeed(1.25.toFloat())
                    R.id.video_player_speed_toggle_5 -> setPlaybackSpeed(1.5.toFloat())
                    R.id.video_player_speed_toggle_6 -> setPlaybackSpeed(1.75.toFloat())
                    R.id.video_player_speed_toggle_7 -> setPlaybackSpeed(2.toFloat())
                }

                return true
            }
        })
        popup.show()
    }

    /**
     * Only stores the new quality and confirms it with a toast; a video that is already playing
     * keeps its current source until startPlayback runs again. Choosing the current quality does
     * nothing.
     */
    private fun setVideoQuality(quality: Int) {
        if (quality != preferenceConfig.videoQuality) {
            Log.d(logTag, "Switching video quality.")
            preferenceConfig.videoQuality = quality
            Toast.makeText(context, getString(R.string.video_quality_updated), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Fetches the next lesson after the current video is marked watched, stores it as the last
     * lesson and starts ProgressReporter to move on. OkHttp runs these callbacks off the main
     * thread, so UI work is posted with runOnUiThread.
     */
    private fun loadNextVideo() {
        context?.let {
            ApiClient(it).get("next").enqueue(object : okhttp3.Callback {
                override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                    val body = response.body!!
                    val jsonResponse = body.string()
                    Log.d(logTag, "Progress success response: $jsonResponse")

                    // Handle response error codes
                    if (response.code > 200) {
                        // The view check skips the toast if the fragment's view is gone by the
                        // time the callback arrives.
                        activity?.runOnUiThread(Runnable {
                            if (view == null) return@Runnable
                            Toast.makeText(
                                context,
                                getString(R.string.failed_to_fetch_data),
                                Toast.LENGTH_LONG
                            ).show()
                        })
                        return
                    }

                    // Stable parsing without ignoreUnknownKeys, so any unexpected field in the
                    // response makes the parse fail.
                    val json = Json(JsonConfiguration.Stable)
                    val lastLesson = try {
                        json.parse(LastLessonResponse.serializer(), jsonResponse).data
                    } catch (e: Exception) {
                        // A parse failure is routed through onFailure so it logs and shows the
                        // same toast as a network error.
                        return onFailure(call, IOException(e))
                    }
                    // Stored before navigating, so the next player instance can fall back to this
                    // lesson's videoId when no argument is passed.
                    preferenceConfig.lastLesson = lastLesson

                    // A player that is gone moves on no further; ProgressReporter navigates on the UI thread.
                    val navController = Navigation.findNavController(view ?: return)
                    val progressReporter = ProgressReporter(context ?: return, activity ?: return, lastLesson, navController, logTag)
                    progressReporter.start()
                }

                override fun onFailure(call: okhttp3.Call, e: IOException) {
                    Log.e(logTag, "Error $e")
                    activity?.runOnUiThread(Runnable {
                        if (view == null) return@Runnable
                        Toast.makeText(
                            context,
                            getString(R.string.failed_to_fetch_data),
                            Toast.LENGTH_LONG
                        ).show()
                    })
                }
            })
        }
    }

    /**
     * Wires full-screen handling, then fetches the video's details. On success it updates the menu
     * and title on the UI thread, checks the download state and starts playback. A 403 response
     * shows a subscribe prompt, and any other error shows a failure message in place of the
     * player.
     */
    private fun loadVideo() {
        // We shouldn't go into an API call if we don't have a video ID
        if (videoId == "") {
            // An empty id shows the error state without a request; the full-screen dialog is not
            // created on this path.
            requireView().findViewById<TextView>(R.id.video_player_video_id)!!.text = getString(R.string.failed_to_fetch_data)
            requireView().findViewById<TextView>(R.id.video_player_video_id)!!.visibility = View.VISIBLE
            requireView().findViewById<PlayerView>(R.id.video_player_instance)!!.visibility = View.GONE
            Toast.makeText(context, "No video ID.", Toast.LENGTH_SHORT).show()
            return
        }

        // Load full screen button onClick event
        requireView().findViewById<ImageButton>(R.id.exo_fullscreen_btn)!!.setOnClickListener(this)
        // The dialog is created next to its button's listener, so the button cannot reach
        // enterFullScreen before fullScreenDialog is set.
        fullScreenDialog =
            Dialog(requireContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen)

        // Build API URL
        val url = "frontend/videos/$videoId"
        context?.let {
            ApiClient(it).get(url).enqueue(object : okhttp3.Callback {
                override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                    val body = response.body!!
                    val jsonResponse = body.string()
                    Log.d(logTag, "Video success response [" + response.code + "]: " + jsonResponse)

                    // Handle response error codes
                    if (response.code > 200) {
                        // If we have a subscription required status code, take it easy on user and show
                        // a subscribe button that will take them to the website
                        if (response.code == 403) {
                            // Subscription required: the download item is hidden, the player gives
                            // way to a message and a button that opens the API base URL's login
                            // page in a browser.
                            activity?.runOnUiThread(Runnable {
                                if (view == null) return@Runnable
                                // Hide download button
                                menu?.findItem(R.id.video_player_download_btn)?.setVisible(false)
                                (activity as AppCompatActivity).supportActionBar?.title = getString(R.string.subscription_required)
                                requireView().findViewById<TextView>(R.id.video_player_video_id)!!.text = getString(R.string.subscription_required)
                                requireView().findViewById<Button>(R.id.video_player_subscribe_button)!!.setOnClickListener {
                                    val subscribeUrl = Uri.parse("${BuildConfig.BASE_API_URL}/login")
                                    val intent = Intent(Intent.ACTION_VIEW, subscribeUrl)
                                    it.context.startActivity(intent)
                                }
                                requireView().findViewById<Button>(R.id.video_player_subscribe_button)!!.visibility = View.VISIBLE
                                requireView().findViewById<TextView>(R.id.video_player_video_id)!!.visibility = View.VISIBLE
                                requireView().findViewById<PlayerView>(R.id.video_player_instance)!!.visibility = View.GONE
                                Toast.makeText(
                                    context,
                                    getString(R.string.subscription_required),
                                    Toast.LENGTH_LONG
                                ).show()
                            })
                        } else {
                            // Any status above 200 other than 403 shows the generic failure state
                            // instead of the player.
                            activity?.runOnUiThread(Runnable {
                                if (view == null) return@Runnable
                                requireView().findViewById<TextView>(R.id.video_player_video_id)!!.text = getString(R.string.failed_to_fetch_data)
                                requireView().findViewById<TextView>(R.id.video_player_video_id)!!.visibility = View.VISIBLE
                                requireView().findViewById<PlayerView>(R.id.video_player_instance)!!.visibility = View.GONE
                                Toast.makeText(
                                    context,
                                    getString(R.string.failed_to_fetch_data),
                                    Toast.LENGTH_LONG
                                ).show()
                            })
                        }
                        return
                    }

                    // Unlike the next-lesson request, this parse tolerates fields the
                    // VideoInfoResponse model does not declare.
                    val json = Json(JsonConfiguration.Stable.copy(ignoreUnknownKeys = true))
                    // Assigned on the callback thread; the UI runnable below reads the same field
                    // afterward.
                    video = try {
                        json.parse(VideoInfoResponse.serializer(), jsonResponse).data
                    } catch (e: Exception) {
                        // Malformed JSON is treated like a network failure and shows the same
                        // error state.
                        return onFailure(call, IOException(e))
                    }

                    activity?.runOnUiThread(Runnable {
                        // All view lookups below need a live view, so the runnable does nothing if
                        // the fragment's view was destroyed meanwhile.
                        if (view == null) return@Runnable
                        // Re-enable quiz menu item if we have one
                        if (video != null && video!!.hasQuiz) {
                            menu?.findItem(R.id.video_player_quiz_btn)?.setVisible(true)
                        }

                        if (context != null) {
                            // Handle video download status
                            run downloadStatus@{
                                // Check for saved local file
                                video?.let {
                                    // A downloaded file wins over an active download: the pin icon
                                    // is set and the labeled return skips the in-progress check.
                                    val localFileExists = DownloadStorage(requireContext()).fileExists(it.id, preferenceConfig.storageKey!!)
                                    if (localFileExists) {
                                        menu?.findItem(R.id.video_player_download_btn)?.setIcon(R.drawable.ic_offline_pin_white_24dp)
                                        return@downloadStatus
                                    }
                                }

                                val activeDownloads = preferenceConfig.activeDownloads;
                                val fileIdActiveDownloads = activeDownloads.map { it.id }
                                // A video still listed among active downloads gets the syncing
                                // icon instead.
                                if (fileIdActiveDownloads.contains(video?.id)) {
                                    menu?.findItem(R.id.video_player_download_btn)?.setIcon(R.drawable.ic_sync_white_24dp)
                                }
                            }

                            (activity as AppCompatActivity).supportActionBar?.title = video!!.title
                            // Applied again here for the case where the menu already existed when
                            // the video arrived.
                            menu?.let {
                                // Show quiz menu item if video has one
                                video?.let {
                                    if (it.hasQuiz) {
                                        menu!!.findItem(R.id.video_player_quiz_btn).setVisible(true)
                                    }
                                }
                            }

                            // A downloaded copy is played from local storage even when the user is
                            // online.
                            val downloaded = DownloadStorage(requireContext()).fileExists(video!!.id, preferenceConfig.storageKey!!)
                            startPlayback(video!!, downloaded)
                        }
                    })
                }

                override fun onFailure(call: okhttp3.Call, e: IOException) {
                    Log.e(logTag, "Error $e")
                    activity?.runOnUiThread(Runnable {
                        if (view == null) return@Runnable
                        requireView().findViewById<TextView>(R.id.video_player_video_id)!!.text = getString(R.string.failed_to_fetch_data)
                        requireView().findViewById<TextView>(R.id.video_player_video_id)!!.visibility = View.VISIBLE
                        requireView().findViewById<PlayerView>(R.id.video_player_instance)!!.visibility = View.GONE
                        Toast.makeText(
                            context,
                            getString(R.string.failed_to_fetch_data),
                            Toast.LENGTH_LONG
                        ).show()
                    })
                }
            })
        }
    }

    // Ensure we only handle the end of playback once
    private fun goBack() {
        // The video is finished, hit the progress end point
        if (navigating) {
            return
        }
        // Set before any work so a second end event returns at the guard above.
        navigating = true

        // Full screen is closed first so the player view goes back into the fragment's layout
        // before any navigation.
        if (isFullScreen) {
            exitFullScreen()
        }
        // Brings the main activity back to the front, which takes the player out of the
        // picture-in-picture window.
        if (pipEnabled) {
            val intent = Intent(context, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            activity?.startActivity(intent)
        }

        // Check authentication status
        if (!preferenceConfig.isLoggedIn) {
            // User is not logged in, open offline activity, clearing stack
            val intent = Intent(context, OfflineActivity::class.java)
            // Clearing the task drops this screen and everything under it, so back does not return
            // to the player.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK;
            startActivity(intent)
        } else {
            context?.let {
                // The watched call sends an empty body.
                val data = ""
                // Build API URL
                val url = "videos/" + video!!.id + "/watch"
                ApiClient(it).post(url, data).enqueue(object : okhttp3.Callback {
                    override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
                        Log.d(logTag, "[" + response.code + "] Video marked as watched response.")
                        Log.d(logTag, "Response $response")

                        // Codes up to 204 count as success; anything higher shows the
                        // request-failed toast and does not load the next lesson.
                        if (response.code > 204) {
                            activity?.runOnUiThread(Runnable {
                                if (view == null) return@Runnable
                                Toast.makeText(
                                    context,
                                    getString(R.string.request_failed),
                                    Toast.LENGTH_LONG
                                ).show()
                            })
                            return
                        }

                        // Only a successful watched call moves on to the next lesson.
                        loadNextVideo()
                    }

                    override fun onFailure(call: okhttp3.Call, e: IOException) {
                        Log.e(logTag, "Error $e")
                        activity?.runOnUiThread(Runnable {
                            if (view == null) return@Runnable
                            Toast.makeText(
                                context,
                                getString(R.string.request_failed),
                                Toast.LENGTH_LONG
                            ).show()
                        })
                    }
                })
            }
        }
    }

    // Handle full screen events
    private fun enterFullScreen() {
        // Moves the existing player view, rather than a copy, from the layout into a full-screen
        // dialog; a view can have only one parent, so it is removed first.
        Log.d(logTag, "Opening full screen dialog.")
        // The player view is held here: once moved into the dialog the fragment's view no longer finds it.
        val playerView = requireView().findViewById<PlayerView>(R.id.video_player_instance)!!
        val playerParent: ViewGroup =
            playerView.parent as ViewGroup
        playerParent.removeView(playerView)
        fullScreenDialog.addContentView(
            playerView,
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )

        // The button is looked up in the fragment's view; it is a different view from the player
        // view that was moved.
        requireView().findViewById<ImageButton>(R.id.exo_fullscreen_btn)!!.setImageResource(R.drawable.ic_fullscreen_exit_black_24dp)
        isFullScreen = true

        // Cancelling the dialog, for example with the back key, restores the player view before
        // dismissing.
        val onCancel = DialogInterface.OnCancelListener { dialog ->
            Log.d(logTag, "Dialog on cancel fired!")
            exitFullScreen()
            dialog.dismiss()
        }

        fullScreenDialog.setOnCancelListener(onCancel)
        fullScreenDialog.show()
    }

    /**
     * Moves the player view out of the dialog and appends it back to the main media frame, so the
     * frame must still be in the fragment's view.
     */
    private fun exitFullScreen() {
        Log.d(logTag, "Closing full screen dialog.")
        // The player view sits in the dialog now, not in the fragment's view.
        val playerView = fullScreenDialog.findViewById<PlayerView>(R.id.video_player_instance)!!
        val playerParent: ViewGroup =
            playerView.parent as ViewGroup
        playerParent.removeView(playerView)
        val mainMediaFrame: LinearLayout = requireView().findViewById(R.id.main_media_frame)!!
        mainMediaFrame.addView(playerView)
        requireView().findViewById<ImageButton>(R.id.exo_fullscreen_btn)!!.setImageResource(R.drawable.ic_fullscreen_white_24dp)
        isFullScreen = false

        fullScreenDialog.dismiss()
    }

    // Handle picture in picture events
    private fun enterPictureInPicture() {
        Log.d(logTag, "Entering PIP")
        // Set before entering the mode, so the onPause that follows keeps the video playing.
        pipEnabled = true
        val controlsContainer: LinearLayout =
            requireView().findViewById(R.id.video_player_controls_container)!!
        controlsContainer.visibility = View.GONE

        val ab = (activity as AppCompatActivity).supportActionBar
        ab?.hide()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val pipBuilder = PictureInPictureParams.Builder()
            val pipParams = pipBuilder.build()
            activity?.enterPictureInPictureMode(pipParams)
        }
    }

    // Handle settings toggle events
    private fun toggleSubtitles() {
        Log.d(logTag, "Toggling subtitles.")
        Toast.makeText(
            context,
            getString(if (!preferenceConfig.subtitlesEnabled) R.string.subtitles_enabled else R.string.subtitles_disabled),
            Toast.LENGTH_SHORT
        ).show()
        preferenceConfig.subtitlesEnabled = !preferenceConfig.subtitlesEnabled
    }

    // Handle player pause events
    override fun onPause() {
        Log.d(logTag, "onPause called, pipEnabled? $pipEnabled")
        // In picture-in-picture the activity is paused but still visible, so playback continues.
        if (!pipEnabled) {
            player?.setPlayWhenReady(false)
        }
        super.onPause()
    }

    // Handle player resume events
    override fun onResume() {
        Log.d(logTag, "onResume called")
        // Resuming means picture-in-picture has ended, so controls and action bar come back and
        // playback restarts.
        pipEnabled = false
        val controlsContainer: LinearLayout =
            requireView().findViewById(R.id.video_player_controls_container)!!
        controlsContainer.visibility = View.VISIBLE

        val ab = (activity as AppCompatActivity).supportActionBar
        ab?.show()

        // Resumes playback on every resume, including the first one, when the player may still be
        // null.
        player?.setPlayWhenReady(true)
        super.onResume()
    }

    // Handle player exit events
    override fun onDestroy() {
        super.onDestroy()
        // Releases the player when the fragment is destroyed, since navigating away through the
        // back stack does not go through onBackPressed.
        player?.release()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // Handle button click events
    override fun onClick(v: View?) {
        // Only the full-screen button uses this listener; v is read with !!, so a null view would
        // throw.
        if (v!!.id == R.id.exo_fullscreen_btn) {
            if (!isFullScreen) {
                enterFullScreen()
            } else {
                exitFullScreen()
            }
        }
    }

    // Handle back navigation
    override fun onBackPressed(): Boolean {
        // Logged-in users go to the learn screen for this video's lesson; offline users go back to
        // their downloaded videos. The player is released after navigating, and returning true
        // marks the back press as handled.
        val navController = Navigation.findNavController(view!!)
        if (preferenceConfig.isLoggedIn) {
            Log.d(logTag, "Navigate to learn fragment")
            val bundle = Bundle()
            // If the video has not loaded yet, the lessonId is null and toString passes the text
            // "null".
            bundle.putString(getString(R.string.lesson_id_key), video?.lessonId.toString())
            navController.navigate(R.id.action_videoPlayerFragment_to_nav_learn, bundle)
        } else {
            Log.d(logTag, "Navigate back to downloaded videos")
            navController.navigate(R.id.action_videoPlayerFragment_to_nav_downloaded_videos)
        }
        player?.release()
        return true
    }

    // Load the layout
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.d(logTag, "VideoPlayerFragment booting.")
        // Created here so it exists before onViewCreated and the menu callbacks read it.
        preferenceConfig = PreferenceConfig(requireContext())
        return inflater.inflate(R.layout.fragment_video_player, container, false)
    }

    // Handle menu creation
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Kept so the network callbacks and startPlayback can later show or hide items and swap
        // the download icon.
        this.menu = menu
        inflater.inflate(R.menu.video_player_menu, menu)

        // Don't show video player buttons if user is not logged in
        if (!preferenceConfig.isLoggedIn) {
            menu.findItem(R.id.video_player_quiz_btn).setVisible(false)
            menu.findItem(R.id.video_player_download_btn).setVisible(false)
            menu.findItem(R.id.video_player_subtitle_btn).setVisible(false)
        }

        // Don't show download button if subscription doesn't contain download videos
        val subscription: Subscription? = preferenceConfig.subscription
        // A null subscription or feature list counts as lacking the feature, since the comparison
        // is != true.
        if (subscription?.features?.contains("DOWNLOAD_VIDEOS") != true) {
            menu.findItem(R.id.video_player_download_btn).setVisible(false)
        }

        super.onCreateOptionsMenu(menu, inflater)
    }

    // Handle click events
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Until the video has loaded, every item, including home, only shows a wait message and
        // falls through to the default handling.
        if (video == null) {
            Toast.makeText(context, "Still fetching video, please wait.", Toast.LENGTH_SHORT)
                .show()
            return super.onOptionsItemSelected(item)
        }

        when (item.itemId) {
            android.R.id.home -> {
                activity?.onBackPressed()
                return true
            }
            R.id.video_player_download_btn -> {
                // A download is refused if the file already exists locally or is already listed
                // among active downloads; otherwise the icon switches to syncing and
                // DownloadManager starts it.
                val localFileExists = DownloadStorage(requireContext()).fileExists(video!!.id, preferenceConfig.storageKey!!)
                if (localFileExists) {
                    activity?.runOnUiThread(Runnable {
                        Toast.makeText(
                            context,
                            getString(R.string.video_already_downloaded),
                            Toast.LENGTH_SHORT
                        ).show()
                    })
                    return true
                }
                val activeDownloads = preferenceConfig.activeDownloads;
                val fileIdActiveDownloads = activeDownloads.map { it.id }
                if (fileIdActiveDownloads.contains(video?.id)) {
                    activity?.runOnUiThread(Runnable {
                        Toast.makeText(
                            context,
                            getString(R.string.video_downloading),
                            Toast.LENGTH_SHORT
                        ).show()
                    })
                    return true
                }

                Log.d(logTag, "Downloading video...")
                menu?.findItem(R.id.video_player_download_btn)?.setIcon(R.drawable.ic_sync_white_24dp)

                activity?.runOnUiThread(Runnable {
                    Toast.makeText(
                        context,
                        getString(R.string.downloading),
                        Toast.LENGTH_SHORT
                    ).show()
                })
                DownloadManager(requireContext()).download(video!!)
                return true
            }
            // Falls through to the super call and returns its result.
            R.id.video_player_subtitle_btn -> {
                toggleSubtitles()
            }
            R.id.video_player_quiz_btn -> {
                // The quiz is looked up by the video's own id, with the quiz type set to "video".
                val quizId = video!!.id
                val navController = Navigation.findNavController(view!!)
                val bundle = Bundle().apply {
                    putString(getString(R.string.type_id), quizId)
                    putString(getString(R.string.quiz_type), "video")
                }
                navController.navigate(
                    R.id.action_videoPlayerFragment_to_quizFragment,
                    bundle
                )
                // Released here because the quiz screen replaces this one and playback must stop.
                player?.release()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    // Enable the options menu
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are never invoked for
        // this fragment.
        setHasOptionsMenu(true)
    }

    // Set toolbar title and player controls
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Wires the speed, quality and picture-in-picture buttons, resolves which video to play
        // and then either starts offline playback or fetches from the API.
        super.onViewCreated(view, savedInstanceState)
        (activity as AppCompatActivity).supportActionBar?.title = getString(R.string.video)

        // Handle click events for video player buttons
        requireView().findViewById<ImageButton>(R.id.exo_video_speed_btn)!!.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(view: View) {
                    showSpeedMenu(view)
                }
            }
        )

        requireView().findViewById<ImageButton>(R.id.exo_video_quality_btn)!!.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(view: View) {
                    showQualityMenu(view)
                }
            }
        )

        // Show PIP button if device supports it
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The PIP button is wired and shown only on API 26+ devices that report the
            // picture-in-picture feature.
            context?.packageManager?.apply {
                if (hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
                    requireView().findViewById<ImageButton>(R.id.exo_video_pip_btn)!!.setOnClickListener(
                        object : View.OnClickListener {
                            override fun onClick(view: View) {
                                enterPictureInPicture()
                            }
                        }
                    )

                    requireView().findViewById<ImageButton>(R.id.exo_video_pip_btn)!!.visibility = View.VISIBLE
                }
            }
        }

        // Determine correct video ID
        val videoArg = arguments?.getString(getString(R.string.video_id))
        // An explicit argument takes priority; otherwise the stored last lesson's video is played.
        videoId = videoArg ?: preferenceConfig.lastLesson?.videoId

        if (!preferenceConfig.isLoggedIn) {
            // User is in offline mode, set a placeholder video with an offline title
            (activity as AppCompatActivity).supportActionBar?.title = getString(R.string.offline_video)
            // Only the video id and the offline title matter for offline playback; the other
            // positional arguments are fixed values that satisfy the constructor.
            val video = VideoInfo(
                null,
                "a",
                "a",
                null,
                null,
                null,
                false,
                null,
                videoId!!,
                null,
                1,
                null,
                null,
                null,
                null,
                "a",
                null,
                getString(R.string.offline_video),
                null,
                null,
                null,
                null,
                null,
                null
            )
            // Offline playback uses the downloaded file when it exists; otherwise the flag is
            // false and the remote URL path is taken.
            val downloaded = DownloadStorage(requireContext()).fileExists(videoId!!, preferenceConfig.storageKey!!)
            startPlayback(video, downloaded)
        } else {
            // Online users always fetch the details first; playback starts from loadVideo's
            // callback.
            loadVideo()
        }
    }
}
