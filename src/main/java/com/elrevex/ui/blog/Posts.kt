/*
 * kotlinx.serialization models of the blog answers: a list of summaries, and single posts whose
 * content is a list of blocks chosen by their serial names. Optional fields fall back to null or
 * empty defaults instead of failing the decode.
 */
package com.elreVex.ui.blog

import androidx.core.text.HtmlCompat
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Answer of `posts`: the blog's posts, newest first. */
@Serializable
data class WPBlogPost(val posts: List<PostSummary>)

/**
 * Only slug and title are required; one summary without them fails the whole list.
 */
@Serializable
data class PostSummary(val slug: String, val title: String, val image: String? = null, val date: String? = null)

/** Answer of `posts/{slug}`. */
@Serializable
data class PostResponse(val post: Post)

@Serializable
data class Post(val title: String? = null, val subtitle: String? = null, val author: String? = null, val content: List<Block>? = null)

/** A piece of a post's content; the JSON `type` names its kind. */
@Serializable
abstract class Block

/**
 * Block is abstract, not sealed, so the Json instance that decodes posts must have these
 * subclasses registered in its serializers module.
 */
@Serializable
@SerialName("paragraph")
data class ParagraphBlock(val text: String) : Block()

@Serializable
@SerialName("image")
data class ImageBlock(val url: String) : Block()

@Serializable
@SerialName("share")
data class ShareButtonBlock(val shareInfo: ShareInfo) : Block()

/**
 * text defaults to empty, so a hidden block without text still decodes.
 */
@Serializable
@SerialName("hidden_text")
data class HiddenTextBlock(val text: String = "") : Block()

@Serializable
@SerialName("hidden")
data class HiddenBlock(val text: String = "") : Block()

@Serializable
@SerialName("html")
data class HtmlBlock(val html: String) : Block()

/** What a share button shares: a page of the course's web site and its title. */
@Serializable
data class ShareInfo(val url: String, var title: String? = null) {
    /** Titles come HTML-escaped (as in "Tips &amp; tricks"): decodes them for the share subject. */
    fun prepare() {
        // Changes title in place; a null title stays null.
        title = title?.let { HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_LEGACY).toString() }
    }
}
