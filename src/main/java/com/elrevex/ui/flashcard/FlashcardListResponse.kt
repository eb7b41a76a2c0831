/*
 * Decodes a deck: the cards sent, each with its full dictionary entry, and meta.total, which can
 * be larger than the number of cards sent.
 */
package com.elreVex.ui.flashcard

import com.elreVex.DictionaryItem
import kotlinx.serialization.Serializable

/** Answer of `flashcards?deck_size=N`: the deck of due cards and how many are due in all. */
@Serializable
class FlashcardListResponse(val flashcards: Array<Flashcard>, val meta: Meta)

@Serializable
data class Meta(val total: Int)

/** A card of the user's deck, on a dictionary entry. */
@Serializable
data class Flashcard(val id: Int, val entry: DictionaryItem)
