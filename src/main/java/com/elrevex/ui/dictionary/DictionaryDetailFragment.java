/*
 * Screen that shows one dictionary entry. Once the view exists, it checks the stored subscription
 * for the VIEW_DICTIONARY permission and sends users without it to the upgrade screen. Otherwise
 * it reads the item id from its arguments and starts an async GET whose DictionaryDetailCallback
 * fills the views. Those views are found through a per-fragment cache that is cleared with the
 * view hierarchy.
 */
package com.elreVex.ui.dictionary;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.elreVex.R;
import com.elreVex.utils.ApiClient;
import com.elreVex.utils.PreferenceConfig;

import java.util.HashMap;
import java.util.List;

public final class DictionaryDetailFragment extends Fragment {

    private final String TAG = "DICTIONARY";
    private Integer itemId;
    private HashMap viewCache;
    private PreferenceConfig preferenceConfig;

    /**
     * Example: id 42 requests the relative path "dictionary/42". Nothing is sent if the fragment
     * is not attached to a context.
     */
    private final void loadDictionary(int id) {
        String url = "dictionary/" + id;
        Context context = getContext();
        if (context != null) {
            new ApiClient(context).get(url).enqueue(new DictionaryDetailCallback(context, this, url));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the cache stops views from the destroyed hierarchy from being returned once a
        // new view is created.
        clearViewCache();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getContext();
        if (context != null) {
            // PreferenceConfig must exist before onViewCreated reads the subscription from it.
            preferenceConfig = new PreferenceConfig(context);
        } else {
            throw new NullPointerException();
        }
        return inflater.inflate(R.layout.fragment_dictionary_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        List permissions = preferenceConfig.getSubscription() == null ? null : preferenceConfig.getSubscription().getPermissions();
        // Without a subscription or its VIEW_DICTIONARY the user is sent to the upgrade screen and nothing is loaded.
        if (permissions == null || !permissions.contains("VIEW_DICTIONARY")) {
            Toast.makeText(getContext(), getString(R.string.please_upgrade_subscription), Toast.LENGTH_LONG).show();
            NavController nc = Navigation.findNavController(view);
            nc.navigate(R.id.action_dictionaryDetailFragment_to_upgradeSubscriptionFragment);
            return;
        }
        Log.d(TAG, "DictionaryDetailActivity booting.");
        Bundle b = getArguments();
        // Bundle.getInt gives 0 when "id" is absent, so itemId is null only when there are no
        // arguments; arguments without an id request "dictionary/0".
        itemId = b != null ? b.getInt("id") : null;
        Integer id = itemId;
        if (id != null) {
            loadDictionary(id);
        } else {
            Toast.makeText(getContext(), getString(R.string.missing_item_id), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Looks up a view by id, storing each result keyed by id. It returns null when the fragment
     * has no view, which callbacks must check after the view is destroyed.
     */
    public View findCachedViewById(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View)this.viewCache.get(id);
        if (view == null) {
            View rootView = getView();
            if (rootView == null) {
                return null;
            }
            else {
                // A missing id stores null, so later calls for that id repeat the lookup.
                view = rootView.findViewById(id);
                this.viewCache.put(id, view);
                return view;
            }
        }
        else {
            return view;
        }
    }

    public void clearViewCache() {
        HashMap cache = this.viewCache;
        if (cache != null) {
            cache.clear();
        }
    }

    /**
     * Static access to the private TAG, so DictionaryDetailCallback logs under the same tag.
     */
    public static final String getLogTag(DictionaryDetailFragment fragment) {
        return fragment.TAG;
    }
}
