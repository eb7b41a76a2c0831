/*
 * Collects a feedback form (subject, category, severity, description) and posts it as JSON to
 * "feedback/general". A tap on the submit button runs submitFeedback, which validates the fields,
 * disables the button, builds the body by string templating and enqueues the request. The callback
 * re-enables the button on every outcome while the view still exists. On a code of 204 or lower,
 * it also clears the text fields, resets both spinners to their first item and hides the keyboard.
 * The email and id come from the PreferenceConfig built in onCreate, which runs before any click.
 */
package com.elreVex.ui.feedback

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.elreVex.MainActivity
import com.elreVex.R
import com.elreVex.utils.ApiClient
import com.elreVex.utils.PreferenceConfig
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

class FeedbackFragment : Fragment(), View.OnClickListener {
    private val logTag = "FEEDBACK"
    /**
     * Set in onCreate, then read only when building the request body.
     */
    private lateinit var preferenceConfig: PreferenceConfig

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_feedback, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.feedback_submit_btn)!!.setOnClickListener(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The !! makes this throw if the fragment has no context yet.
        preferenceConfig = context?.let { PreferenceConfig(it) }!!
    }

    // Submit feedback.
    private fun submitFeedback() {
        val subject = requireView().findViewById<EditText>(R.id.feedback_subject_input)!!.text.toString()
        val category = requireView().findViewById<Spinner>(R.id.feedback_category_spinner)!!.selectedItem.toString()
        val severity = requireView().findViewById<Spinner>(R.id.feedback_severity_spinner)!!.selectedItem.toString()
        val originalDescription = requireView().findViewById<EditText>(R.id.feedback_description_input)!!.text.toString()
        // Collapse runs of white space in the description into single spaces.
        val description = Regex("(\\s)+").replace(originalDescription," ")

        // Only an exactly empty subject is rejected; "  " passes. An all-whitespace description
        // collapses to " " and fails isBlank.
        if (subject == "") {
            Toast.makeText(context, getString(R.string.subject_cannot_be_blank), Toast.LENGTH_SHORT).show()
            return
        } else if (description.isBlank()) {
            Toast.makeText(context, getString(R.string.description_cannot_be_blank), Toast.LENGTH_SHORT).show()
            return
        }
        // Disabled while the request is in flight so a second tap can't send a duplicate.
        requireView().findViewById<Button>(R.id.feedback_submit_btn)!!.isEnabled = false
        // Subject and description pass through escapeJson so quotes and newlines stay inside their
        // strings. With no stored user, the email and id fields hold the text "null".
        val requestBody = """{
            "title": "[Android 5.0.3] ${escapeJson(subject)}",
            "description": "${escapeJson(description)}", 
            "email": "${preferenceConfig.user?.email}", 
            "type": "$category", 
            "user_id": "${preferenceConfig.user?.id}",
            "platform": "android", 
            "priority": "$severity"
        }""".trimIndent()

        Log.d(logTag, "Submitting feedback: $requestBody.")

        context?.let {
            val apiClient = ApiClient(it)
            apiClient.post("feedback/general", requestBody).enqueue(object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    // A missing body turns into the text "null" instead of throwing.
                    val resBody = response.body?.string().toString()
                    Log.d(logTag, "Feedback response.")
                    Log.d(logTag, resBody)
                    // Codes 200 through 204 count as success; above that, the server's body is
                    // formatted into the failure toast.
                    if (response.code > 204) {
                        activity?.runOnUiThread {
                            if (view == null) return@runOnUiThread
                            requireView().findViewById<Button>(R.id.feedback_submit_btn)!!.isEnabled = true
                            Toast.makeText(context, String.format(getString(R.string.failed_to_submit_feedback), resBody), Toast.LENGTH_LONG).show()
                        }
                    } else {
                        activity?.runOnUiThread {
                            if (view == null) return@runOnUiThread
                            requireView().findViewById<Button>(R.id.feedback_submit_btn)!!.isEnabled = true
                            Toast.makeText(context, getString(R.string.thanks_for_getting_in_touch), Toast.LENGTH_LONG).show()
                            requireView().findViewById<EditText>(R.id.feedback_subject_input)!!.setText("")
                            requireView().findViewById<Spinner>(R.id.feedback_category_spinner)!!.setSelection(0)
                            requireView().findViewById<Spinner>(R.id.feedback_severity_spinner)!!.setSelection(0)
                            requireView().findViewById<EditText>(R.id.feedback_description_input)!!.setText("")
                            (context as MainActivity).toggleKeyboard(false)
                        }
                    }
                }

                override fun onFailure(call: Call, e: IOException) {
                    Log.e("API_ERROR", "Error $e")
                    activity?.runOnUiThread {
                        if (view == null) return@runOnUiThread
                        requireView().findViewById<Button>(R.id.feedback_submit_btn)!!.isEnabled = true
                        Toast.makeText(context, String.format(getString(R.string.network_error_with_message), e.toString()), Toast.LENGTH_LONG).show()
                    }
                }
            })
        }
    }

    // Escapes a value for use inside a JSON string literal.
    private fun escapeJson(value: String): String = JSONObject.quote(value).let { it.substring(1, it.length - 1) }

    override fun onClick(view: View?) {
        // Only the submit button is wired to this listener, in onViewCreated; the id check ignores
        // any other view.
        if (view!!.id == R.id.feedback_submit_btn) {
            submitFeedback()
        }
    }
}
