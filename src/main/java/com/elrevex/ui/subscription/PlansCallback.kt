/*
 * Receives the server's list of subscription plans for the android platform and hands it on to the
 * billing setup. A status above 200, a failed request or a parse error ends in the placeholder's
 * failure text and a toast. On success the parsed plans are stored in SubscriptionFragment.plans
 * and startBillingConnection is called.
 */
package com.elreVex.ui.subscription

import android.content.Context
import android.util.Log
import android.widget.TextView
import android.widget.Toast
import com.elreVex.R
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class PlansCallback(
        private val context: Context,
        private val fragment: SubscriptionFragment,
        url: String
        ) : Callback {

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        // The body is consumed here, once, and the same string is used for logging and parsing.
        val subscriptionPlansResponse: String = response.body!!.string()
        Log.d(fragment.TAG, "Subscription plan response: $subscriptionPlansResponse")

        // Any status above 200 counts as failure, and the body is not parsed.
        if (response.code > 200) {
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
            return;
        }

        val json = Json(JsonConfiguration.Stable.copy(ignoreUnknownKeys = true))
        //map the json to cool obj
        val deserializationStrategy = SubscriptionPlansResponse.serializer()

        // plans must be assigned before startBillingConnection, because onBillingSetupFinished
        // reads it to build the SKU query. After a parse error this returns through onFailure and
        // plans stays unset.
        fragment.plans = try {
            json.parse(deserializationStrategy, subscriptionPlansResponse).plans
        } catch (e: Exception) {
            return onFailure(call, IOException(e))
        }

        // Runs on the OkHttp callback thread. The billing client reports its results through its
        // own listeners.
        fragment.startBillingConnection()
    }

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
                        Toast.LENGTH_LONG).show()
            }
        })
    }
}
