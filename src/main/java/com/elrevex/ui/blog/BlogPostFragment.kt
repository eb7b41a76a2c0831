/*
 * Fetches one blog post by slug from the API and renders it into this fragment's layout.
 * onViewCreated reads the slug from the arguments and calls loadPost, which enqueues an ApiClient
 * request with a FetchCallback. The callback runs off the main thread. It parses the JSON with a
 * polymorphic Block module, then switches to the UI thread to fill in the title, subtitle and
 * author and to add one view per block, each built by renderBlock. A network error, a status above
 * 200 or an unparsable body all end in the same failure text in the placeholder plus a toast, and
 * every UI update is skipped if the fragment's view is gone by then.
 */
package com.elreVex.ui.blog

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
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
import com.bumptech.glide.Glide
import com.elreVex.MainActivity
import com.elreVex.R
import com.elreVex.utils.ApiClient
import com.elreVex.utils.PreferenceConfig
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration
import kotlinx.serialization.modules.SerializersModule
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class BlogPostFragment : Fragment() {
    /**
     * Set from the arguments in onViewCreated; null means there is no post to load, and only a
     * toast is shown.
     */
    private var post_slug: String? = null
    private var LOG_TAG = "BLOG"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_blog_post, container, false);
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as AppCompatActivity).supportActionBar?.title = getString(R.string.blog)
        // The argument key is itself a string resource, so the caller must store the slug under
        // that same resource value.
        this.post_slug = this.arguments?.getString(getString(R.string.post_slug_key))
        Log.d(LOG_TAG, "Post slug: ${this.post_slug}")
        if (this.post_slug != null) {
            loadPost(post_slug!!);
        } else {
            Toast.makeText(
                context,
                getString(R.string.missing_post_id),
                Toast.LENGTH_SHORT
            ).show();
        }
    }

    /**
     * Builds a relative endpoint, e.g. slug "hello" gives "posts/hello". If the fragment has no
     * context, nothing is requested and the placeholder stays as it is.
     */
    private fun loadPost(slug: String) {
        val endpoint = "posts/$slug"
        val context = this.context;
        if (context != null) {
            val apiClient = ApiClient(context);
            val call = apiClient.get(endpoint);
            call.enqueue(
                FetchCallback(context, this, endpoint)
            );
        }
    }

    /**
     * Maps each parsed block to one view. Any Block that matches no branch becomes an empty text
     * view, so the container always gets exactly one child per block.
     */
    private fun renderBlock(block: Block): View {
        return when (block) {
            is ParagraphBlock -> renderParagraph(block)
            is ImageBlock -> renderImage(block)
            is ShareButtonBlock -> renderShareButton(block)
            is HiddenTextBlock -> renderHiddenText(block)
            is HiddenBlock -> renderHidden(block)
            is HtmlBlock -> renderHtml(block)
            else -> renderParagraph(ParagraphBlock(""))
        }

    }

    /**
     * Paragraph text goes through the HTML path, so any tags in it are interpreted rather than
     * shown literally.
     */
    private fun renderParagraph(block: ParagraphBlock): View {
        return renderHtml(HtmlBlock(block.text))
    }

    private fun renderImage(block: ImageBlock): View {
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        // Margins are in pixels: a 40 px gap below the image separates it from the next block.
        params.setMargins(0, 0, 0, 40)
        val imageView = ImageView(context)
        imageView.scaleType = ImageView.ScaleType.CENTER
        // A 300 px minimum height keeps room for the placeholder drawable before Glide has loaded
        // the image.
        imageView.minimumHeight = 300
        imageView.layoutParams = params
        // context!! throws if the fragment is detached. In this file it is reached only from
        // onResponse's UI block, after the view check.
        Glide.with(context!!)
            .load(block.url)
            .placeholder(R.drawable.ic_panorama_grey_24dp)
            .into(imageView)
        return imageView
    }

    private fun renderShareButton(block: ShareButtonBlock): View {
        val shareButton = Button(context)
        shareButton.text = getString(R.string.social_share)

        val course = PreferenceConfig(context!!).getCourse()
        // Picks the web base address for the course: "DC" uses dc_web, "DS" uses ds_web, and any
        // other value uses dd_web.
        val courseStringId = when (course) {
            "DC" -> R.string.dc_web
            "DS" -> R.string.ds_web
            else -> R.string.dd_web
        }

        // The base and the block's URL are concatenated with no separator, so one of them must
        // supply the slash.
        val url = getString(courseStringId) + block.shareInfo.url

        // The url above is read before prepare() and the title after it, so only the title can
        // reflect what prepare changes.
        block.shareInfo.prepare()
        val message = block.shareInfo.title

        // Subject and URL are captured when the block is rendered. A click sends them as a
        // plain-text ACTION_SEND wrapped in a chooser.
        shareButton.setOnClickListener {
            val sendIntent: Intent = Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_SUBJECT, message)
                putExtra(Intent.EXTRA_TEXT, url)
                type = "text/plain"
            }
            val shareIntent = Intent.createChooser(sendIntent, getString(R.string.social_share))
            startActivity(shareIntent)
        }
        return shareButton
    }

    /**
     * Hidden blocks still occupy a slot in the container as GONE views, which take no layout
     * space.
     */
    private fun renderHidden(block: HiddenBlock): View {
        val textView = TextView(context)
        textView.text = block.toString()
        textView.visibility = View.GONE;
        return textView
    }

    private fun renderHiddenText(block: HiddenTextBlock): View {
        val textView = TextView(context)
        textView.text = block.toString()
        textView.visibility = View.GONE;
        return textView
    }

    private fun renderHtml(block: HtmlBlock): View {
        val textView = TextView(context)
        // LinkMovementMethod is what makes links produced by fromHtml respond to taps.
        textView.text = Html.fromHtml(block.html)
        textView.movementMethod = LinkMovementMethod.getInstance()
        return textView
    }

    /**
     * Runs on OkHttp's background thread and holds the fragment directly, so every UI touch is
     * posted through the fragment's activity.
     */
    class FetchCallback(
        private val context: Context,
        private val fragment: BlogPostFragment,
        endpoint: String
    ) : Callback {
        /**
         * Also reached from onResponse when parsing fails, so network and parse errors look the
         * same to the user.
         */
        override fun onFailure(call: Call, e: IOException) {
            Log.e(fragment.LOG_TAG, "Error $e")
            fragment.activity?.runOnUiThread {
                // The response can arrive after the view is destroyed; without this check,
                // requireView would throw.
                if (fragment.view == null) return@runOnUiThread
                val placeholder =
                    fragment.requireView().findViewById<TextView>(R.id.blog_detail_placeholder)
                placeholder!!.text = fragment.getString(R.string.failed_to_fetch_data)
                Toast.makeText(
                    fragment.context,
                    fragment.getString(R.string.failed_to_fetch_data),
                    Toast.LENGTH_LONG
                ).show()
            };
        }

        override fun onResponse(call: Call, response: Response) {
            // The body is read in full before the status is checked, and body!! throws if the
            // response has no body.
            val rawResponse = response.body!!.string();
            // Any status above 200 counts as a failure (e.g. 201 or 404), while 200 goes on to
            // parsing.
            if (response.code > 200) {
                fragment.activity?.runOnUiThread {
                    if (fragment.view == null) return@runOnUiThread
                    val placeholder =
                        fragment.requireView().findViewById<TextView>(R.id.blog_detail_placeholder)
                    placeholder!!.text = fragment.getString(R.string.failed_to_fetch_data)
                    Toast.makeText(
                        context,
                        fragment.getString(R.string.failed_to_fetch_data),
                        Toast.LENGTH_LONG
                    ).show()
                }
            } else {
                // Content blocks are parsed polymorphically
                val json = Json(
                    JsonConfiguration.Stable.copy(ignoreUnknownKeys = true),
                    SerializersModule {
                        // A block type not registered here makes the whole parse fail, which is
                        // shown as a failure. A new Block subtype needs a line here and a branch in
                        // renderBlock.
                        polymorphic(Block::class) {
                            ParagraphBlock::class with ParagraphBlock.serializer()
                            ImageBlock::class with ImageBlock.serializer()
                            ShareButtonBlock::class with ShareButtonBlock.serializer()
                            HiddenTextBlock::class with HiddenTextBlock.serializer()
                            HiddenBlock::class with HiddenBlock.serializer()
                            HtmlBlock::class with HtmlBlock.serializer()
                        }
                    }
                )
                val post = try {
                    json.parse(PostResponse.serializer(), rawResponse).post
                } catch (e: Exception) {
                    // The parse error is wrapped as an IOException and routed to onFailure; return
                    // ends onResponse, so no half-built post is rendered.
                    return onFailure(call, IOException(e))
                }
                fragment.activity?.runOnUiThread {
                    if (fragment.view == null) return@runOnUiThread
                    val container: LinearLayout =
                        fragment.requireView().findViewById(R.id.blog_item_content_container)!!
                    // Clearing first means a second delivery replaces the blocks instead of
                    // appending duplicates.
                    container.removeAllViews()
                    // A null content list adds no blocks, but the header fields are still filled
                    // in.
                    post.content?.forEach { block ->
                        Log.d(fragment.LOG_TAG, block.toString())
                        container.addView(fragment.renderBlock(block))
                    }
                    (fragment.activity as MainActivity).supportActionBar?.title =
                        post.title
                    val titleTxt =
                        fragment.requireView().findViewById<TextView>(R.id.blog_item_title)
                    titleTxt!!.text = post.title
                    val subtitleTxt =
                        fragment.requireView().findViewById<TextView>(R.id.blog_item_subtitle)
                    subtitleTxt!!.text = post.subtitle
                    val authorTxt =
                        fragment.requireView().findViewById<TextView>(R.id.blog_item_author)
                    authorTxt!!.text = post.author
                    val placeholder =
                        fragment.requireView().findViewById<TextView>(R.id.blog_detail_placeholder)
                    // The placeholder is swapped for the content container only after every field
                    // has been set.
                    placeholder!!.visibility = View.GONE
                    val contentContainer =
                        fragment.requireView().findViewById<LinearLayout>(R.id.blog_item_container)
                    contentContainer!!.visibility = View.VISIBLE
                }
            }
        }

    }
}
