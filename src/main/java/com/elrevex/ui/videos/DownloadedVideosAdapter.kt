/*
 * Lists downloaded videos by title. A tap opens the player with the video's id.
 */
package com.elreVex.ui.videos

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.navigation.Navigation
import com.elreVex.R
import com.elreVex.db.Video

/** Downloaded video rows; choosing one plays it. [root] is the screen's view, for navigation. */
class DownloadedVideosAdapter(context: Context, videos: ArrayList<Video>, private val root: View) :
    ArrayAdapter<Video>(context, android.R.layout.simple_list_item_1, videos) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // simple_list_item_1 is a bare TextView, so the cast holds.
        val view = super.getView(position, convertView, parent) as TextView
        val video = getItem(position)!!
        view.text = video.title
        view.setOnClickListener {
            val bundle = Bundle()
            bundle.putString(context.getString(R.string.video_id), video.id)
            // The controller lookup walks up from root, the screen's view, not from the tapped
            // row.
            Navigation.findNavController(root).navigate(R.id.videoPlayerFragment, bundle)
        }
        return view
    }
}
