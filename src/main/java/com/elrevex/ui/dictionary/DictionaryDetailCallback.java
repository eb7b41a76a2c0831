/*
 * Handles the OkHttp reply to one dictionary item request. The body is read on the network thread.
 * A status above 200 or a body that fails to parse counts as failure; otherwise the body becomes a
 * DictionaryItem. View work is posted to the activity's UI thread and skipped if the fragment has
 * no activity or view. Success fills the text, phonetic and translation fields, sets up an audio
 * button and lists videos. Every failure shows the same placeholder text and toast.
 */
package com.elreVex.ui.dictionary;

import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elreVex.ApiProvider;
import com.elreVex.DictionaryItem;
import com.elreVex.R;
import com.elreVex.VideoInfo;
import com.elreVex.ViewIds;
import com.elreVex.ui.NonScrollListView;
import com.elreVex.ui.flashcard.PrimaryCharacterMapper;

import kotlin.collections.CollectionsKt;

import kotlinx.serialization.UpdateMode;
import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonConfiguration;
import kotlinx.serialization.modules.EmptyModule;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public final class DictionaryDetailCallback implements Callback {

    /**
     * Context used for the toasts shown on failure.
     */
    final Context context;
    /**
     * Fragment whose cached views are filled in and whose activity runs the UI updates.
     */
    final DictionaryDetailFragment fragment;

    DictionaryDetailCallback(Context context, DictionaryDetailFragment fragment, String url) {
        this.context = context;
        this.fragment = fragment;
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        ResponseBody body = response.body();
        if (body == null) {
            // A response with no body ends the callback with this exception, and no UI update
            // happens.
            throw new NullPointerException();
        }
        // string() reads the whole body into memory and can be called only once, so the text is
        // kept for both the log line and the parse.
        final String responseText = body.string();
        Log.d(DictionaryDetailFragment.getLogTag(fragment), "Dictionary detail success response: " + responseText);
        // Example: a 404 ends here, setting the placeholder to the failure text and showing a long
        // toast; a 200 goes on to parsing.
        if (response.code() > 200) {
            // A detached fragment skips the UI update.
            Activity activity = fragment.getActivity();
            if (activity == null) {
                return;
            }

            activity.runOnUiThread(new Runnable() {
                public final void run() {
                    // The view may be gone by the time the runnable runs, and findCachedViewById
                    // would then return null.
                    if (fragment.getView() == null) return;
                    TextView placeholderText = (TextView) fragment.findCachedViewById(ViewIds.dictionary_detail_placeholder);
                    placeholderText.setText(fragment.getString(R.string.failed_to_fetch_data));
                    Toast.makeText(context, fragment.getString(R.string.failed_to_fetch_data), Toast.LENGTH_LONG).show();
                }
            });
            return;
        }
        // Parses with the ApiProvider serializer and keeps only the data payload.
        // JsonConfiguration.Stable with ignoreUnknownKeys.
        final DictionaryItem item;
        try {
            item = new Json(new JsonConfiguration(true, true, false, false,
                    true, false, false, "    ", false, "type", UpdateMode.OVERWRITE), EmptyModule.INSTANCE)
                    .parse(ApiProvider.Companion.serializer(), responseText).getData();
        } catch (RuntimeException e) {
            // Parse errors are wrapped and sent through onFailure, so the user sees the same
            // failure UI as for a network error.
            onFailure(call, new IOException(e));
            return;
        }
        Activity activity = fragment.getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public final void run() {
                    if (fragment.getView() == null) return;
                    TextView placeholderText = (TextView) fragment.findCachedViewById(ViewIds.dictionary_detail_placeholder);
                    // The placeholder is hidden once data arrives.
                    placeholderText.setVisibility(View.GONE);
                    TextView itemText = (TextView) fragment.findCachedViewById(ViewIds.dictionary_item_text);
                    itemText.setText(item.getText());
                    TextView phoneticText = (TextView) fragment.findCachedViewById(ViewIds.dictionary_item_phonetic_text);
                    // Phonetics are joined with ", " through PrimaryCharacterMapper; a limit of -1
                    // turns off truncation, so "..." never appears.
                    phoneticText.setText(CollectionsKt.joinToString(item.getPhonetics(), ", ", "", "", -1, "...", PrimaryCharacterMapper.instance));
                    TextView translationText = (TextView) fragment.findCachedViewById(ViewIds.dictionary_item_translation_text);
                    // Translations are joined the same way but without a transform, so each one
                    // gives its own string form.
                    translationText.setText(CollectionsKt.joinToString(item.getTranslations(), ", ", "", "", -1, "...", null));
                    // The button appears only for a non-empty URL; when there is none it keeps the
                    // visibility set in the layout.
                    if (!"".equals(item.getAudioUrl()) && item.getAudioUrl() != null) {
                        View btn = fragment.findCachedViewById(ViewIds.dictionary_item_audio_btn);
                        btn.setVisibility(View.VISIBLE);
                        fragment.findCachedViewById(ViewIds.dictionary_item_audio_btn).setOnClickListener((new View.OnClickListener() {
                            public final void onClick(View it) {
                                try {
                                    Log.d(DictionaryDetailFragment.getLogTag(fragment), "Attempting to play: " + item.getAudioUrl());
                                    // Each tap creates a new player, so quick taps can play
                                    // overlapping copies of the clip.
                                    MediaPlayer player = new MediaPlayer();
                                    player.setAudioAttributes((new AudioAttributes.Builder()).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
                                    try {
                                        player.setDataSource(item.getAudioUrl());
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        // A data source that cannot be set releases the player at
                                        // once so that it does not linger unused.
                                        player.release();
                                        return;
                                    }

                                    // Prepared off the UI thread: it plays once ready and is released when done.
                                    player.setOnPreparedListener(MediaPlayer::start);
                                    player.setOnCompletionListener(MediaPlayer::release);
                                    // prepareAsync returns at once while the stream loads; start
                                    // runs in the prepared listener, and the completion listener
                                    // frees the player.
                                    player.prepareAsync();
                                } catch (Throwable t) {
                                    // onClick cannot declare checked exceptions, so anything
                                    // thrown is rethrown unchanged through the unchecked cast in
                                    // sneakyThrow.
                                    throw sneakyThrow(t);
                                }
                            }

                            // Rethrows any other exception unchanged
                            @SuppressWarnings("unchecked")
                            private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                                // Because the cast to T is erased, the original throwable is
                                // thrown with its own type and is never wrapped.
                                throw (T) thrown;
                            }
                        }));
                    }

                    VideoListAdapter galleryAdapter;
                    Collection videos = item.getVideos();
                    if (videos == null) {
                        // A null video list ends the UI update here, so the content layout below
                        // stays hidden.
                        throw new NullPointerException();
                    }

                    // An empty list leaves the video list at its layout visibility; the list is
                    // shown only when there are videos.
                    if (!videos.isEmpty()) {
                        Context context = fragment.getContext();
                        if (context == null) {
                            throw new NullPointerException();
                        }

                        ArrayList<VideoInfo> videoList = item.getVideos();
                        galleryAdapter = new VideoListAdapter(context, videoList);
                        // NonScrollListView expands to all its rows, so the videos scroll along
                        // with the rest of the detail content.
                        NonScrollListView listview = (NonScrollListView)fragment.findCachedViewById(ViewIds.dictionary_detail_video_list);
                        listview.setAdapter(galleryAdapter);
                        listview.setVisibility(View.VISIBLE);
                    }

                    LinearLayout content = (LinearLayout)fragment.findCachedViewById(ViewIds.dictionary_item_content);
                    // The content block is revealed only after every field above has been set.
                    content.setVisibility(View.VISIBLE);
                }
            });
        }

    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.e(DictionaryDetailFragment.getLogTag(fragment), "Error " + e);
        Activity activity = fragment.getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                public final void run() {
                    // Skipped when the fragment's view was destroyed before the runnable ran.
                    if (fragment.getView() == null) return;
                    TextView placeholderText = (TextView) fragment.findCachedViewById(ViewIds.dictionary_detail_placeholder);
                    placeholderText.setText(fragment.getString(R.string.failed_to_fetch_data));
                    Toast.makeText(context, fragment.getString(R.string.failed_to_fetch_data), Toast.LENGTH_LONG).show();
                }
            });
        }

    }
}
