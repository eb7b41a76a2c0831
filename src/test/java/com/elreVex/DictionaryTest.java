/*
 * Exercises dictionary search against a local ApiServer. search opens the dictionary screen,
 * clicks the button for the field to search by, types the query and submits; row reads each result
 * through its first text view. Tests cover opening an entry's detail and a linked video from it,
 * following next and previous page links, a request that fails once the server is stopped, an
 * account without the permission being sent to the upgrade screen, and the detail opened with no
 * id.
 */
package com.elreVex;

import static com.elreVex.TestSupport.navController;
import static com.elreVex.TestSupport.openMain;
import static com.elreVex.TestSupport.waitFor;
import static com.elreVex.TestSupport.waitUntilVisible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import apiserver.ApiServer;

/** Dictionary search, its paging, and the entry detail. */
@RunWith(RobolectricTestRunner.class)
public class DictionaryTest {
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
     * type is the view id of a search-field button, clicked before typing so the search uses that
     * field. This returns right after submitting, so callers must wait for results themselves.
     */
    private static MainActivity search(int type, String query) {
        MainActivity main = openMain("anna@example.com", "secret1", R.id.nav_dictionary, null);
        main.findViewById(type).performClick();
        ((EditText) main.findViewById(R.id.dictionary_search_text_input)).setText(query);
        main.findViewById(R.id.dictionary_search_button).performClick();
        return main;
    }

    /**
     * Each result row must contain a TextView with android.R.id.text1; an index past the row count
     * gives a null child and a NullPointerException.
     */
    private static String row(MainActivity main, int index) {
        LinearLayout results = main.findViewById(R.id.dictionary_search_result_container);
        return ((TextView) results.getChildAt(index).findViewById(android.R.id.text1)).getText().toString();
    }

    @Test
    public void searchesByTheChosenFieldAndOpensAnEntry() {
        MainActivity main = search(R.id.dictionary_search_pinyin_button, "ni hao");
        // The chosen search field is marked by its button's orange text.
        assertEquals(ContextCompat.getColor(main, R.color.orange),
                ((Button) main.findViewById(R.id.dictionary_search_pinyin_button)).getCurrentTextColor());
        waitUntilVisible(main, R.id.dictionary_search_result_container);
        assertEquals(1, ((LinearLayout) main.findViewById(R.id.dictionary_search_result_container)).getChildCount());
        assertEquals("你好", row(main, 0));

        main.findViewById(R.id.dictionary_clear_search_button).performClick();
        assertEquals("", ((EditText) main.findViewById(R.id.dictionary_search_text_input)).getText().toString());
        main.findViewById(R.id.dictionary_search_button).performClick(); // an empty query does nothing
        // The button stays enabled, which shows no request started; a running search disables it
        // until it ends, as aFailedSearchSaysSo relies on.
        assertTrue(main.findViewById(R.id.dictionary_search_button).isEnabled());

        ((LinearLayout) main.findViewById(R.id.dictionary_search_result_container)).getChildAt(0).performClick();
        // Navigation from a row click is posted, so the main looper is drained before reading the
        // destination.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.id.dictionaryDetailFragment, navController(main).getCurrentDestination().getId());
        waitUntilVisible(main, R.id.dictionary_item_content);
        assertEquals("你好", ((TextView) main.findViewById(R.id.dictionary_item_text)).getText().toString());
        assertEquals("nǐ hǎo, ㄋㄧˇ ㄏㄠˇ", ((TextView) main.findViewById(R.id.dictionary_item_phonetic_text)).getText().toString());
        assertEquals("hello, hi", ((TextView) main.findViewById(R.id.dictionary_item_translation_text)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.dictionary_item_audio_btn).getVisibility());

        ListView videos = main.findViewById(R.id.dictionary_detail_video_list);
        // Linked videos are listed by title; clicking one navigates to the player.
        assertEquals("Saying hello", ((TextView) videos.getChildAt(0)).getText().toString());
        videos.getChildAt(0).performClick();
        assertEquals(R.id.videoPlayerFragment, navController(main).getCurrentDestination().getId());
    }

    @Test
    public void pagingFollowsTheServersPageLinks() {
        // A one-letter definition query matches enough entries for the server to give a next-page
        // link. The first page has no previous link, so that button stays gone.
        MainActivity main = search(R.id.dictionary_search_definition_button, "o");
        waitUntilVisible(main, R.id.dictionary_next_page);
        assertEquals(View.GONE, main.findViewById(R.id.dictionary_prev_page).getVisibility());
        // Saved so that going back can be checked to restore the same first row.
        String first = row(main, 0);

        main.findViewById(R.id.dictionary_next_page).performClick();
        waitUntilVisible(main, R.id.dictionary_prev_page);
        waitUntilVisible(main, R.id.dictionary_search_result_container);
        assertEquals("谢谢", row(main, 0));

        main.findViewById(R.id.dictionary_prev_page).performClick();
        // Waiting for the previous button to hide means the first page has reloaded before its row
        // is compared.
        waitFor(() -> main.findViewById(R.id.dictionary_prev_page).getVisibility() == View.GONE);
        waitUntilVisible(main, R.id.dictionary_search_result_container);
        assertEquals(first, row(main, 0));
    }

    @Test
    public void aFailedSearchSaysSo() {
        MainActivity main = openMain("anna@example.com", "secret1", R.id.nav_dictionary, null);
        // Stopping the server only after the screen opened makes the search request itself fail.
        server.stop();
        ((EditText) main.findViewById(R.id.dictionary_search_text_input)).setText("你");
        main.findViewById(R.id.dictionary_search_button).performClick();
        // The button re-enables when the request ends, whether it succeeded or failed, so it marks
        // when the toast can be read.
        waitFor(() -> main.findViewById(R.id.dictionary_search_button).isEnabled());
        assertEquals(app.getString(R.string.failed_to_fetch_data), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutThePermissionTheScreensAskForAnUpgrade() {
        MainActivity main = openMain("ben@example.com", "basic4", R.id.nav_dictionary, null);
        // This account lacks the dictionary permission, so opening the screen redirects to the
        // upgrade screen.
        assertEquals(R.id.upgradeSubscriptionFragment, navController(main).getCurrentDestination().getId());
    }

    @Test
    public void anEntryWithoutIdIsRefused() {
        // Opening the detail with null arguments leaves it no entry id; the screen toasts instead
        // of loading.
        openMain("anna@example.com", "secret1", R.id.dictionaryDetailFragment, null);
        assertEquals(app.getString(R.string.missing_item_id), ShadowToast.getTextOfLatestToast());
    }
}
