/*
 * Maps a phonetic entry to its text, or to an empty string when the text is null; the reveal uses
 * it to join phonetics when the preferred side is not 0.
 */
package com.elreVex.ui.flashcard;

import com.elreVex.PhoneticEntry;

import kotlin.jvm.functions.Function1;

final class SecondaryCharacterMapper implements Function1<PhoneticEntry, CharSequence> {
    public static final SecondaryCharacterMapper instance = new SecondaryCharacterMapper();

    @Override
    public final CharSequence invoke(PhoneticEntry character) {
        String text = character.getText();
        return text != null ? text : "";
    }
}
