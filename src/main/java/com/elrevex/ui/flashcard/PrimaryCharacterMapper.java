package com.elreVex.ui.flashcard;

import com.elreVex.PhoneticEntry;

import f.v.c.l;
import f.v.d.p;

/* Maps a phonetic entry to its text, or an empty string when it has none. */
final class PrimaryCharacterMapper extends p implements l<PhoneticEntry, CharSequence> {
    /**
     * A null text becomes an empty string, so the joined phonetics never contain the word "null".
     */
    public static final PrimaryCharacterMapper instance = new PrimaryCharacterMapper();

    PrimaryCharacterMapper() { super(1); }

    @Override
    public final CharSequence a(PhoneticEntry character) {
        String text = character.getText();
        return text != null ? text : "";
    }
}
