/*
 * Lists the videos that use a dictionary entry by title. A tap opens the player with the video's
 * id.
 */
package com.elreVex.ui.dictionary

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.navigation.Navigation
import com.elreVex.R
import com.elreVex.VideoInfo

/** The videos that use a dictionary entry; choosing one plays it. */
class VideoListAdapter(context: Context, videos: ArrayList<VideoInfo>) :
    ArrayAdapter<VideoInfo>(context, android.R.layout.simple_list_item_1, videos) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // simple_list_item_1 is a bare TextView, so the cast holds; the toString() text written by
        // super is replaced just below.
        val view = super.getView(position, convertView, parent) as TextView
        val video = getItem(position)!!
        view.text = video.title
        view.setOnClickListener {
            val bundle = Bundle()
            bundle.putString(context.getString(R.string.video_id), video.id)
            // No access or download check is made here, unlike in the lesson video list.
            Navigation.findNavController(it).navigate(R.id.videoPlayerFragment, bundle)
        }
        return view
    }
}
