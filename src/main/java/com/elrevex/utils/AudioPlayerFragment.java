/*
 * Shows one image button and logs the audio source string each time that button is tapped.
 * onViewCreated wires the button to this fragment through findCachedViewById, which caches views
 * per id until onDestroyView clears the map.
 */
package com.elreVex.utils;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import com.elreVex.R;
import com.elreVex.ViewIds;

import java.util.HashMap;

/**
 * A fragment to handle dc audio files.
 */
public final class AudioPlayerFragment extends Fragment implements View.OnClickListener{
    private HashMap viewCache;

    /**
     * Logged on each tap; this class gives it no value, so it stays null unless set elsewhere.
     */
    private String audioSource;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_audio_player, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((ImageButton) findCachedViewById(ViewIds.audio_player_btn)).setOnClickListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("AUDIO", "Audio player init.");
    }

    /**
     * Looks up a view of this fragment by id, caching the result.
     */
    public View findCachedViewById(int id) {
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }
        // On a miss the root is searched and the result stored, even a null, which just causes
        // another search next time.
        View view = (View) viewCache.get(id);
        if (view == null) {
            View root = getView();
            if (root == null) {
                // No root exists before onCreateView or after destroy, so null is returned without
                // caching.
                return null;
            }
            view = root.findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            throw new NullPointerException();
        }

        // Only the player button reacts; clicks from other views are ignored.
        if (v.getId() == R.id.audio_player_btn) {
            Log.d("AUDIO", "Attempting to play audio from src: " + audioSource);
        }
    }

    public void clearViewCache() {
        if (viewCache != null) {
            viewCache.clear();
        }
    }
}
