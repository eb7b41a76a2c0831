package com.elreVex.ui.flashcard;

import com.elreVex.PhoneticEntry;

import f.v.c.l;
import f.v.d.p;

/**
 * Same mapping as PrimaryCharacterMapper. It is used for phonetics when the review mode is not 0.
 */
final class SecondaryCharacterMapper extends p implements l<PhoneticEntry, CharSequence> {
    public static final SecondaryCharacterMapper instance = new SecondaryCharacterMapper();

    SecondaryCharacterMapper() { super(1); }

    @Override
    public final CharSequence a(PhoneticEntry character) {
        String text = character.getText();
        return text != null ? text : "";
    }
}
