/*
 * Shows the flashcard settings page, where two spinners pick a deck size and which card side is
 * shown first, and saves those picks through PreferenceConfig. onCreate builds the
 * PreferenceConfig, so it must run before onViewCreated reads the stored values into the spinners.
 * findCachedViewById looks each view up once and keeps it in a map until onDestroyView clears it.
 * Tapping save reads the spinner positions back, stores them, shows a toast and asks the activity
 * to go back.
 */
package com.elreVex.ui.flashcard;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.elreVex.R;
import com.elreVex.ViewIds;
import com.elreVex.utils.PreferenceConfig;

import java.util.HashMap;

/**
 * Covers the flashcard settings page.
 */
public final class FlashcardSettingFragment extends Fragment implements View.OnClickListener {
    /**
     * Maps view ids to looked-up views; created lazily on the first lookup and emptied when the
     * view is destroyed.
     */
    private HashMap viewCache;
    private PreferenceConfig preferenceConfig;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops views of the destroyed layout so a later onCreateView is not served stale
        // references.
        clearViewCache();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_flashcard_setting, parent, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Stored values are spinner positions, not the size or side themselves; a stored 2 selects
        // the third entry.
        final int deckSize = preferenceConfig.getDeckSize();
        final int front = preferenceConfig.getPreferredSide();
        ((Spinner) findCachedViewById(ViewIds.flashcard_deck_size_input)).setSelection(deckSize);
        ((Spinner) findCachedViewById(ViewIds.flashcard_preferred_side_input)).setSelection(front);

        ((Button) findCachedViewById(ViewIds.flashcard_preference_save_btn)).setOnClickListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Context context = getContext();
        // Every read and save goes through this object, so without a context the fragment fails
        // here instead of later.
        preferenceConfig = context != null ? new PreferenceConfig(context) : null;
        if (preferenceConfig == null) {
            throw new NullPointerException();
        }
    }

    /**
     * Looks up a view of this fragment by id, caching the result.
     */
    public View findCachedViewById(int id) {
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }
        // A cached null reads the same as a miss, so ids that were not found are looked up again
        // next time.
        View view = (View) viewCache.get(id);
        if (view == null) {
            View root = getView();
            // Before onCreateView returns or after the view is destroyed there is no root, so null
            // is returned and nothing is cached.
            if (root == null) {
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

        if (v.getId() == R.id.flashcard_preference_save_btn) {
            // Positions are read in the same index form onViewCreated restored them from, so
            // saving and reopening shows the same choice.
            final int deckSize = ((Spinner) findCachedViewById(ViewIds.flashcard_deck_size_input)).getSelectedItemPosition();
            final int front = ((Spinner) findCachedViewById(ViewIds.flashcard_preferred_side_input)).getSelectedItemPosition();
            Log.d(
                    "FLASHCARD",
                    "Updating preferences. Deck size: " + deckSize + ", front: " + front);

            preferenceConfig.setDeckSize(deckSize);
            preferenceConfig.setPreferredSide(front);

            Toast.makeText(getContext(), "Preferences saved.", Toast.LENGTH_LONG).show();
            // Leaves the settings page after saving, the same as pressing back.
            getActivity().onBackPressed();
        }
    }

    public void clearViewCache() {
        if (viewCache != null) {
            viewCache.clear();
        }
    }
}
