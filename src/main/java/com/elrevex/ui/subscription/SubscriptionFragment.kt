/*
 * Runs the subscription screen, from loading the user's current subscription to buying or changing
 * one through Google Play Billing. onCreate starts a chain of asynchronous steps:
 * fetchCurrentSubscription, then fetchPlans through CurrentSubscriptionCallback, then
 * startBillingConnection through PlansCallback, then a SKU query that fills googlePlans, prices
 * the plans and shows the spinner. Picking a plan calls selectPlan, and the buy button calls
 * purchasePlan, which launches the billing flow. onPurchasesUpdated passes each bought purchase to
 * sendPurchase, which posts it to the server and retries through PurchaseCreateCallback. The
 * lateinit fields are filled along this chain, so each must be set before a later step reads it,
 * and view changes are posted to the UI thread and skipped once the view is gone.
 */
package com.elreVex.ui.subscription

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.elreVex.R
import com.elreVex.Subscription
import com.elreVex.utils.ApiClient
import com.elreVex.utils.ConfirmDialog
import com.elreVex.utils.EmailHelper
import com.elreVex.utils.PreferenceConfig
import java.util.ArrayList

/**
 * Registered as the billing client's purchase listener in startBillingConnection, so purchase
 * results arrive in onPurchasesUpdated.
 */
class SubscriptionFragment : Fragment(), PurchasesUpdatedListener {

    /**
     * Built in onCreate, and also used by all the network callbacks.
     */
    lateinit var preferenceConfig: PreferenceConfig
    /**
     * Created in startBillingConnection, after the plans have loaded. purchasePlan and
     * PurchaseCreateCallback use it.
     */
    lateinit var billingClient: BillingClient
    /**
     * Set by PlansCallback from the server. Price and currency are overwritten from Google's SKU
     * details, and the list order is the spinner order.
     */
    lateinit var plans: List<SubscriptionPlan>
    /**
     * Set only when the SKU query returns a non-empty list. purchasePlan looks up the chosen
     * plan's SKU here.
     */
    lateinit var googlePlans: List<SkuDetails>
    /**
     * Set in purchasePlan and read when building the failure email in sendPurchase.
     */
    lateinit var selectedPlan: SubscriptionPlan
    /**
     * Holds the SkuDetails chosen in purchasePlan. It is used only through toString in the failure
     * email.
     */
    lateinit var selectedGooglePlan: Any
    /**
     * Null means no subscription. Set by CurrentSubscriptionCallback; it picks the button texts,
     * the cancel button's visibility and whether setOldSku is used.
     */
    var currentSubscription: Subscription? = null
    val TAG = "SUBSCRIPTION"

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_subscription, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG, "SubscribeActivity booting.")
        // Requires an attached fragment, because the !! throws if context is null.
        preferenceConfig = context?.let { PreferenceConfig(it) }!!
        (context as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
        (context as AppCompatActivity).supportActionBar?.title = getString(R.string.subscription_management)
        // Starts the network chain before the view exists. The callbacks touch views only after
        // checking that view is not null.
        fetchCurrentSubscription()
        super.onCreate(savedInstanceState)
    }

    /**
     * Called by the billing client after launchBillingFlow. With OK and a list, each purchase goes
     * to processPurchase; a cancel or any other code re-enables the buy button. On success the
     * button stays disabled until PurchaseCreateCallback or the failure dialog enables it.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        Log.d(TAG, "onPurchasesUpdated called")
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                processPurchase(purchase)
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
            Log.d(TAG, "User cancelled purchase flow.")
            setBuyButtonEnabled(true)
        } else {
            // Handle any other error codes.
            Log.d(TAG, "Some error.")
            setBuyButtonEnabled(true)
        }
    }

    private fun processPurchase(purchase: Purchase) {
        // Only PURCHASED purchases are posted. Others, such as the PENDING ones that
        // enablePendingPurchases allows, are not sent here.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            sendPurchase(purchase, 0)
        }
    }

    /**
     * Posts a purchase to the server, with attempt counting from 0. Attempts 0, 1 and 2 each send
     * a request, and every failure in PurchaseCreateCallback calls this again at once with attempt
     * plus one. Attempt 3 stops and shows a dialog instead, so at most three posts are made per
     * purchase.
     */
    fun sendPurchase(purchase: Purchase, attempt: Int) {
        if (attempt > 2) {
            activity?.runOnUiThread(object : Runnable {
                override fun run() {
                    if (view == null) return
                    setBuyButtonEnabled(true)
                    // The dialog's button opens an email holding the purchase, the selected plan
                    // and the Google SKU details.
                    val confirmDialog = context?.let { ConfirmDialog(it) }
                    confirmDialog?.show(
                            getString(R.string.oops),
                            getString(R.string.failed_to_update_subscription_popup_message),
                            DialogInterface.OnClickListener { _, _ ->
                                var body =  purchase.toString()
                                // The copy with empty features and description keeps those fields
                                // out of the email text, and selectedPlan itself is left
                                // unchanged.
                                body += "\n\n" + selectedPlan.copy(features = emptyList(), description = "").toString()
                                body += "\n\n" + selectedGooglePlan.toString()
                                EmailHelper().send(
                                    context!!,
                                    getString(R.string.failed_to_update_subscription_email_subject),
                                    body,
                                    getString(R.string.send_purchase_info)
                                )
                            }
                    )
                }
            })
            return
        }
        // Builds a JSON object with two string fields, purchase_token and sku, both taken from the
        // purchase.
        val raw = ("{\n" +
                "            \"purchase_token\": \"" + purchase.purchaseToken + "\",\n" +
                "            \"sku\": \"" + purchase.sku + "\"\n" +
                "        }").trimIndent()

        Log.d(TAG, "Posting to Domino server: $raw")

        // Without a context no request is made and no callback follows.
        context?.let {
            val client = ApiClient(it)
            val post = client.post("subscriptions", raw)

            post.enqueue(PurchaseCreateCallback(
                    it,
                    this,
                    raw,
                    purchase,
                    attempt
            ))
        }
    }

    fun purchasePlan(plan: SubscriptionPlan) {
        // Stays disabled until onPurchasesUpdated, PurchaseCreateCallback or the failure dialog
        // enables it again.
        setBuyButtonEnabled(false)
        selectedPlan = plan
        Log.d(TAG, "Preparing google popup for plan: ${selectedPlan.name}")

        // single throws unless googlePlans holds exactly one SkuDetails whose sku equals the
        // plan's sku.
        val skuDetails: SkuDetails = googlePlans.single { it.sku == selectedPlan.sku }
        Log.d(TAG, "SKU Details: $skuDetails" )
        selectedGooglePlan = skuDetails

        val billingFlowParams = BillingFlowParams.newBuilder()
        billingFlowParams.setSkuDetails(skuDetails)

        if (currentSubscription != null) {
            Log.d(TAG, "User has a subscription : $currentSubscription")
            // With a current subscription, its sku is passed as the old SKU, so Google Play treats
            // the purchase as a change to that subscription.
            billingFlowParams.setOldSku(currentSubscription?.sku)
        }

        val botResponse = billingFlowParams.build()

        // The returned result only says whether the flow launched. The purchase itself arrives in
        // onPurchasesUpdated.
        val responseCode = this.billingClient.launchBillingFlow(activity, botResponse)

        Log.d(TAG, "purchase dialog response code: $responseCode")
    }


    /**
     * Requests the plans for the android platform, which PlansCallback then stores before starting
     * billing. Nothing happens if the fragment has no context.
     */
    fun fetchPlans() {

        val frontendSubscriptionPlansUrl = "frontend/subscription-plans?platform=android"
        context?.let {
            val client = ApiClient(it)
            client.get(frontendSubscriptionPlansUrl)
                    .enqueue(PlansCallback(
                            it,
                            this,
                            frontendSubscriptionPlansUrl
                    ))
        }
    }

    /**
     * Called from onCreate. CurrentSubscriptionCallback decides whether fetchPlans follows.
     */
    private fun fetchCurrentSubscription() {

        val frontendCurrentSubscriptionUrl = "frontend/current-subscription"
        context?.let {
            val client = ApiClient(it)
            client.get(frontendCurrentSubscriptionUrl)
                    .enqueue(
                            CurrentSubscriptionCallback(
                                    it,
                                    this
                            )
                    )
        }
    }


    /**
     * Fills in the plan details for a spinner position. The index matches plans because the
     * adapter is built from that same list.
     */
    private fun selectPlan(index: Int) {
        val spinnerPlan = this.plans[index]


        val title = requireView().findViewById<TextView>(R.id.subscription_plan_title)
        // The title uses the plan's toString, which is also the text ArrayAdapter shows in the
        // spinner rows.
        title!!.text = spinnerPlan.toString()

        // For a description D and features A and B, this builds "D\n\n• A\n\n• B". A blank line
        // follows the description and separates the features, but none follows the last feature.
        var description = spinnerPlan.description + "\n\n"

        if (spinnerPlan.features != null) {
            spinnerPlan.features?.forEachIndexed { index, planFeature ->
                description += "• " + planFeature.text

                if (index != (spinnerPlan.features?.size!! - 1)) {
                    description += "\n\n"
                }
            }
        }

        val descriptionView = requireView().findViewById<TextView>(R.id.subscription_plan_description)
        descriptionView!!.text = description

        // The listener is replaced on every selection, so the buy button buys the plan currently
        // shown.
        requireView().findViewById<Button>(R.id.subscription_buy_button)!!
            .setOnClickListener { purchasePlan(spinnerPlan) }


        // With a current subscription, the buy button reads as an update and the cancel button and
        // current plan name are shown. Otherwise both are hidden.
        if (currentSubscription != null) {
            requireView().findViewById<Button>(R.id.subscription_buy_button)!!.text = getString(R.string.update_subscription)


            requireView().findViewById<Button>(R.id.subscription_cancel_button)!!.setOnClickListener {
                // Opens the Play Store subscription management page for this app and SKU
                val url = "http://play.google.com/store/account/subscriptions?package=${context?.applicationContext?.packageName}&sku=${currentSubscription?.sku}"
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }

            requireView().findViewById<Button>(R.id.subscription_cancel_button)!!.visibility = View.VISIBLE
            // current_subscription_details is a format string filled with the current plan name.
            requireView().findViewById<TextView>(R.id.current_subscription_text)!!.text = String.format(
                        getString(R.string.current_subscription_details),
                        currentSubscription?.planName
                    )
            requireView().findViewById<TextView>(R.id.current_subscription_text)!!.visibility = View.VISIBLE
        } else {
            requireView().findViewById<Button>(R.id.subscription_buy_button)!!.text = getString(R.string.buy)

            requireView().findViewById<Button>(R.id.subscription_cancel_button)!!.visibility = View.GONE
            requireView().findViewById<TextView>(R.id.current_subscription_text)!!.visibility = View.GONE
        }
    }

    /**
     * Called from PlansCallback after plans is set. It builds a new BillingClient with this
     * fragment as purchase listener and connects it.
     */
    fun startBillingConnection() {
        // The !! throws if the fragment has lost its context by the time the plans arrive.
        billingClient = BillingClient
                .newBuilder(this.context!!.applicationContext)
                .setListener(this)
                .enablePendingPurchases()
                .build()

        billingClient.startConnection(object : BillingClientStateListener {

            // Reports the disconnect through the placeholder text and a toast.
            override fun onBillingServiceDisconnected() {
                Log.d(TAG, "Billing service disconnected.")
                activity?.runOnUiThread(object : Runnable {
                    override fun run() {
                        if (view == null) return
                        requireView().findViewById<TextView>(
                                R.id.subscription_placeholder
                        )!!.text = getString(R.string.billing_service_disconnected)

                        (context!!).let {
                            Toast.makeText(
                                    it,
                                    getString(R.string.billing_service_disconnected),
                                    Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                })
            }

            override fun onBillingSetupFinished(billingResult: BillingResult) {
                Log.d(TAG, "Billing response code: ${billingResult.responseCode}")

                // Any result other than OK skips the SKU query and shows the plans failure text.
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {

                    // The BillingClient is ready. You can query purchases here.
                    Log.d(TAG, "Billing setup finished, preparing to query.")

                    // Every server plan's sku is queried as a subscription SKU.
                    val planIds = ArrayList<String>()
                    plans.forEach {
                        planIds.add(it.sku)
                    }

                    val params = SkuDetailsParams
                            .newBuilder()
                            .apply {
                                val skuList = planIds
                                setSkusList(skuList)
                                setType(BillingClient.SkuType.SUBS)
                            }
                            .build()

                    billingClient.querySkuDetailsAsync(
                            params,
                            object : SkuDetailsResponseListener {
                                override fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?) {
                                    if (
                                            billingResult.responseCode == BillingClient.BillingResponseCode.OK
                                            &&
                                            skuDetailsList != null
                                    ) {
                                        Log.d(TAG, "SKUs from Google: $skuDetailsList")

                                        // Process the result.

                                        if (skuDetailsList.isEmpty()) {
                                            // An empty answer leaves googlePlans unset and shows
                                            // the no-plans text, and the spinner is never shown.
                                            activity?.runOnUiThread(object : Runnable {
                                                override fun run() {
                                                    if (view == null) return
                                                    requireView().findViewById<TextView>(
                                                            R.id.subscription_placeholder
                                                    )!!.text = getString(R.string.no_subscription_plans_available)
                                                }
                                            })
                                            return
                                        }

                                        // Stored before the UI is built, because purchasePlan
                                        // looks up SKU details here.
                                        googlePlans = skuDetailsList

                                        // Each returned SKU must match exactly one server plan, or
                                        // single throws. That plan's price and currency are then
                                        // replaced by Google's.
                                        skuDetailsList.forEach { skuDetail ->

                                            val plan = plans.single { it.sku == skuDetail.sku }
                                            // Prices arrive in micros, so 4990000 becomes 4.99 and
                                            // 5000000 becomes the text 5.0.
                                            val priceFloat = skuDetail.priceAmountMicros / 1000000.0
                                            plan.price = priceFloat.toString()
                                            plan.currency = skuDetail.priceCurrencyCode
                                        }

                                        activity?.runOnUiThread(object : Runnable {
                                            override fun run() {
                                                if (view == null) return

                                                // Replaces the title set in onCreate once the plans
                                                // are ready.
                                                val supportActionBar = (activity as AppCompatActivity).supportActionBar
                                                supportActionBar?.title = getString(R.string.subscription)

                                                // Lists every plan in plans, in order, so spinner
                                                // positions index plans directly.
                                                val adapter: ArrayAdapter<SubscriptionPlan> =
                                                        ArrayAdapter<SubscriptionPlan>(
                                                                context!!,
                                                                android.R.layout.simple_spinner_dropdown_item,
                                                                plans
                                                        )
                                                requireView().findViewById<Spinner>(R.id.subscription_select_plan_spinner)!!.adapter = adapter


                                                requireView().findViewById<Spinner>(R.id.subscription_select_plan_spinner)!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                                                    override fun onNothingSelected(parent: AdapterView<*>?) {

                                                    }

                                                    override fun onItemSelected(
                                                            parent: AdapterView<*>?,
                                                            view: View?,
                                                            position: Int,
                                                            id: Long
                                                    ) {
                                                        // Each selection redraws the details and rebinds the
                                                        // buy button through selectPlan.
                                                        selectPlan(position)
                                                    }
                                                }

                                                // Setting position 2 makes the spinner report that
                                                // item to onItemSelected, so selectPlan fills in the
                                                // details for the third plan.
                                                requireView().findViewById<Spinner>(R.id.subscription_select_plan_spinner)!!.setSelection(2)

                                                // The placeholder is hidden and the plan container
                                                // shown only after a successful SKU query.
                                                requireView().findViewById<TextView>(
                                                        R.id.subscription_placeholder
                                                )!!.visibility = View.GONE

                                                requireView().findViewById<LinearLayout>(
                                                        R.id.subscription_container
                                                )!!.visibility = View.VISIBLE
                                            }
                                        })

                                    } else {
                                        // getString needs an attached fragment, so the log lines
                                        // are skipped when there is no context.
                                        if (context != null) {

                                            Log.e(
                                                    TAG, getString(R.string.failed_to_fetch_data)
                                            )
                                            Log.e(
                                                    TAG,
                                                    "Debug message [" + billingResult.responseCode + "]: " + billingResult.debugMessage
                                            )
                                        }

                                        // Shows failed_to_fetch_sub_plans in the placeholder but
                                        // the general failed_to_fetch_data in the toast.
                                        activity?.runOnUiThread(object : Runnable {
                                            override fun run() {
                                                if (view == null) return
                                                requireView().findViewById<TextView>(
                                                        R.id.subscription_placeholder
                                                )!!.text = getString(R.string.failed_to_fetch_sub_plans)

                                                (context!!).let {
                                                    Toast.makeText(
                                                            it,
                                                            getString(R.string.failed_to_fetch_data),
                                                            Toast.LENGTH_LONG
                                                    ).show()
                                                }
                                            }
                                        })
                                    }
                                }

                            }
                    )

                } else {
                    // Same display as a failed SKU query: the plans failure text in the
                    // placeholder and the general message in a toast.
                    activity?.runOnUiThread(object : Runnable {
                        override fun run() {
                            if (view == null) return
                            requireView().findViewById<TextView>(
                                    R.id.subscription_placeholder
                            )!!.text = getString(R.string.failed_to_fetch_sub_plans)

                            (context!!).let {
                                Toast.makeText(
                                        it,
                                        getString(R.string.failed_to_fetch_data),
                                        Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                    })
                }
            }


        })
    }

    /**
     * Callable from OkHttp and billing threads, because the change is posted to the UI thread. It
     * does nothing once the view is gone.
     */
    fun setBuyButtonEnabled(boolean: Boolean) {
        activity?.runOnUiThread(object : Runnable {
            override fun run() {
                if (view == null) return
                requireView().findViewById<Button>(R.id.subscription_buy_button)!!.isEnabled = boolean
            }
        })
    }
}
