/*
 * Tests flashcard review against a local ApiServer; review opens the flashcard screen and waits
 * until a card is shown. A card is answered by reveal, then correct or incorrect, then a grade
 * button. The next card appears only after the server accepts the grade, hence the waits on the
 * question text. Other tests cover the permission redirect, audio through Robolectric's
 * MediaPlayer shadow, and a grade that fails with the server stopped. The rest cover drawing on
 * the writing overlay, jumping to the card's dictionary entry, and saved settings that change the
 * next review.
 */
package com.elreVex;

import static com.elreVex.TestSupport.navController;
import static com.elreVex.TestSupport.openMain;
import static com.elreVex.TestSupport.text;
import static com.elreVex.TestSupport.waitFor;
import static com.elreVex.TestSupport.waitUntilVisible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;

import com.elreVex.utils.PreferenceConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import apiserver.ApiServer;

/** Flashcard review, its writing overlay and its settings. */
@RunWith(RobolectricTestRunner.class)
public class FlashcardTest {
    private ApiServer server;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        server = ApiServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Returns only once the first card's container is visible, so callers can read the card at
     * once.
     */
    private MainActivity review() {
        MainActivity main = openMain("anna@example.com", "secret1", R.id.nav_flashcard, null);
        waitUntilVisible(main, R.id.flashcard_card_container);
        return main;
    }

    private static void click(MainActivity main, int id) {
        main.findViewById(id).performClick();
    }

    @Test
    public void withoutThePermissionTheScreenAsksForAnUpgrade() {
        MainActivity main = openMain("ben@example.com", "basic4", R.id.nav_flashcard, null);
        assertEquals(R.id.upgradeSubscriptionFragment, navController(main).getCurrentDestination().getId());
        assertEquals(app.getString(R.string.please_upgrade_subscription), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reviewingADeckGradesEachCardAndContinuesWhileCardsAreDue() {
        MainActivity main = review();
        assertEquals("5", text(main, R.id.flashcard_overdue_text)); // six due, one shown
        assertEquals("你好", text(main, R.id.flashcard_question_text));
        click(main, R.id.flashcard_reveal_btn);
        assertEquals("hello, hi", text(main, R.id.flashcard_translation_text));
        assertEquals("nǐ hǎo, ㄋㄧˇ ㄏㄠˇ", text(main, R.id.flashcard_phonetic_text));
        click(main, R.id.flashcard_correct_btn);
        assertEquals(View.VISIBLE, main.findViewById(R.id.flashcard_correct_container).getVisibility());
        // Undo from the grading step goes back to the unrevealed card, so the reveal button shows
        // again.
        click(main, R.id.flashcard_undo_btn_2);
        assertEquals(View.VISIBLE, main.findViewById(R.id.flashcard_reveal_btn).getVisibility());
        click(main, R.id.flashcard_reveal_btn);
        // Incorrect followed by don't know grades the first card; the second card arrives only
        // after the server answers.
        click(main, R.id.flashcard_incorrect_btn);
        click(main, R.id.flashcard_dont_know_btn);
        waitFor(() -> "再见".equals(text(main, R.id.flashcard_question_text)));
        // One correct and one incorrect answer are counted: the undone correct answer does not
        // stay in the tally.
        assertEquals("Correct: 1 · Incorrect: 1", text(main, R.id.flashcard_correct_count_text));

        // Cards two to five are graded perfect. After the fifth there is no next card to wait for,
        // so the all-done container is awaited instead.
        for (int card = 2; card <= 5; card++) {
            String before = text(main, R.id.flashcard_question_text);
            click(main, R.id.flashcard_reveal_btn);
            click(main, R.id.flashcard_correct_btn);
            click(main, R.id.flashcard_remembered_perfectly_btn);
            if (card < 5) {
                waitFor(() -> !before.equals(text(main, R.id.flashcard_question_text)));
            }
        }
        waitUntilVisible(main, R.id.flashcard_all_done_container);
        assertEquals(View.VISIBLE, main.findViewById(R.id.flashcard_continue_progress_btn).getVisibility());

        // Continuing fetches cards beyond the due ones, so the overdue count reads 0.
        click(main, R.id.flashcard_continue_progress_btn);
        waitFor(() -> "米饭".equals(text(main, R.id.flashcard_question_text)));
        assertEquals("0", text(main, R.id.flashcard_overdue_text));
    }

    @Test
    public void theAudioButtonPlaysTheEntrysAudio() {
        String url = app.getString(R.string.dc_api) + "audio/1.mp3";
        // Registers a 1000 ms media at the audio URL so the shadow player can prepare it; the URL
        // is the one the first card's audio button must request.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayer[] created = new MediaPlayer[1];
        // The one-element array lets the lambda record each player the screen creates, so its
        // state can be checked.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0] = player);
        MainActivity main = review();
        click(main, R.id.flashcard_audio_btn);
        // Preparing and starting may be posted, so the looper is drained before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DataSource.toDataSource(url), ((ShadowMediaPlayer) Shadow.extract(created[0])).getDataSource());
        assertTrue(created[0].isPlaying());

        // audio the player can't open plays nothing, and its player is released
        ShadowMediaPlayer.addException(DataSource.toDataSource(url), new java.io.IOException("unreachable"));
        click(main, R.id.flashcard_audio_btn);
        assertEquals(ShadowMediaPlayer.State.END, ((ShadowMediaPlayer) Shadow.extract(created[0])).getState());
    }

    @Test
    public void aFailedUpdateKeepsTheCardAndSaysSo() {
        MainActivity main = review();
        // The server stops only after the card loaded, so the grade request itself fails.
        server.stop();
        click(main, R.id.flashcard_reveal_btn);
        click(main, R.id.flashcard_correct_btn);
        click(main, R.id.flashcard_remembered_btn);
        // The grade button re-enables when the request ends; only then are the toast and the
        // unchanged card read.
        waitFor(() -> main.findViewById(R.id.flashcard_remembered_btn).isEnabled());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Network error."));
        assertEquals("你好", text(main, R.id.flashcard_question_text));
    }

    /**
     * Native graphics mode is needed so drawing the overlay into a bitmap actually paints pixels.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theWritingOverlayShowsAndKeepsStrokes() {
        MainActivity main = review();
        shadowOf(main).clickMenuItem(R.id.toggle_flashcard_writing_overlay_btn);
        View overlay = main.findViewById(R.id.flashcard_writing_overlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // Idling lets the overlay be laid out, so it has a nonzero size for the bitmap.
        shadowOf(Looper.getMainLooper()).idle();

        long now = SystemClock.uptimeMillis();
        // A stroke from (10,10) to (60,60) passes through (35,35), which must be opaque black once
        // drawn.
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 60, 60, 0));
        Bitmap bitmap = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888);
        overlay.draw(new Canvas(bitmap));
        assertEquals(0xFF000000, bitmap.getPixel(35, 35));
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 60, 60, 0));

        // a two-finger tap clears the drawing on screen at once
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_POINTER_UP}) {
            overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 30, 30, 0));
        }
        // Clears the invalidation flag so only the final UP is shown to cause a redraw.
        shadowOf(overlay).clearWasInvalidated();
        overlay.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 30, 30, 0));
        assertTrue(shadowOf(overlay).wasInvalidated());

        // Toggling the same menu item again hides the overlay.
        shadowOf(main).clickMenuItem(R.id.toggle_flashcard_writing_overlay_btn);
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void goToDictionaryOpensTheCardsEntry() {
        MainActivity main = review();
        click(main, R.id.flashcard_reveal_btn);
        click(main, R.id.flashcard_go_to_dictionary_btn_1);
        assertEquals(R.id.dictionaryDetailFragment, navController(main).getCurrentDestination().getId());
        // Entry id 1 reaches the detail as its id argument.
        assertEquals(1, navController(main).getBackStackEntry(R.id.dictionaryDetailFragment).getArguments().getInt("id"));
    }

    @Test
    public void settingsAreStoredAndUsedByTheReview() {
        MainActivity main = review();
        shadowOf(main).clickMenuItem(R.id.show_flashcards_settings_btn);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.reviewSettingFragment, navController(main).getCurrentDestination().getId());
        Spinner deckSize = main.findViewById(R.id.flashcard_deck_size_input);
        // Position 0 is the stored default deck size.
        assertEquals(0, deckSize.getSelectedItemPosition());
        deckSize.setSelection(1);
        ((Spinner) main.findViewById(R.id.flashcard_preferred_side_input)).setSelection(1);
        click(main, R.id.flashcard_preference_save_btn);
        assertEquals("Preferences saved.", ShadowToast.getTextOfLatestToast());
        // The stored deck size is the chosen spinner position, 1.
        assertEquals(1, new PreferenceConfig(app).getDeckSize());

        shadowOf(Looper.getMainLooper()).idle();
        // Saving navigates back to the review once the posted navigation runs.
        assertEquals(R.id.nav_flashcard, navController(main).getCurrentDestination().getId());
        // Preferred side 1 asks with the translation, so the first card's question is its
        // translation.
        waitFor(() -> "hello, hi".equals(text(main, R.id.flashcard_question_text)));
        // Deck size position 1 gives a deck of 10, which the progress text shows before any card
        // is graded.
        assertEquals("Card 0 of 10", text(main, R.id.flashcard_current_progress_text));
    }
}
