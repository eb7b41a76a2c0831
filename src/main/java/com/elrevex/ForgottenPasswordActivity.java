/*
 * Lets a user request a password reset email. onCreate themes the screen from the stored course
 * code, inflates the layout and sends reset-button clicks through onClick to resetPassword.
 * resetPassword checks the email field and posts it as JSON to "auth/forgot". The button stays
 * disabled until the asynchronous callback re-enables it on the UI thread, and the callback toasts
 * the outcome. Back and the toolbar up item both start LoginActivity in a cleared task with the
 * show-login extra set to 1. Views are memoized in one lazily created map that every handler
 * shares.
 */
package com.elreVex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.elreVex.utils.ApiClient;
import com.elreVex.utils.PreferenceConfig;

import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class ForgottenPasswordActivity extends AppCompatActivity
    implements View.OnClickListener {
  private final String logTag = "FORGOTTEN_PASSWORD";
  private PreferenceConfig preferenceConfig;
  private HashMap viewCache;

  @Override
  protected void attachBaseContext(Context newBase) {
    // Created here rather than in onCreate because onCreate reads getCourse before super.onCreate.
    // The base context is wrapped by preferenceConfig before the activity attaches to it.
    preferenceConfig = new PreferenceConfig(newBase);
    super.attachBaseContext(preferenceConfig.wrapContext(newBase));
  }

  /**
   * Looks each view up once and memoizes it in viewCache under the boxed id. A null lookup is
   * stored too, but a stored null reads as a miss, so that id is searched again on the next call.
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

  private void resetPassword() {
    EditText emailField = (EditText) findCachedViewById(ViewIds.forgot_email);
    String userEmail = emailField.getText().toString();

    // Only an exactly empty string is rejected, so whitespace-only input is still sent.
    if (userEmail.equals("")) {
      Toast.makeText(getApplicationContext(), getString(R.string.email_must_not_be_blank), Toast.LENGTH_LONG)
          .show();
      return;
    }

    String payload = "{\"email\": " + JSONObject.quote(userEmail) + "}";
    Button resetPasswordButton = (Button) findCachedViewById(ViewIds.btn_reset_password);
    // Disabled so repeated taps cannot send duplicate requests while one is in flight. Both
    // callbacks turn it back on.
    resetPasswordButton.setEnabled(false);
    new ApiClient(getApplicationContext())
        .post("auth/forgot", payload)
        .enqueue(
            new Callback() {
              @Override
              public void onFailure(Call call, IOException e) {
                Log.e(logTag, "Error " + e);
                // OkHttp callbacks run off the main thread, so every view change here goes through
                // runOnUiThread.
                runOnUiThread(() -> ((Button) findCachedViewById(ViewIds.btn_reset_password)).setEnabled(true));
              }

              @Override
              public void onResponse(Call call, Response response) throws IOException {
                ResponseBody responseBody = response.body();
                // Reading the body consumes it, and it is read here only for the log. A missing
                // body logs the text "null".
                Log.d(logTag, String.valueOf(responseBody != null ? responseBody.string() : null));
                // Re-enabled before the status check so the button works again whether the request
                // succeeded or failed.
                runOnUiThread(() -> ((Button) findCachedViewById(ViewIds.btn_reset_password)).setEnabled(true));

                // Any code() value above 200 counts as failure, and the email field keeps its text.
                if (response.code() > 200) {
                  runOnUiThread(
                      () -> {
                        Toast.makeText(
                            getApplicationContext(),
                            getString(R.string.failed_to_send_password_reset_email),
                            Toast.LENGTH_LONG)
                            .show();
                      });
                  return;
                }

                runOnUiThread(
                    () -> {
                      Toast.makeText(
                          getApplicationContext(), getString(R.string.password_reset_email_sent),
                          Toast.LENGTH_LONG)
                          .show();

                      ((EditText) findCachedViewById(ViewIds.forgot_email)).setText("");
                    });
              }
            });
  }

  /**
   * NEW_TASK together with CLEAR_TASK replaces the task's activities with LoginActivity, and
   * finish() also ends this screen.
   */
  @Override
  public void onBackPressed() {
    Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
    intent.putExtra(getString(R.string.show_login_screen_key), 1);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    startActivity(intent);
    finish();
  }

  @Override
  public void onClick(View v) {
    // Only the reset button is routed. Any other id falls through and nothing happens.
    switch (Objects.requireNonNull(v).getId()) {
      case R.id.btn_reset_password:
        resetPassword();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Log.d(logTag, "ForgottenPasswordActivity booting.");

    // The theme must be set before super.onCreate to apply to the inflated views. A null or
    // unrecognised course keeps the default theme.
    String brand = preferenceConfig.getCourse();
    if (brand != null) {
      switch (brand) {
        case "DS":
          setTheme(R.style.DS_Theme);
          break;
        case "DD":
          setTheme(R.style.DD_Theme);
          break;
        case "DC":
          setTheme(R.style.DC_Theme);
          break;
      }
    }

    // Title and up arrow are set only when the theme provides a support action bar.
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_forgotten_password);
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setTitle(getString(R.string.request_password_reset));
    }
    ActionBar actionBar2 = getSupportActionBar();
    if (actionBar2 != null) {
      actionBar2.setDisplayHomeAsUpEnabled(true);
    }

    ((Button) findCachedViewById(ViewIds.btn_reset_password)).setOnClickListener(this);
  }

  /**
   * The up arrow repeats the back navigation, but it relies on the intent flags alone and does not
   * call finish().
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
        intent.putExtra(getString(R.string.show_login_screen_key), 1);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }
}
