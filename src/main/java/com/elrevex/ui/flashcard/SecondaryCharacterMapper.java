package com.elreVex.ui.flashcard;

import com.elreVex.PhoneticEntry;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * Same mapping as PrimaryCharacterMapper. It is used for phonetics when the review mode is not 0.
 */
final class SecondaryCharacterMapper extends Lambda<CharSequence> implements Function1<PhoneticEntry, CharSequence> {
    public static final SecondaryCharacterMapper instance = new SecondaryCharacterMapper();

    SecondaryCharacterMapper() { super(1); }

    @Override
    public final CharSequence invoke(PhoneticEntry character) {
        String text = character.getText();
        return text != null ? text : "";
    }
}
