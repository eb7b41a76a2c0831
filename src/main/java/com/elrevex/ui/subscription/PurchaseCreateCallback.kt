/*
 * Handles the server's answer to posting a Google Play purchase and completes the purchase on
 * success. Any status above 201, or a network failure, calls SubscriptionFragment.sendPurchase
 * again with attempt plus one. On success the account from the response is saved as login data and
 * a thank-you toast is shown. The purchase is then acknowledged if it is not yet acknowledged, the
 * buy button is re-enabled and LoginActivity is started as a new task.
 */
package com.elreVex.ui.subscription

import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.elreVex.LoginActivity
import com.elreVex.R
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class PurchaseCreateCallback(
        private val context: Context,
        private val fragment: SubscriptionFragment,
        requestBody: String,
        private val purchase: Purchase,
        private val attempt: Int
        ) : Callback {

    @Throws(IOException::class)
    override fun onResponse(call: Call, response: Response) {
        // Safe-call read, so a missing body gives null here.
        val subscriptionUpdateResponse: String? = response.body?.string()
        Log.d(fragment.TAG, "Subscription create response [${response.code}]: $subscriptionUpdateResponse")


        // 200 and 201 count as success. Each retry posts the same purchase token and SKU again.
        if (response.code > 201) {
            fragment.sendPurchase(purchase, attempt + 1)
            return
        }

        // The account object from the response is written through setLoginData before
        // LoginActivity starts below.
        val json = Json(JsonConfiguration.Stable.copy(ignoreUnknownKeys = true))
        //map the json to cool obj
        fragment.preferenceConfig.setLoginData(
                json.parse(
                        SubscriptionCreateResponse.serializer(),
                        subscriptionUpdateResponse.toString()
                ).account
        )

        fragment.activity?.runOnUiThread(object : Runnable {
            override fun run() {
                if (fragment.view == null) return
                Toast.makeText(context, fragment.getString(R.string.thanks_for_subscribing), Toast.LENGTH_LONG).show()
            }
        })

        //this is where we acknowledge that the purchase has been registered and the thank you
        // stuff has been sent to the backend
        if (!purchase.isAcknowledged) {
            Log.d(fragment.TAG, "Preparing to acknowledging purchase.")
            // Acknowledgement is sent only after the server has accepted the purchase, and its
            // result is only logged when it is OK.
            val acknowledgePurchaseParams = AcknowledgePurchaseParams
                    .newBuilder().apply {
                        setPurchaseToken(purchase.purchaseToken)
                    }
                    .build()

            fragment.billingClient.acknowledgePurchase(acknowledgePurchaseParams, object : AcknowledgePurchaseResponseListener {
                override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        Log.d(fragment.TAG, "Purchase acknowledged")
                    }
                }
            })
        }

        // Re-enables the button that purchasePlan disabled.
        fragment.setBuyButtonEnabled(true)

        val intent = Intent(context, LoginActivity::class.java)
        // CLEAR_TASK together with NEW_TASK drops the current task, including this screen, and
        // starts LoginActivity as the root of a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        fragment.startActivity(intent)
    }

    /**
     * A network failure counts as a failed attempt, just like a bad status.
     */
    override fun onFailure(call: Call, e: IOException) {
        Log.e(fragment.TAG, "Failed to update subscription $e")
        fragment.sendPurchase(purchase, attempt + 1)
    }
}
