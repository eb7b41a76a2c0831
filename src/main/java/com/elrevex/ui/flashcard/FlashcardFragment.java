/*
 * Runs a flashcard review screen. It checks the stored subscription, fetches a deck of due cards
 * from the server, shows one card at a time, and sends a 0 to 5 quality rating for each card
 * before moving on. fetchDueFlashcards fills the flashcards array and the overdue total,
 * showNextCard draws flashcards[cardIndex] on the UI thread, and submitQuality either advances
 * cardIndex or shows the all-done panel after the last card is rated. Network callbacks run off
 * the UI thread and post their view changes through runOnUiThread, each guarded by a getView()
 * check so a destroyed layout is not touched. Views are reached through getCachedView, whose cache
 * onDestroyView empties.
 */
package com.elreVex.ui.flashcard;

import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.elreVex.R;
import com.elreVex.ViewIds;
import com.elreVex.utils.ApiClient;
import com.elreVex.utils.PreferenceConfig;
import com.elreVex.utils.WritingOverlay;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlinx.serialization.UpdateMode;
import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonConfiguration;
import kotlinx.serialization.modules.EmptyModule;
import okhttp3.ResponseBody;
import okhttp3.Response;

import java.io.IOException;
import java.util.HashMap;

public final class FlashcardFragment extends Fragment implements View.OnClickListener {
    /**
     * Read only by goToDictionary's log line.
     */
    private final String logTag;
    private Flashcard[] flashcards;
    /**
     * Cards rated below 3 are appended here. It starts as an empty array so ArraysKt.plus always
     * has an array to extend, and neither a refetch nor the continue button resets it.
     */
    private Flashcard[] incorrectCards = new Flashcard[0];
    /**
     * Set by showNextCard from flashcards[cardIndex]. Reveal, rating, dictionary and audio all
     * read it, so it is null until the first card has been drawn.
     */
    private Flashcard currentCard;
    /**
     * Number of cards requested, parsed from the deck-size array. It is also the second argument
     * of the progress text.
     */
    private int deckSize;
    /**
     * Zero-based position in flashcards. Each fetch and the continue button reset it to 0, and it
     * advances only after the server accepts a rating.
     */
    private int cardIndex;
    /**
     * Self-assessed tallies from the correct and incorrect buttons, shown on the next card's count
     * text. They are never sent to the server.
     */
    private int correctCount;
    private int incorrectCount;
    /**
     * Starts as the server's total of due cards and drops by one each time showNextCard draws a
     * card. After a deck it therefore holds the due cards not yet shown: a total of 30 with a
     * 10-card deck leaves 20, which keeps the continue button visible.
     */
    private int overdueCount;
    /**
     * Created in onCreate and read from onViewCreated onwards, so onCreate must have run first.
     */
    private PreferenceConfig preferenceConfig;
    /**
     * Kept so later callbacks can hide the overlay item or change its icon. It is null until the
     * menu is created, which is why every use checks it.
     */
    private Menu menu;
    /**
     * Maps view ids to views and is filled lazily by getCachedView. It is cleared in onDestroyView() so views
     * from an earlier layout are not returned.
     */
    private HashMap viewCache;

    public FlashcardFragment() {
        logTag = "REVIEW";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);

        Context context = getContext();
        // A fragment with no context fails here instead of later through a missing
        // preferenceConfig.
        if (context == null) {
            throw new NullPointerException();
        }
        preferenceConfig = new PreferenceConfig(context);

        Context overlayContext = getContext();
        if (overlayContext == null) {
            throw new NullPointerException();
        }
        WritingOverlay writingOverlay = new WritingOverlay(overlayContext, null);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                                Bundle savedInstanceState) {
        // getCachedView searches this inflated layout later. Passing false leaves attaching the
        // view to the fragment machinery.
        return inflater.inflate(R.layout.fragment_flashcard, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate menu resource file.
        inflater.inflate(R.menu.flashcard_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
        this.menu = menu;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without a subscription or its VIEW_FLASHCARDS permission the user is sent to the upgrade
        // screen. No listeners are attached and no deck is fetched.
        if (preferenceConfig.getSubscription() == null || !preferenceConfig.getSubscription().getPermissions().contains("VIEW_FLASHCARDS")) {
            Toast.makeText(getContext(), getString(R.string.please_upgrade_subscription), Toast.LENGTH_LONG).show();
            NavController navController = Navigation.findNavController(view);
            navController.navigate(R.id.action_nav_flashcard_to_upgradeSubscriptionFragment);
            return;
        }

        // Each button registered below dispatches to this class's onClick, which switches on the
        // view id.
        getCachedView(ViewIds.flashcard_reveal_btn).setOnClickListener(this);
        getCachedView(ViewIds.flashcard_correct_btn).setOnClickListener(this);
        getCachedView(ViewIds.flashcard_incorrect_btn).setOnClickListener(this);
        getCachedView(ViewIds.flashcard_remembered_perfectly_btn).setOnClickListener(this);
        getCachedView(ViewIds.flashcard_remembered_btn).setOnClickListener(this);
        getCachedView(ViewIds.flashcard_barely_remembered_btn).setOnClickListener(this);
        getCachedView(ViewIds.flashcard_almost_remembered_btn).setOnClickListener(this);
        getCachedView(ViewIds.flashcard_forgotten_btn).setOnClickListener(this);
        getCachedView(ViewIds.flashcard_dont_know_btn).setOnClickListener(this);

        // Only visible on the all-done panel, and only when more due cards remain.
        getCachedView(ViewIds.flashcard_continue_progress_btn).setOnClickListener(this);

        // Undo buttons.
        getCachedView(ViewIds.flashcard_undo_btn_1).setOnClickListener(this);
        getCachedView(ViewIds.flashcard_undo_btn_2).setOnClickListener(this);
        getCachedView(ViewIds.flashcard_undo_btn_3).setOnClickListener(this);

        // Go to dictionary buttons.
        getCachedView(ViewIds.flashcard_go_to_dictionary_btn_1).setOnClickListener(this);
        getCachedView(ViewIds.flashcard_go_to_dictionary_btn_2).setOnClickListener(this);
        getCachedView(ViewIds.flashcard_go_to_dictionary_btn_3).setOnClickListener(this);

        // Starts the first request. The screen keeps its placeholder until a response arrives.
        fetchDueFlashcards();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // getView() is null when the fragment has no view, and then navController stays null.
        View view = getView();
        NavController navController = null;

        if (view != null) {
            navController = Navigation.findNavController(view);
        }

        // The superclass result is returned for every item, whether or not it was handled here.
        switch (item.getItemId()) {
            case R.id.toggle_flashcard_writing_overlay_btn:
                toggleWritingOverlay();
                break;
            case R.id.show_flashcards_settings_btn:
                Log.d("NAV", "Going to flashcard settings");

                navController.navigate(R.id.action_nav_review_to_reviewSettingFragment);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * When clicking buttons, update current flashcard.
     */
    @Override
    public void onClick(View v) {
        // The six recall buttons map to ratings 5 down to 0. Each rating goes straight to
        // submitQuality, which moves to the next card only when the server accepts it.
        int quality;

        switch (v.getId()) {
            case R.id.flashcard_reveal_btn:
                // With preferred side 0 the question showed the entry text, so the back lists its
                // translations and phonetics. Otherwise the question showed the translations, so
                // the back shows the entry text. joinToString joins with ", " and no prefix or
                // postfix, and a limit of -1 means nothing is truncated.
                Log.d("FLASHCARD", "Reveal answer.");

                // Hiding the button means the answer is revealed only once, until an undo button
                // shows it again.
                getCachedView(ViewIds.flashcard_reveal_btn).setVisibility(View.GONE);

                // Set translation and phonetic text as per preferences.
                if (preferenceConfig.getPreferredSide() == 0) {
                    ((TextView) getCachedView(ViewIds.flashcard_translation_text)).setText(CollectionsKt.joinToString(currentCard.getEntry().getTranslations(), ", ", "", "", -1, "...", null));
                    ((TextView) getCachedView(ViewIds.flashcard_phonetic_text)).setText(
                            CollectionsKt.joinToString(currentCard.getEntry().getPhonetics(), ", ", "", "", -1, "...", PrimaryCharacterMapper.instance));
                } else {
                    ((TextView) getCachedView(ViewIds.flashcard_translation_text)).setText(currentCard.getEntry().getText());
                    ((TextView) getCachedView(ViewIds.flashcard_phonetic_text)).setText(
                            CollectionsKt.joinToString(currentCard.getEntry().getPhonetics(), ", ", "", "", -1, "...", SecondaryCharacterMapper.instance));
                }

                // Show answer container.
                getCachedView(ViewIds.flashcard_content_back).setVisibility(View.VISIBLE);

                // Show correct/incorrect buttons.
                getCachedView(ViewIds.flashcard_correct_incorrect_container).setVisibility(View.VISIBLE);
                break;
            case R.id.flashcard_correct_btn:
                // Only a tally and the visible follow-up panel change here. Nothing is sent to the
                // server until a rating button is pressed.
                correctCount += 1;
                Log.d("FLASHCARD", "Answered correct.");

                getCachedView(ViewIds.flashcard_correct_incorrect_container).setVisibility(View.GONE);
                getCachedView(ViewIds.flashcard_incorrect_container).setVisibility(View.GONE);
                getCachedView(ViewIds.flashcard_correct_container).setVisibility(View.VISIBLE);
                break;
            case R.id.flashcard_incorrect_btn:
                incorrectCount += 1;
                Log.d("FLASHCARD", "Answered incorrect.");

                getCachedView(ViewIds.flashcard_correct_incorrect_container).setVisibility(View.GONE);
                getCachedView(ViewIds.flashcard_correct_container).setVisibility(View.GONE);
                getCachedView(ViewIds.flashcard_incorrect_container).setVisibility(View.VISIBLE);
                break;
            case R.id.flashcard_remembered_perfectly_btn:
                quality = 5;
                submitQuality(quality);
                break;
            case R.id.flashcard_remembered_btn:
                quality = 4;
                submitQuality(quality);
                break;
            case R.id.flashcard_barely_remembered_btn:
                quality = 3;
                submitQuality(quality);
                break;
            case R.id.flashcard_almost_remembered_btn:
                quality = 2;
                submitQuality(quality);
                break;
            case R.id.flashcard_forgotten_btn:
                quality = 1;
                submitQuality(quality);
                break;
            case R.id.flashcard_dont_know_btn:
                quality = 0;

                submitQuality(quality);
                break;
            case R.id.flashcard_continue_progress_btn:
                // Starts another round on the same screen: the counters reset and a new deck is
                // fetched, while incorrectCards keeps its contents.
                cardIndex = 0;
                correctCount = 0;
                incorrectCount = 0;
                fetchDueFlashcards();
                break;
            // Show the reveal button again and hide the answer containers.
            case R.id.flashcard_undo_btn_1:
            case R.id.flashcard_undo_btn_2:
            case R.id.flashcard_undo_btn_3:

                // Returns the card to its unrevealed state. A tally already added by the correct
                // or incorrect button is not taken back.
                getCachedView(ViewIds.flashcard_reveal_btn).setVisibility(View.VISIBLE);
                getCachedView(ViewIds.flashcard_correct_incorrect_container).setVisibility(View.GONE);
                getCachedView(ViewIds.flashcard_correct_container).setVisibility(View.GONE);
                getCachedView(ViewIds.flashcard_incorrect_container).setVisibility(View.GONE);
                break;
            // Open the current card in the dictionary.
            case R.id.flashcard_go_to_dictionary_btn_1:
            case R.id.flashcard_go_to_dictionary_btn_2:
            case R.id.flashcard_go_to_dictionary_btn_3:
                this.goToDictionary();
                break;
        }
    }

    /**
     * Fetch due flashcards for the configured deck size.
     */
    private void fetchDueFlashcards() {
        Log.d("FLASHCARD", "Fetching due flashcards.");

        String endpoint;
        // The setting stores a position in the deck size list; the size sent is that entry.
        deckSize = Integer.parseInt(getResources().getStringArray(R.array.flashcard_deck_sizes)[preferenceConfig.getDeckSize()]);

        // parseInt throws NumberFormatException if the chosen array entry is not an integer. For a
        // deck size of 10 the path becomes flashcards?deck_size=10.
        endpoint = "flashcards?deck_size=" + deckSize;

        Context context = getContext();

        // If getContext() returns null, no request is made and the screen is left unchanged.
        if (context != null) {
            // The request runs asynchronously on OkHttp's threads, so both callbacks below run off
            // the UI thread.
            new ApiClient(context)
            .get(endpoint)
            .enqueue(new okhttp3.Callback() {
                @Override
                public void onResponse(okhttp3.Call call, Response response) throws IOException {
                    ResponseBody responseBody = response.body();
                    // The body is read once, before the status check, so error responses are
                    // logged as well.
                    final String parsedBody = responseBody.string();

                    Log.d("API", "Flashcard success response: " + parsedBody);

                    // Any status above 200 shows the failure text and leaves flashcards and
                    // overdueCount as they were.
                    if (response.code() > 200) {
                        Activity errorActivity = FlashcardFragment.this.getActivity();
                        if (errorActivity != null) errorActivity.runOnUiThread(() -> {
                            if (getView() == null) return;
                            TextView flashcardPlaceholderText = (TextView) getCachedView(ViewIds.flashcard_placeholder);
                            flashcardPlaceholderText.setText(FlashcardFragment.this.getString(R.string.failed_to_fetch_data));
                            Toast.makeText(FlashcardFragment.this.getContext(), FlashcardFragment.this.getString(R.string.failed_to_fetch_data), Toast.LENGTH_LONG).show();
                        });
                        return;
                    }

                    // JsonConfiguration.Stable with ignoreUnknownKeys.
                    FlashcardListResponse result;
                    try {
                        // Parse errors are wrapped in an IOException and passed to onFailure, so
                        // they show the same message as a network error.
                        result = new Json(new JsonConfiguration(true, true, false, false, true, false, false,
                                "    ", false, "type", UpdateMode.OVERWRITE), EmptyModule.INSTANCE).parse(FlashcardListResponse.Companion.serializer(), parsedBody);
                    } catch (RuntimeException e) {
                        onFailure(call, new IOException(e));
                        return;
                    }

                    // Both fields are written on the network thread and read later by runnables on
                    // the UI thread.
                    flashcards = result.getFlashcards();
                    overdueCount = result.getMeta().getTotal();

                    Activity activity = FlashcardFragment.this.getActivity();

                    if (activity != null) {
                        // This runnable is posted before showNextCard posts its own, so on the UI
                        // thread the counters and cardIndex reset before the first card is drawn.
                        activity.runOnUiThread(() -> {
                            if (getView() == null) return;
                            TextView overdueText = (TextView) getCachedView(ViewIds.flashcard_overdue_text);
                            if (overdueText != null) {
                                overdueText.setText(String.valueOf(overdueCount));
                            }

                            // Preferred side 1 sets explicit pixel sizes from the text_2xl and
                            // text_4xl dimensions on the question and back text.
                            if (preferenceConfig.getPreferredSide() == 1) {
                                ((TextView) getCachedView(ViewIds.flashcard_question_text)).setTextSize(TypedValue.COMPLEX_UNIT_PX, FlashcardFragment.this.getResources().getDimension(R.dimen.text_2xl));
                                ((TextView) getCachedView(ViewIds.flashcard_translation_text)).setTextSize(TypedValue.COMPLEX_UNIT_PX, FlashcardFragment.this.getResources().getDimension(R.dimen.text_4xl));
                            }

                            correctCount = 0;
                            incorrectCount = 0;
                            cardIndex = 0;
                        });
                    }

                    // A total of zero means nothing is due. The placeholder shows the great_job
                    // string, the overlay menu item is hidden, and no card is drawn.
                    if (overdueCount == 0) {
                        Activity doneActivity = FlashcardFragment.this.getActivity();

                        if (doneActivity != null) {
                            doneActivity.runOnUiThread(() -> {
                                if (getView() == null) return;
                                TextView flashcardPlaceholderText = (TextView) getCachedView(ViewIds.flashcard_placeholder);
                                flashcardPlaceholderText.setText(FlashcardFragment.this.getString(R.string.great_job));
                                if (menu != null) {
                                    MenuItem writingOverlayBtn = menu.findItem(R.id.toggle_flashcard_writing_overlay_btn);
                                    if (writingOverlayBtn != null) {
                                        writingOverlayBtn.setVisible(false);
                                    }
                                }
                            });
                        }
                    } else {
                        // Draws flashcards[0], after the reset posted above.
                        showNextCard();
                    }
                }

                @Override
                public void onFailure(okhttp3.Call call, IOException e) {
                    // Reached both for transport errors and for parse errors routed here from
                    // onResponse.
                    Log.e("API_ERROR", "Error " + e);

                    Activity activity = FlashcardFragment.this.getActivity();

                    if (activity != null) {
                        activity.runOnUiThread(() -> {
                            if (getView() == null) return;
                            TextView flashcardPlaceholderText = (TextView) getCachedView(ViewIds.flashcard_placeholder);
                            flashcardPlaceholderText.setText(FlashcardFragment.this.getString(R.string.failed_to_fetch_data));
                            Toast.makeText(FlashcardFragment.this.getContext(), FlashcardFragment.this.getString(R.string.failed_to_fetch_data), Toast.LENGTH_LONG).show();
                        });
                    }
                }
            });
        }
    }

    /**
     * Submit the quality rating for the current card.
     */
    private void submitQuality(int quality) {
        String payload;

        // Ratings 0, 1 and 2 add the card to incorrectCards; ratings of 3 and above do not.
        if (quality < 3) {
            incorrectCards = ArraysKt.plus(incorrectCards, this.currentCard);
        }


        System.out.println("Incorrect cards: " + incorrectCards.length);

        // The JSON is built by hand; quality is an int, so nothing needs escaping. For example, a
        // rating of 4 gives {"quality": 4}.
        payload = "{\"quality\": " + quality + "}";
        Log.d("FLASHCARD", "Updating card: " + payload);

        // The six rating buttons stay disabled until the update answers or fails, so a card can't
        // be rated twice while its request is in flight.
        getCachedView(ViewIds.flashcard_remembered_perfectly_btn).setEnabled(false);
        getCachedView(ViewIds.flashcard_remembered_btn).setEnabled(false);
        getCachedView(ViewIds.flashcard_barely_remembered_btn).setEnabled(false);
        getCachedView(ViewIds.flashcard_almost_remembered_btn).setEnabled(false);
        getCachedView(ViewIds.flashcard_forgotten_btn).setEnabled(false);
        getCachedView(ViewIds.flashcard_dont_know_btn).setEnabled(false);


        Context context = getContext();

        if (context != null) {
            ApiClient client = new ApiClient(context);

            // The path ends in the card's own id, not its entry id.
            client.update("flashcards/" + this.currentCard.getId(), payload).enqueue(new okhttp3.Callback() {
                @Override
                public void onResponse(okhttp3.Call call, Response response) throws IOException {
                    ResponseBody responseBody = response.body();
                    // String.valueOf turns a missing body into the text "null" for the log.
                    String parsedBody = String.valueOf(responseBody != null ? responseBody.string() : null);

                    Log.d("FLASHCARD", "Flashcard response.");
                    Log.d("FLASHCARD", parsedBody);


                    // The buttons are re-enabled whatever the status, before the status is
                    // checked.
                    final Activity activity = FlashcardFragment.this.getActivity();

                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (getView() == null) return;
                                getCachedView(ViewIds.flashcard_remembered_perfectly_btn).setEnabled(true);
                                getCachedView(ViewIds.flashcard_remembered_btn).setEnabled(true);
                                getCachedView(ViewIds.flashcard_barely_remembered_btn).setEnabled(true);
                                getCachedView(ViewIds.flashcard_almost_remembered_btn).setEnabled(true);
                                getCachedView(ViewIds.flashcard_forgotten_btn).setEnabled(true);
                                getCachedView(ViewIds.flashcard_dont_know_btn).setEnabled(true);
                            }
                        });
                    }

                    // Don't proceed to the next card if there was an error.
                    if (response.code() > 204) {
                        // Codes up to 204 count as success. A higher code leaves cardIndex as it
                        // is, so the same card stays on screen to be rated again.
                        Activity errorActivity = FlashcardFragment.this.getActivity();
                        if (errorActivity != null) errorActivity.runOnUiThread(() -> {
                            if (getView() == null) return;
                            Toast.makeText(FlashcardFragment.this.getContext(), "Failed to update flashcard.", Toast.LENGTH_LONG).show();
                        });
                    } else if (cardIndex < flashcards.length - 1) {
                        // With 10 cards, ratings at indexes 0 to 8 advance, and the rating at
                        // index 9 shows the all-done panel. cardIndex changes here on the network
                        // thread, before showNextCard posts the draw.
                        cardIndex += 1;
                        showNextCard();
                    // No flashcards in current deck left, check for additional flashcards outside of deck.
                    } else {
                        final Activity doneActivity = FlashcardFragment.this.getActivity();

                        if (doneActivity != null) {
                            doneActivity.runOnUiThread(() -> {
                                if (getView() == null) return;
                                getCachedView(ViewIds.flashcard_card_container).setVisibility(View.GONE);
                                getCachedView(ViewIds.flashcard_all_done_container).setVisibility(View.VISIBLE);

                                // overdueCount is the due total minus the cards drawn, so a
                                // positive value means the server reported more due cards than
                                // this deck held.
                                if (overdueCount > 0) {
                                    getCachedView(ViewIds.flashcard_continue_progress_btn).setVisibility(View.VISIBLE);
                                } else {
                                    getCachedView(ViewIds.flashcard_continue_progress_btn).setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                }

                @Override
                public void onFailure(okhttp3.Call call, IOException error) {
                    // Only the buttons and an error toast change here. cardIndex and the current
                    // card stay as they were, so the user can rate the same card again.
                    Log.e("API_ERROR", "Error " + error);

                    final Activity activity = FlashcardFragment.this.getActivity();

                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (getView() == null) return;
                                getCachedView(ViewIds.flashcard_remembered_perfectly_btn).setEnabled(true);
                                getCachedView(ViewIds.flashcard_remembered_btn).setEnabled(true);
                                getCachedView(ViewIds.flashcard_barely_remembered_btn).setEnabled(true);
                                getCachedView(ViewIds.flashcard_almost_remembered_btn).setEnabled(true);
                                getCachedView(ViewIds.flashcard_forgotten_btn).setEnabled(true);
                                getCachedView(ViewIds.flashcard_dont_know_btn).setEnabled(true);

                                Toast.makeText(FlashcardFragment.this.getContext(), "Network error. " + String.valueOf(error), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Navigate to the current card's dictionary entry.
     */
    private void goToDictionary() {
        Log.d(this.logTag, "Go to dictionary");

        // Throws when getView() returns null, before any navigation.
        View view = getView();
        if (view == null) {
            throw new NullPointerException();
        }
        NavController navController = Navigation.findNavController(view);

        Bundle bundle = new Bundle();
        // The dictionary screen receives the entry's id under the "id" key, not the card's id.
        bundle.putInt("id", currentCard.getEntry().getId());

        navController.navigate(R.id.action_nav_review_to_dictionaryDetailFragment, bundle);
    }

    /**
     * Show the next flash card.
     */
    private void showNextCard() {
        Activity activity = getActivity();

        if (activity != null) {
            activity.runOnUiThread(() -> {
                if (getView() == null) return;
                // Counted when a card is drawn, not when it is rated, so a failed rating leaves
                // the count unchanged.
                overdueCount -= 1;

                getCachedView(ViewIds.flashcard_all_done_container).setVisibility(View.GONE);

                TextView overdueCountText = (TextView) getCachedView(ViewIds.flashcard_overdue_text);
                overdueCountText.setText(String.valueOf(overdueCount));

                TextView correctCountText = (TextView) getCachedView(ViewIds.flashcard_correct_count_text);
                // The correct and incorrect tallies fill the correct_incorrect_count format
                // string.
                correctCountText.setText(getString(
                        R.string.correct_incorrect_count,
                        correctCount, incorrectCount
                ));

                // Read on the UI thread when the runnable runs, so the draw uses whatever
                // cardIndex holds at that moment.
                currentCard = flashcards[cardIndex];

                getCachedView(ViewIds.flashcard_correct_incorrect_container).setVisibility(View.GONE);
                getCachedView(ViewIds.flashcard_incorrect_container).setVisibility(View.GONE);
                getCachedView(ViewIds.flashcard_correct_container).setVisibility(View.GONE);

                getCachedView(ViewIds.flashcard_placeholder).setVisibility(View.GONE);
                getCachedView(ViewIds.flashcard_content_back).setVisibility(View.GONE);

                // Update progress text.
                TextView progressText = (TextView) getCachedView(ViewIds.flashcard_current_progress_text);
                // Uses the zero-based cardIndex, so the first card of a 10-card deck passes 0 and
                // 10.
                progressText.setText(getString(R.string.flashcard_current_progress, cardIndex, deckSize));

                getCachedView(ViewIds.flashcard_reveal_btn).setVisibility(View.VISIBLE);
                getCachedView(ViewIds.flashcard_card_container).setVisibility(View.VISIBLE);

                // Side 0 asks with the entry text and side 1 asks with its joined translations,
                // the reverse of what the reveal shows on the back.
                if (preferenceConfig.getPreferredSide() == 0) {
                    ((TextView) this.getCachedView(ViewIds.flashcard_question_text)).setText(this.currentCard.getEntry().getText());
                } else {
                    TextView textView = (TextView) this.getCachedView(ViewIds.flashcard_question_text);
                    textView.setText(CollectionsKt.joinToString(currentCard.getEntry().getTranslations(), ", ", "", "", -1, "...", null));
                }

                // Add audio.
                if (!"".equals(currentCard.getEntry().getAudioUrl()) && currentCard.getEntry().getAudioUrl() != null) {
                    getCachedView(ViewIds.flashcard_audio_btn).setVisibility(View.VISIBLE);
                    getCachedView(ViewIds.flashcard_audio_btn).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                /* Play audio. */
                                Log.d("AUDIO", "Attempting to play: " + currentCard.getEntry().getAudioUrl());

                                // Each click creates a new player. It is released either when
                                // setDataSource fails or when playback completes.
                                MediaPlayer mediaPlayer = new MediaPlayer();
                                AudioAttributes attributes = new AudioAttributes.Builder()
                                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                        .build();
                                mediaPlayer.setAudioAttributes(attributes);
                                try {
                                    mediaPlayer.setDataSource(currentCard.getEntry().getAudioUrl());
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    mediaPlayer.release();
                                    return;
                                }
                                // Prepared off the UI thread: it plays once ready and is released when done.
                                mediaPlayer.setOnPreparedListener(MediaPlayer::start);
                                mediaPlayer.setOnCompletionListener(MediaPlayer::release);
                                mediaPlayer.prepareAsync();
                            } catch (Throwable throwable) {
                                // Any other exception propagates unchanged.
                                throw rethrow(throwable);
                            }
                        }

                        @SuppressWarnings("unchecked")
                        private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                            throw (T) thrown;
                        }
                    });
                }
            });
        }
    }

    private void toggleWritingOverlay() {
        Log.d("FLASHCARD", "Toggling drawing overlay.");


        // The overlay's visibility is the toggle state. When it is visible it is hidden and the
        // brush icon is restored; otherwise it is shown with the cancel icon.
        if (getCachedView(ViewIds.flashcard_writing_overlay).getVisibility() == View.VISIBLE) {
            getCachedView(ViewIds.flashcard_writing_overlay).setVisibility(View.GONE);
            // INVISIBLE keeps the placeholder's space in the layout, unlike GONE.
            getCachedView(ViewIds.flashcard_writing_placeholder).setVisibility(View.INVISIBLE);

            // The views have already changed by this point, so a missing menu or item only skips
            // the icon update.
            if (menu == null) {
                return;
            }

            MenuItem writingOverlayButton = menu.findItem(R.id.toggle_flashcard_writing_overlay_btn);
            if (writingOverlayButton == null) {
                return;
            }

            writingOverlayButton.setIcon(R.drawable.ic_brush_white_24dp);
        } else {
            getCachedView(ViewIds.flashcard_writing_overlay).setVisibility(View.VISIBLE);
            getCachedView(ViewIds.flashcard_writing_placeholder).setVisibility(View.VISIBLE);

            if (menu == null) {
                return;
            }

            MenuItem writingOverlayButton = menu.findItem(R.id.toggle_flashcard_writing_overlay_btn);
            if (writingOverlayButton == null) {
                return;
            }

            writingOverlayButton.setIcon(R.drawable.ic_brush_cancel_white_24dp);
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    /**
     * Returns null, caching nothing, when getView() returns null. Ids are boxed as Integer keys. A
     * lookup that finds nothing stores null, and because null reads as a miss, the next call looks
     * the id up again.
     */
    public View getCachedView(int id) {
        View view;

        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        view = (View) this.viewCache.get(id);

        if (view == null) {
            View contextView = this.getView();
            if (contextView == null) {
                return null;
            } else {
                view = contextView.findViewById(id);
                this.viewCache.put(id, view);
            }
        }
        return view;
    }

    /**
     * Function to clear cached views.
     */
    public void clearViewCache() {
        HashMap vCache = this.viewCache;
        // Clearing keeps the map object for reuse, and getCachedView refills it from the next
        // view.
        if (vCache != null) {
            vCache.clear();
        }
    }
}
