/*
 * Builds each lesson video row from a VideoItem. The title is wrapped in a completed format when
 * the video has been watched, and the downloaded label shows only when downloads are allowed. A
 * tap plays the video only if the subscription is active or the video is downloaded; otherwise
 * nothing happens.
 */
package com.elreVex.ui.learn

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.navigation.Navigation
import com.elreVex.R
import com.elreVex.VideoItem

/**
 * The lesson's videos with their watched and downloaded marks. Choosing one plays it; without an
 * active subscription only downloaded videos play.
 */
class VideoListAdapter(context: Context, videos: ArrayList<VideoItem>, private val canDownload: Boolean, private val active: Boolean) :
    ArrayAdapter<VideoItem>(context, android.R.layout.simple_list_item_2, android.R.id.text1, videos) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = super.getView(position, convertView, parent)
        val video = getItem(position)!!
        view.findViewById<TextView>(android.R.id.text1)!!.text =
            if (video.completed) context.getString(R.string.video_completed, video.title) else video.title
        view.findViewById<TextView>(android.R.id.text2)!!.text =
            if (canDownload && video.downloaded) context.getString(R.string.downloaded) else ""
        view.setOnClickListener {
            // With active false and downloaded false, the tap is ignored and no message appears.
            // downloaded counts here even when canDownload is false.
            if (active || video.downloaded) {
                val bundle = Bundle()
                bundle.putString(context.getString(R.string.video_id), video.id)
                Navigation.findNavController(it).navigate(R.id.videoPlayerFragment, bundle)
            }
        }
        return view
    }
}
