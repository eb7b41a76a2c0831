/*
 * Lets the user sign in as another account by email: the entered address is posted as JSON to
 * `users/impersonate`, and on success the returned token is stored and `LoginActivity` is started.
 * The impersonate button is disabled while the request is in flight. OkHttp delivers the callback
 * on a background thread, so every screen update is posted with `runOnUiThread`, and it is skipped
 * if the fragment's view is already gone. A parse failure is passed to `onFailure`, so it gets the
 * same re-enable and toast handling as a network error.
 */
package com.elreVex.ui.impersonate

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.elreVex.LoginActivity
import com.elreVex.LoginResponse
import com.elreVex.R
import com.elreVex.ViewIds
import com.elreVex.utils.ApiClient
import com.elreVex.utils.PreferenceConfig
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

class ImpersonateFragment : Fragment(), View.OnClickListener {
    /**
     * Set in `onCreate`, which runs before any click, and used in the response callback to store
     * the token.
     */
    private lateinit var preferenceConfig: PreferenceConfig;

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_impersonate, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val actionBar = (activity as AppCompatActivity).supportActionBar
        actionBar?.title = getString(R.string.impersonate)
        requireView().findViewById<Button>(ViewIds.btn_impersonate_user)!!.setOnClickListener(this);
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onClick(view: View?) {
        when (view!!.id) {
            R.id.btn_impersonate_user -> {
                this.impersonateUser()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing context throws here rather than leaving `preferenceConfig` uninitialised for
        // later use.
        preferenceConfig = PreferenceConfig(context ?: throw NullPointerException())
    }

    private fun impersonateUser() {
        val emailInput = requireView().findViewById<AutoCompleteTextView>(ViewIds.impersonate_email_input);
        val email = emailInput!!.text.toString();

        val json = JSONObject().put("email", email).toString()

        // Only an exact empty string is rejected; an input of "  " passes and is sent.
        if (email == "") {
            Toast.makeText(context, "Email cannot be blank.", Toast.LENGTH_LONG).show()
            return
        }

        Log.d("IMPERSONATE", "Logging in as email: $email")

        val button = requireView().findViewById<Button>(ViewIds.btn_impersonate_user)
        // The button stays disabled until a response or failure handler re-enables it, which
        // blocks a second submission meanwhile.
        button!!.isEnabled = false

        ApiClient(context ?: return).post("users/impersonate", json).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                // A missing body becomes the literal text "null", which then appears in the
                // failure toast or fails parsing.
                val responseText =  response.body?.string().toString()

                Log.d("IMPERSONATE", "Impersonate user response.")
                Log.d("IMPERSONATE", responseText)

                // Any status above 200 is treated as a failure.
                if (response.code > 200) {
                    // A detached fragment skips the UI update.
                    val hostActivity = activity ?: return
                    hostActivity.runOnUiThread {
                        // The view may have been destroyed before this runnable runs, and
                        // `requireView` would then throw.
                        if (view == null) return@runOnUiThread
                        val button = requireView().findViewById<Button>(ViewIds.btn_impersonate_user)
                        button!!.isEnabled = true
                        Toast.makeText(context, "Failed to impersonate user: $responseText", Toast.LENGTH_LONG).show()
                    }

                    return
                }

                // Unknown keys are ignored, so extra response fields do not break parsing.
                // Malformed JSON is reported as a failure.
                val parser = Json(JsonConfiguration.Stable.copy(ignoreUnknownKeys = true))
                val loginResponse: LoginResponse = try {
                    parser.parse(LoginResponse.serializer(), responseText)
                } catch (e: Exception) {
                    // Wrapping the error in `IOException` lets it reuse `onFailure`; `return`
                    // exits `onResponse` with that call's `Unit` result.
                    return onFailure(call, IOException(e))
                }

                // A null token leaves the stored token unchanged, but `LoginActivity` is still
                // started below.
                loginResponse.token?.let { preferenceConfig.setToken(it) }

                activity?.runOnUiThread {
                    if (view == null) return@runOnUiThread
                    val button = requireView().findViewById<Button>(ViewIds.btn_impersonate_user);
                    button!!.isEnabled = true

                    Toast.makeText(context, "Now logged in as $email.", Toast.LENGTH_LONG).show()
                }

                // The token is written before `LoginActivity` starts. This runs right after
                // posting the UI update, without waiting for it. A detached fragment starts nothing.
                val intent = Intent(context ?: return, LoginActivity::class.java)

                activity?.startActivity(intent)
            }

            override fun onFailure(call: Call, e: IOException) {
                // Handles network errors and the parse failures forwarded from `onResponse`.
                Log.e("API_ERROR", "Error $e")

                activity?.runOnUiThread {
                    if (view == null) return@runOnUiThread
                    val button = requireView().findViewById<Button>(ViewIds.btn_impersonate_user);
                    button!!.isEnabled = true

                    Toast.makeText(context, "Network error. $e", Toast.LENGTH_LONG).show()
                }
            }
        })
    }
}
