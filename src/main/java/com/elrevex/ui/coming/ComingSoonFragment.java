/*
 * Fragment that only inflates the coming-soon layout and empties its view cache map when its view
 * is destroyed.
 */
package com.elreVex.ui.coming;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.elreVex.R;

import java.util.HashMap;

public final class ComingSoonFragment extends Fragment {

    /**
     * Lookup cache for views, cleared whenever onDestroyView() runs.
     */
    private HashMap viewCache;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_coming_soon, container, false);
    }

    /**
     * Does nothing while the map has not been created.
     */
    public void clearViewCache() {
        HashMap cache = this.viewCache;
        if (cache != null) {
            cache.clear();
        }
    }
}
