package com.elreVex.ui.flashcard;

import com.elreVex.PhoneticEntry;

import kotlin.jvm.functions.Function1;

/* Maps a phonetic entry to its text, or an empty string when it has none. */
public final class PrimaryCharacterMapper implements Function1<PhoneticEntry, CharSequence> {
    /**
     * A null text becomes an empty string, so the joined phonetics never contain the word "null".
     */
    public static final PrimaryCharacterMapper instance = new PrimaryCharacterMapper();

    @Override
    public final CharSequence invoke(PhoneticEntry character) {
        String text = character.getText();
        return text != null ? text : "";
    }
}
