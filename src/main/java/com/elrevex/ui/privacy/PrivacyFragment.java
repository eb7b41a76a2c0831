/*
 * Inflates the privacy layout into a page with no listeners or state of its own. onDestroyView
 * calls clearViewCache, which empties the id-to-view map only when it has been created.
 */
package com.elreVex.ui.privacy;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.elreVex.R;

import java.util.HashMap;

/**
 * Privacy fragment page.
 */
public final class PrivacyFragment extends Fragment {
    private HashMap viewCache;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching; the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_privacy, container, false);
    }

    public void clearViewCache() {
        if (viewCache != null) {
            viewCache.clear();
        }
    }
}
