/*
 * Lets the user set a preferred language and video quality and, when
 * preferenceConfig.canEditName() is true, change their name and password. onCreate builds
 * preferenceConfig, which onViewCreated then uses to preset both spinners and to show or hide the
 * name and password forms together. Every button registers the fragment itself as listener, and
 * onClick dispatches by view id. Language and video quality are stored locally from the spinner
 * positions; name and password are sent with ApiClient.update, whose OkHttp callbacks post toasts
 * back to the main thread, and a successful name change is also written into the cached user.
 */
package com.elreVex.ui.preferences

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.elreVex.R
import com.elreVex.ViewIds
import com.elreVex.utils.ApiClient
import com.elreVex.utils.PreferenceConfig
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

class PreferencesFragment : Fragment(), View.OnClickListener {
    /**
     * Set in onCreate, before onCreateView and onViewCreated run, and used by every method below.
     */
    private lateinit var preferenceConfig: PreferenceConfig

    override
    fun onDestroyView() {
        super.onDestroyView()
    }

    override
    fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_preferences, container, false)
    }

    override
    fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val actionBar = (activity as AppCompatActivity).supportActionBar
        actionBar?.setTitle(getString(R.string.edit_profile))

        val homeBar = (activity as AppCompatActivity).supportActionBar
        homeBar?.setDisplayHomeAsUpEnabled(true)

        val preferredLanguageSpinner = requireView().findViewById<Spinner>(ViewIds.profile_edit_preferred_language_spinner)
        // Spinner selection is positional, so the stored index must line up with the order of
        // entries in the spinner's list.
        preferredLanguageSpinner!!.setSelection(preferenceConfig.preferredLanguageIndex())

        val preferredVideoQualitySpinner = requireView().findViewById<Spinner>(ViewIds.profile_edit_preferred_video_quality_spinner)
        preferredVideoQualitySpinner!!.setSelection(preferenceConfig.videoQuality)

        val preferredLanguageBtn = requireView().findViewById<Button>(ViewIds.edit_profile_update_language_btn)
        preferredLanguageBtn!!.setOnClickListener(this)

        val preferredVideoQualityBtn = requireView().findViewById<Button>(ViewIds.edit_profile_update_video_quality_btn)
        preferredVideoQualityBtn!!.setOnClickListener(this)

        val updateNameForm = requireView().findViewById<LinearLayout>(ViewIds.preferences_update_name_form)
        val visibility: Int

        // When names can't be edited, the name and password buttons never get a listener and both
        // forms are hidden; the language and video quality controls stay active either way.
        if (preferenceConfig.canEditName()) {
            visibility = View.VISIBLE
            // Fields are prefilled from the cached user; if no user is cached, null is passed and
            // the field shows empty text.
            requireView().findViewById<EditText>(ViewIds.profile_edit_first_name_input)!!.setText(preferenceConfig.user?.firstName)
            requireView().findViewById<EditText>(ViewIds.profile_edit_last_name_input)!!.setText(preferenceConfig.user?.lastName)

            val updateProfileBtn = requireView().findViewById<Button>(ViewIds.edit_profile_update_name_btn)
            updateProfileBtn!!.setOnClickListener(this)

            val updatePasswordBtn = requireView().findViewById<Button>(ViewIds.edit_profile_update_password_btn)
            updatePasswordBtn!!.setOnClickListener(this)
        } else {
            visibility = View.GONE
        }

        updateNameForm!!.visibility = visibility

        val updatePasswordForm = requireView().findViewById<LinearLayout>(ViewIds.preferences_update_password_form)
        updatePasswordForm!!.visibility = visibility
    }

    override
    fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        when (id) {
            // The action bar's up arrow, enabled in onViewCreated, acts as the back action; other
            // items go to the default handling.
            android.R.id.home -> {
                activity!!.onBackPressed()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }


    override
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The !! throws if the fragment is not attached to a context at creation.
        this.preferenceConfig = context?.let { PreferenceConfig(it) }!!
    }

    override
    fun onClick(view: View?) {
        // Ids not listed here are ignored; view must not be null.
        when (view!!.id) {
            R.id.edit_profile_update_name_btn -> this.updateName()
            R.id.edit_profile_update_password_btn -> this.updatePassword()
            R.id.edit_profile_update_language_btn -> this.savePreferredLanguage()
            R.id.edit_profile_update_video_quality_btn -> this.savePreferredVideoQuality()
        }
    }

    private fun savePreferredLanguage() {
        val preferredLanguageSpinner = requireView().findViewById<Spinner>(ViewIds.profile_edit_preferred_language_spinner)
        // The stored value is the selected position, not the label shown, so reordering the
        // spinner entries changes what saved values mean.
        val preferredLanguage = preferredLanguageSpinner!!.selectedItemPosition
        preferenceConfig.setPreferredLanguage(preferredLanguage)

        // onClick already runs on the main thread, so runOnUiThread runs the toast immediately; it
        // is skipped if the fragment has no activity.
        activity?.runOnUiThread(object : Runnable {
            override
            fun run() {
                Toast.makeText(context, getString(R.string.preference_updated), Toast.LENGTH_LONG).show()
            }
        })
    }
    private fun savePreferredVideoQuality() {
        val preferredVideoQualitySpinner = requireView().findViewById<Spinner>(ViewIds.profile_edit_preferred_video_quality_spinner)
        val preferredVideoQuality = preferredVideoQualitySpinner!!.selectedItemPosition
        preferenceConfig.videoQuality = preferredVideoQuality

        activity?.runOnUiThread(object : Runnable {
            override
            fun run() {
                Toast.makeText(context, getString(R.string.preference_updated), Toast.LENGTH_LONG).show()
            }
        })
    }

    private fun updateName() {
        val firstName = requireView().findViewById<EditText>(ViewIds.profile_edit_first_name_input)!!.text.toString()
        val lastName = requireView().findViewById<EditText>(ViewIds.profile_edit_last_name_input)!!.text.toString()

        // Only a completely empty field is rejected; a name made of spaces passes and is sent as
        // is.
        if (firstName == "") {
            Toast.makeText(this.context, "First name cannot be blank.", Toast.LENGTH_LONG).show()
            return
        }

        if (lastName == "") {
            Toast.makeText(this.context,"Last name cannot be blank.", Toast.LENGTH_LONG).show()
            return
        }

        val userId = preferenceConfig.user?.id
        // Body for the profile update: the two names from the form plus a fixed locale value of
        // en.
        val payload = JSONObject()
                .put("first_name", firstName)
                .put("last_name", lastName)
                .put("locale", "en")
                .toString()

        Log.d("PROFILE", "Updating user name to ${firstName} ${lastName} (en).")

        val context = this.context

        if (context != null) {
            val client = ApiClient(context)

            // Sent asynchronously to profile/<userId>; the callbacks below run on an OkHttp worker
            // thread and touch the UI only through runOnUiThread.
            client.update("profile/${userId}", payload).enqueue(object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    // A missing body turns into the text null here, which is then logged and, on
                    // error, shown in the toast.
                    val response_body = response.body?.string().toString()
                    Log.d("PROFILE", "Profile update response.")
                    Log.d("PROFILE", response_body)

                    // Codes 200 through 204 count as success; anything higher shows the server's
                    // response body in a toast and leaves the cached user unchanged.
                    if (response.code > 204) {
                        activity?.runOnUiThread(object : Runnable {
                            override fun run() {
                                // Guards against the view being gone after the fragment was closed
                                // while the request was pending.
                                if (view == null) return
                                Toast.makeText(this@PreferencesFragment.context, "Failed to update profile: ${response_body}", Toast.LENGTH_LONG).show()
                            }
                        })

                        return
                    }

                    // The cached user object is changed and then assigned back, so
                    // preferenceConfig's setter receives the new names; with no cached user the
                    // server is updated but nothing local changes.
                    val subscription = preferenceConfig.user

                    if (subscription != null) {
                        subscription.firstName = firstName
                        subscription.lastName = lastName

                        preferenceConfig.user = subscription
                    }

                    activity?.runOnUiThread(object : Runnable {
                        override fun run() {
                            if (view == null) return
                            Toast.makeText(this@PreferencesFragment.context, "Profile updated!", Toast.LENGTH_LONG).show()
                        }
                    })
                }

                // Connection or IO errors land here and show the exception text in a long toast.
                override fun onFailure(call: Call, e: java.io.IOException) {
                    Log.e("API_ERROR","Error $e")

                    activity?.runOnUiThread(object : Runnable {
                        override fun run() {
                            if (view == null) return
                            Toast.makeText(this@PreferencesFragment.context, "Network error. ${e}", Toast.LENGTH_LONG).show()
                        }
                    })
                }
            })
        }
    }

    private fun updatePassword() {
        val currentPassword = requireView().findViewById<EditText>(ViewIds.profile_current_password_input)!!.text.toString()
        val password = requireView().findViewById<EditText>(ViewIds.profile_edit_password_input)!!.text.toString()
        val passwordConfirmation = requireView().findViewById<EditText>(ViewIds.profile_edit_password_confirmation_input)!!.text.toString()

        // All three fields must be non-empty, and the new password must equal its confirmation,
        // before any request is made.
        if (currentPassword == "" || password == "" || passwordConfirmation == "") {
            Toast.makeText(this.context, "Passwords must not be empty.", Toast.LENGTH_LONG).show()
            return
        }

        if (password != passwordConfirmation) {
            Toast.makeText(this.context, "Password do not match.", Toast.LENGTH_LONG).show()
            return
        }

        // Body for the password change; the password_confirmation key carries the new password,
        // which equals the typed confirmation after the check above.
        val payload = JSONObject()
                .put("current_password", currentPassword)
                .put("password", password)
                .put("password_confirmation", password)
                .toString()

        Log.d("PROFILE", "Updating user password.")

        val context = this.context

        if (context != null) {
            val client = ApiClient(context)

            // Sent asynchronously to auth/password; the same threading rules as updateName apply.
            client.update("auth/password", payload).enqueue(object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    val response_body = response.body?.string().toString()
                    Log.d("PROFILE", "Password update response.")
                    Log.d("PROFILE", response_body)

                    // Here only code 200 and below count as success, a narrower range than the
                    // profile update's 204.
                    if (response.code > 200) {
                        activity?.runOnUiThread(object : Runnable {
                            override fun run() {
                                if (view == null) return
                                Toast.makeText(this@PreferencesFragment.context, "Failed to update password: ${response_body}", Toast.LENGTH_LONG).show()
                            }
                        })

                        return
                    }

                    // On success all three password fields are cleared so the entered passwords
                    // don't stay on screen.
                    activity?.runOnUiThread(object : Runnable {
                        override fun run() {
                            if (view == null) return
                            requireView().findViewById<EditText>(ViewIds.profile_current_password_input)!!.setText("")
                            requireView().findViewById<EditText>(ViewIds.profile_edit_password_input)!!.setText("")
                            requireView().findViewById<EditText>(ViewIds.profile_edit_password_confirmation_input)!!.setText("")

                            Toast.makeText(this@PreferencesFragment.context, "Password updated!", Toast.LENGTH_LONG).show()
                        }
                    })
                }

                // Network failures show the exception text; the typed passwords are left in their
                // fields.
                override fun onFailure(call: Call, e: java.io.IOException) {
                    Log.e("API_ERROR","Error $e")

                    activity?.runOnUiThread(object : Runnable {
                        override fun run() {
                            if (view == null) return
                            Toast.makeText(this@PreferencesFragment.context, "Network error. ${e}", Toast.LENGTH_LONG).show()
                        }
                    })
                }
            })
        }
    }
}
