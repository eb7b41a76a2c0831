/*
 * First-launch chooser where the user picks one of three course brands. Each image button maps to
 * a brand code ("DC", "DS" or "DD") and to an endpoint string resource. saveEndpoint stores both
 * through PreferenceConfig.setEndpoint and then opens LoginActivity in a cleared task. onCreate
 * logs every stored preference, and when a course is already saved it starts LoginActivity and
 * finishes. It also shows a toast when PermissionHelper reports that storage permission is
 * missing.
 */
package com.elreVex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.elreVex.utils.PermissionHelper;
import com.elreVex.utils.PreferenceConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public final class LangSelectActivity extends AppCompatActivity implements View.OnClickListener {
    private PreferenceConfig preferenceConfig;
    private HashMap viewCache;

    /**
     * Persists the brand and endpoint together before navigating. NEW_TASK with CLEAR_TASK starts
     * login in a fresh task, so the chooser is not left on the back stack.
     */
    private final void saveEndpoint(String brand, String endpoint) {
        Log.d("API", "Setting endpoint to: " + endpoint);
        preferenceConfig.setEndpoint(brand, endpoint);
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * Memoizes views in viewCache under the boxed id. A null result is stored, but a stored null
     * reads as a miss, so that id is looked up again on later calls.
     */
    public View findCachedViewById(int viewId) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View childView = (View) this.viewCache.get(viewId);
        if (childView == null) {
            childView = this.findViewById(viewId);
            this.viewCache.put(viewId, childView);
        }
        return childView;
    }

    @Override
    public void onClick(View v) {
        // These empty defaults never reach saveEndpoint, because any id not listed returns in the
        // default branch.
        String brand = "";
        String endpoint = "";

        // Each case pairs a brand code with its own endpoint resource. For example, btn_duoduo
        // saves "DD" with dd_api.
        switch (Objects.requireNonNull(v).getId()) {
            case R.id.btn_domino_chinese:
                String dcEndpoint = getString(R.string.dc_api);
                endpoint = dcEndpoint;
                brand = "DC";
                break;
            case R.id.btn_domino_swedish:
                String dsEndpoint = getString(R.string.ds_api);
                endpoint = dsEndpoint;
                brand = "DS";
                break;
            case R.id.btn_duoduo:
                String ddEndpoint = getString(R.string.dd_api);
                endpoint = ddEndpoint;
                brand = "DD";
                break;
            default:
                return;
        }

        saveEndpoint(brand, endpoint);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("INIT", "LangSelectActivity booting.");
        Context context = getApplicationContext();
        // The field is assigned here, after the activity has attached, unlike the other activities
        // that create it in attachBaseContext.
        PreferenceConfig preferenceConfig = new PreferenceConfig(context);
        this.preferenceConfig = preferenceConfig;
        // Opens the private preferences file named by domino_prefs_key and logs each key with its
        // value.
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(getString(R.string.domino_prefs_key), MODE_PRIVATE);
        Map<String, ?> prefs = sharedPreferences.getAll();
        for (Map.Entry<String, ?> entry : prefs.entrySet()) {
            Log.d("PREFS", "Key: " + entry.getKey() + ", Val: " + entry.getValue());
        }

        // check if we have a previously saved endpoint. If so, go straight through to LoginActivity
        if (preferenceConfig.getCourse() != null) {
            Intent intent = new Intent(context, LoginActivity.class);
            startActivity(intent);
            finish();
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.domino_education));
        }
        ActionBar actionBar2 = getSupportActionBar();
        if (actionBar2 != null) {
            actionBar2.setDisplayHomeAsUpEnabled(false);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lang_select);
        // A failed permission check only shows a toast; the three buttons are still wired below.
        if (!PermissionHelper.Companion.checkStoragePermission(this)) {
            Toast.makeText(this, getString(R.string.read_write_storage_permission_failed), Toast.LENGTH_SHORT).show();
        }
        ((ImageButton) this.findCachedViewById(ViewIds.btn_domino_chinese)).setOnClickListener(this);
        ((ImageButton) this.findCachedViewById(ViewIds.btn_domino_swedish)).setOnClickListener(this);
        ((ImageButton) this.findCachedViewById(ViewIds.btn_duoduo)).setOnClickListener(this);
    }
}
