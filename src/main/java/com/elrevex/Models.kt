/*
 * Declares the JSON answers of the course API, parsed with kotlinx.serialization, and the objects
 * the app builds from them. A property with a default may be missing from the JSON and then takes
 * that default. A property without one must be present or parsing fails; examples are User.id,
 * Lesson.title, VideoInfo.id and the nullable CachedLevel fields other than courseId. Several
 * answers wrap their payload in a data key, hence the small Response holders. VideoItem has no
 * @Serializable and is only built in code.
 */
package com.elreVex

import kotlinx.serialization.Serializable

/** Answer of `auth/login`, `auth/me` and `users/impersonate`, with where the user is in the course. */
@Serializable
data class LoginResponse(
    val token: String? = null,
    val user: User? = null,
    val subscription: Subscription? = null,
    val lastLesson: LastLesson? = null,
)

/** The signed-in account. */
@Serializable
data class User(
    val id: Int,
    val email: String? = null,
    var firstName: String? = null,
    var lastName: String? = null,
    val avatarUrl: String? = null,
    val permissions: List<String> = emptyList(),
    val levelId: String? = null,
    val username: String? = null,
    val joinedAt: String = "",
    val hometown: String? = null,
    val website: String? = null,
) {
    /**
     * Joins the parts that are not null with one space: Ana and Lee give "Ana Lee", Ana and null
     * give "Ana", and both null give an empty string. It is computed on each read, so it follows
     * later changes to the var name fields. Having no backing field, it is not serialized.
     */
    val name: String get() = listOfNotNull(firstName, lastName).joinToString(" ")
}

/** The account's subscription plan, where it was bought and what it unlocks. */
@Serializable
data class Subscription(
    val name: String? = null,
    val status: String? = null,
    val features: List<String> = emptyList(),
    val permissions: List<String> = emptyList(),
    val planName: String = "",
    val tier: String = "",
    val createdAt: String = "",
    val endsAt: String = "",
    val platform: String? = null,
    val sku: String? = null,
)

/** Answer of `frontend/current-subscription`. */
@Serializable
data class CurrentSubscriptionResponse(val data: CurrentSubscription)

/**
 * A missing subscription key and an explicit null both give null here. By contrast,
 * CurrentSubscriptionResponse.data has no default, so a body without data fails to parse.
 */
@Serializable
data class CurrentSubscription(val subscription: Subscription? = null)

/** The level last studied, stored so the indexes can reopen it. */
@Serializable
data class CachedLevel(
    val id: String?,
    val levelTitle: String?,
    val lessonId: String?,
    val lessonTitle: String?,
    val courseId: String? = null,
)

/** A question and its answer on the FAQ screen. */
@Serializable
data class Faq(val question: String, val answer: String)

/** Answer of `faqs`. */
@Serializable
data class FaqList(val faqs: List<Faq>)

/** Answer of `frontend/lessons/{id}`. */
@Serializable
data class LessonResponse(val data: Lesson)

/** A lesson with its vocabulary, grammar points and videos. */
@Serializable
data class Lesson(
    val id: String,
    val title: String,
    val description: String? = null,
    val words: List<Word> = emptyList(),
    val grammarPoints: List<String>? = null,
    val hasQuiz: Boolean = false,
    val videos: List<LessonVideo> = emptyList(),
)

/** A vocabulary entry of a lesson. */
@Serializable
data class Word(val word: String, val pinyin: String? = null, val translation: String? = null)

/**
 * A lesson's video reference carries only the id. The VideoInfo below falls back to videoableType
 * "lesson" and both access types "paid" when those keys are absent.
 */
@Serializable
data class LessonVideo(val videoId: String)

/** A row of the learn screen's video list. */
data class VideoItem(val id: String, val title: String, val completed: Boolean, val downloaded: Boolean, val duration: Int)

/** Answer of `frontend/videos/{id}`. */
@Serializable
data class VideoInfoResponse(val data: VideoInfo)

/** Answer of `next`. */
@Serializable
data class LastLessonResponse(val data: LastLesson)

/** A video with its place in the course and its sources (answer of `frontend/videos/{id}`). */
@Serializable
data class VideoInfo(
    val thumbnailUrl: String? = null,
    val videoableType: String = "lesson",
    val accessType: String = "paid",
    val videoUrl: String? = null,
    val qualityOneUrl: String? = null,
    val qualityTwoUrl: String? = null,
    val hasQuiz: Boolean = false,
    val subtitleUrl: String? = null,
    val id: String,
    val subtitleLanguage: String? = null,
    val ordering: Int = 0,
    val duration: Int? = null,
    val lessonId: String? = null,
    val lessonTitle: String? = null,
    val lessonNumber: String? = null,
    val lessonAccessType: String = "paid",
    val levelId: String? = null,
    val title: String? = null,
    val levelTitle: String? = null,
    val chapterId: String? = null,
    val chapterTitle: String? = null,
    val courseId: String? = null,
    val courseTitle: String? = null,
    val description: String? = null,
)

/** A dictionary entry: the word, its pronunciations, translations, audio and the videos using it. */
@Serializable
data class DictionaryItem(
    val id: Int,
    val text: String,
    val translations: List<String> = emptyList(),
    val phonetics: List<PhoneticEntry> = emptyList(),
    val audioUrl: String? = null,
    val videos: ArrayList<VideoInfo>? = null,
)

/** Answer of `dictionary/{id}`. */
@Serializable
data class ApiProvider(val data: DictionaryItem)

/** Answer of `dictionary?query=…`: a page of entries and the links to the pages around it. */
@Serializable
data class DictionaryResponse(val items: List<DictionaryItem>, val nextPageUrl: String? = null, val prevPageUrl: String? = null)

/** One pronunciation of an entry. */
@Serializable
data class PhoneticEntry(val text: String? = null)

/** Where the user is in the course (answer of `next`). */
@Serializable
data class LastLesson(
    val courseId: String? = null,
    val courseName: String? = null,
    val levelName: String? = null,
    val lessonId: String? = null,
    val lessonName: String? = null,
    val videoId: String? = null,
)
