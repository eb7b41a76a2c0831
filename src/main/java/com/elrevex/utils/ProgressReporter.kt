/*
 * Builds and runs one navigation to the video player, passing the last lesson's video id under a
 * key taken from a string resource.
 */
package com.elreVex.utils

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.widget.Toast
import androidx.navigation.NavController
import androidx.navigation.NavOptions
import com.elreVex.LastLesson
import com.elreVex.R

/**
 * Moves the user on to where they are in the course: shows [message] if given and opens the player on
 * the last lesson's video. Callers run on OkHttp threads, so the work is posted to the main thread.
 * Unless started from the study screen ([fromStudy]), the finished screen leaves the back stack.
 */
class ProgressReporter(
    private val context: Context,
    private val activity: Activity,
    private val lastLesson: LastLesson,
    private val navController: NavController,
    private val logTag: String,
    private val message: String? = null,
    private val fromStudy: Boolean = false,
) {
    fun start() {
        activity.runOnUiThread {
            message?.let { Toast.makeText(context, it, Toast.LENGTH_LONG).show() }
            val bundle = Bundle()
            bundle.putString(context.getString(R.string.video_id), lastLesson.videoId)
            // Throws if the controller has no current destination, so start needs a graph that
            // already shows a screen.
            val current = navController.currentDestination!!.id
            // popUpTo on the current destination, inclusive, removes that screen so Back skips it.
            // With fromStudy no options are used and the study screen stays.
            val options = if (fromStudy) null else NavOptions.Builder().setPopUpTo(current, true).build()
            android.util.Log.d(logTag, "Moving on to video ${lastLesson.videoId}")
            navController.navigate(R.id.videoPlayerFragment, bundle, options)
        }
    }
}
