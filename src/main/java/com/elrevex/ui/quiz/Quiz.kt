/*
 * Decodes a quiz whose questions are chosen by their JSON type. Choice and text questions carry
 * Answer objects, while sentence questions carry plain strings. That is why answers is typed
 * List<Any>, and callers must cast it according to the question's kind.
 */
package com.elreVex.ui.quiz

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Answer of `frontend/{type}/{id}/quiz`. */
@Serializable
data class QuizResponse(val data: Quiz)

/**
 * A mutable list, so questions can be removed or reordered after decoding.
 */
@Serializable
data class Quiz(val questions: MutableList<Question>)

/** A quiz question; the JSON `type` names its kind. */
@Serializable
abstract class Question {
    abstract val id: Int
    abstract val text: String
    abstract val answers: List<Any>
}

/** Pick the right answer among buttons. */
@Serializable
@SerialName("choice")
data class ChoiceQuestion(override val id: Int, override val text: String, override val answers: List<Answer>) : Question()

/** Type an answer; any of the answers is accepted. */
@Serializable
@SerialName("text")
data class TextQuestion(override val id: Int, override val text: String, override val answers: List<Answer>) : Question()

/** Put the words in order; the answers are the words in the right order. */
@Serializable
@SerialName("sentence")
data class SentenceQuestion(override val id: Int, override val text: String, override val answers: List<String>) : Question()

/**
 * isCorrect defaults to false, so an answer sent without it counts as wrong.
 */
@Serializable
data class Answer(val text: String, val isCorrect: Boolean = false)
