/*
 * Handles the server's reply about the user's current subscription and decides what the
 * subscription screen shows next. The body is read, checked for a status above 200 and parsed, and
 * the result is stored on the fragment and in preferences. The fragment's view is then updated on
 * the UI thread. A subscription on the android platform, or no subscription at all, leads on to
 * SubscriptionFragment.fetchPlans; a subscription from any other platform only gets a hint text.
 */
package com.elreVex.ui.subscription

import android.content.Context
import android.util.Log
import android.widget.TextView
import android.widget.Toast
import com.elreVex.CurrentSubscriptionResponse
import com.elreVex.R
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class CurrentSubscriptionCallback(
    private val context: Context,
    private val fragment: SubscriptionFragment
    ) : Callback {

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {

        // The body can be read only once, so it is kept as a string for both logging and parsing.
        val currentSubscriptionResponse: String = response.body!!.string()
        Log.d(fragment.TAG, "Current subscription response: $currentSubscriptionResponse")

        // Any status above 200, including 201 and redirects, is shown as a fetch failure, and the
        // body is not parsed.
        if (response.code > 200) {
            fragment.activity?.runOnUiThread(object : Runnable {
                override fun run() {
                    // OkHttp calls back off the main thread, and the view may already be destroyed
                    // when the reply arrives, so UI work is posted and skipped when view is null.
                    if (fragment.view == null) return
                    fragment.requireView().findViewById<TextView>(
                        R.id.subscription_placeholder
                    )!!.text = fragment.getString(R.string.failed_to_fetch_data)
                    Toast.makeText(
                        context,
                        fragment.getString(R.string.failed_to_fetch_data),
                        Toast.LENGTH_LONG
                    ).show()
                }
            })

            return
        }

        // Unknown keys are ignored, so extra fields in the server JSON do not make parsing fail.
        val json = Json(JsonConfiguration.Stable.copy(ignoreUnknownKeys = true))

        //map the json to cool obj
        val deserializationStrategy = CurrentSubscriptionResponse.serializer()

        // A parse error is wrapped as an IOException and handed to onFailure, so bad JSON shows
        // the same message as a network error.
        val subsResponse = try {
            json.parse(deserializationStrategy, currentSubscriptionResponse)
        } catch (e: Exception) {
            return onFailure(call, IOException(e))
        }

        // Assigned before the UI runnable is posted, so the runnable and the later calls to
        // selectPlan and purchasePlan read this value.
        fragment.currentSubscription = subsResponse.data.subscription
        fragment.preferenceConfig.saveSubscription(fragment.currentSubscription)
        Log.d(fragment.TAG, fragment.currentSubscription.toString())

        fragment.activity?.runOnUiThread(object : Runnable {

            override fun run() {
                if (fragment.view == null) return
                // Outcomes: platform android or no subscription both go to fetchPlans, web shows a
                // site hint, and any other platform shows the app store hint.
                if (fragment.currentSubscription != null && (fragment.currentSubscription?.platform == "android")) {
                    fragment.fetchPlans()
                } else if (fragment.currentSubscription != null) {
                    if (fragment.currentSubscription?.platform == "web") {
                        val siteName: String
                        // The course code saved in preferences picks the site name, and any code
                        // other than the two listed falls back to dd_web.
                        siteName = when (fragment.preferenceConfig.getCourse()) {
                            "DC" -> fragment.getString(R.string.dc_web)
                            "DS" -> fragment.getString(R.string.ds_web)
                            else -> {
                                fragment.getString(R.string.dd_web)
                            }
                        }

                        fragment.requireView().findViewById<TextView>(
                            R.id.subscription_placeholder
                        )!!.text = String.format(
                            fragment.getString(R.string.visit_web_to_update_subscription),
                            siteName
                        )
                    } else {
                        fragment.requireView().findViewById<TextView>(
                            R.id.subscription_placeholder
                        )!!.text = fragment.getString(R.string.visit_app_store_to_update_subscription)
                    }
                } else {
                    fragment.fetchPlans()
                }
            }
        })
    }

    /**
     * Also reached from onResponse when parsing fails. It logs the error and shows the same
     * failure text and toast as a bad status.
     */
    override fun onFailure(call: Call, e: IOException) {
        Log.e(fragment.TAG, "Error $e")

        fragment.activity?.runOnUiThread(object : Runnable {
            override fun run() {
                if (fragment.view == null) return
                fragment.requireView().findViewById<TextView>(
                    R.id.subscription_placeholder
                )!!.text = fragment.getString(R.string.failed_to_fetch_data)

                Toast.makeText(
                    context,
                    fragment.getString(R.string.failed_to_fetch_data),
                    Toast.LENGTH_LONG
                ).show()
            }
        })
    }
}
