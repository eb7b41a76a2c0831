/*
 * Fills each row from a PostSummary: the title goes into a text view and the picture is loaded
 * through Glide, with a grey placeholder until it arrives. A tap opens the blog post screen and
 * passes the slug under a key taken from string resources.
 */
package com.elreVex.ui.blog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.navigation.Navigation
import com.bumptech.glide.Glide
import com.elreVex.R

/** Blog post rows with their picture; choosing one opens the post. */
class BlogPostAdapter(context: Context, posts: List<PostSummary>) : ArrayAdapter<PostSummary>(context, 0, posts) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Recycled rows are reused; every field and the click listener are set again below, so
        // nothing from the old post remains.
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.item_blog_post, parent, false)
        val post = getItem(position)!!
        view.findViewById<TextView>(R.id.blog_post_title)!!.text = post.title
        Glide.with(context).load(post.image).placeholder(R.drawable.ic_panorama_grey_24dp)
            .into(view.findViewById<ImageView>(R.id.blog_post_image)!!)
        view.setOnClickListener {
            val bundle = Bundle()
            // The key is a string resource, so the post screen must read it through the same
            // resource.
            bundle.putString(context.getString(R.string.post_slug_key), post.slug)
            Navigation.findNavController(it).navigate(R.id.blogPostFragment, bundle)
        }
        return view
    }
}
