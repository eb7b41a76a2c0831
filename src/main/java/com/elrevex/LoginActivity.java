/*
 * Decides on launch whether to reuse a stored session or show the credentials form, then sends
 * either auth/me or auth/login. Both answers go through one LoginCallback, which tells them apart
 * by the request path. A success stores the parsed LoginResponse, marks the app online and
 * replaces the task with the main shell. A network failure marks the app offline.
 */
package com.elreVex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.elreVex.utils.ApiClient;
import com.elreVex.utils.PreferenceConfig;

import org.json.JSONObject;

import java.io.IOException;

import kotlinx.serialization.json.Json;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Sign-in. Without the show_login_screen_key extra a stored token signs in again at once; with it, or
 * when that fails, the email and password form is used. An unreachable server leads to the offline shell
 * when a session is stored, else the form says so.
 */
public final class LoginActivity extends AppCompatActivity implements View.OnClickListener {
  private final String logTag = "LOGIN";
  private PreferenceConfig preferenceConfig;

  @Override
  protected void attachBaseContext(Context newBase) {
    // attachBaseContext runs before onCreate, so the config is built here and is ready when
    // onCreate reads the course and token before super.onCreate.
    preferenceConfig = new PreferenceConfig(newBase);
    super.attachBaseContext(preferenceConfig.wrapContext(newBase));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    String brand = preferenceConfig.getCourse();
    // The theme must be set before super.onCreate and setContentView so the layout inflates with
    // it. Any other course value keeps the activity's default theme.
    if ("DS".equals(brand)) {
      setTheme(R.style.DS_Theme);
    } else if ("DD".equals(brand)) {
      setTheme(R.style.DD_Theme);
    } else if ("DC".equals(brand)) {
      setTheme(R.style.DC_Theme);
    }
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_login);
    setTitle(R.string.sign_in);
    findViewById(R.id.btn_login).setOnClickListener(this);
    findViewById(R.id.btn_forgot_password).setOnClickListener(this);

    // Only an int extra equal to 1 forces the form; a missing extra, 0 or any other value allows
    // automatic sign-in. Without a stored token nothing is sent and the form simply shows.
    boolean showForm = getIntent().getIntExtra(getString(R.string.show_login_screen_key), 0) == 1;
    if (!showForm && preferenceConfig.getToken() != null) {
      if (preferenceConfig.isOnline()) {
        new ApiClient(this).get("auth/me").enqueue(new LoginCallback());
      } else {
        open(OfflineActivity.class);
      }
    }
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.btn_forgot_password) {
      startActivity(new Intent(this, ForgottenPasswordActivity.class));
      return;
    }
    // Only the email is trimmed; the password is sent exactly as typed.
    String email = ((EditText) findViewById(R.id.login_email)).getText().toString().trim();
    String password = ((EditText) findViewById(R.id.login_password)).getText().toString();
    if (email.isEmpty() || password.isEmpty()) {
      showError(getString(R.string.email_and_password_required));
      return;
    }
    // The button stays disabled until a callback answers, so one tap sends one request. The
    // failure paths enable it again.
    v.setEnabled(false);
    // JSONObject.quote escapes quotes and backslashes, so the typed values keep the body valid
    // JSON.
    String body = "{\"email\": " + JSONObject.quote(email) + ", \"password\": " + JSONObject.quote(password) + "}";
    new ApiClient(this).post("auth/login", body).enqueue(new LoginCallback());
  }

  private void showError(String message) {
    TextView error = findViewById(R.id.login_error);
    error.setText(message);
    error.setVisibility(View.VISIBLE);
  }

  /** Starts a shell as the new task root. */
  private void open(Class<?> activity) {
    Intent intent = new Intent(this, activity);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    startActivity(intent);
    finish();
  }

  /**
   * Stores a successful sign-in and opens the main shell; a refusal stays on the form. A stored token
   * that auth/me refuses is dropped and the form shows without an error.
   */
  private final class LoginCallback implements Callback {
    @Override
    public void onFailure(Call call, IOException e) {
      // Runs on an OkHttp worker thread, so UI changes go through runOnUiThread. A stored token
      // opens the offline shell even when the failed request came from the form.
      Log.e(logTag, "Error " + e);
      preferenceConfig.setOnline(false);
      runOnUiThread(() -> {
        if (preferenceConfig.getToken() != null) {
          open(OfflineActivity.class);
          return;
        }
        findViewById(R.id.btn_login).setEnabled(true);
        showError(getString(R.string.failed_to_connect_to_server));
      });
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
      // The body can be read only once, so it is read before the code is checked and then reused
      // for both the log and the parse.
      String body = response.body().string();
      if (response.code() != 200) {
        Log.d(logTag, body);
        // A path ending in auth/me means the stored token was being checked. Only a 401 there
        // drops the stored login; other codes, such as 500, keep it for the next launch.
        boolean storedToken = call.request().url().encodedPath().endsWith("auth/me");
        if (storedToken && response.code() == 401) {
          preferenceConfig.setLoginData(null);
        }
        runOnUiThread(() -> {
          findViewById(R.id.btn_login).setEnabled(true);
          if (!storedToken) {
            showError(getString(R.string.sign_in_failed));
          }
        });
        return;
      }
      // The non-strict parser accepts keys that LoginResponse does not declare. A parse error
      // propagates from here before anything is stored.
      preferenceConfig.setLoginData(Json.Default.getNonstrict().parse(LoginResponse.Companion.serializer(), body));
      preferenceConfig.setOnline(true);
      runOnUiThread(() -> open(MainActivity.class));
    }
  }
}
