/*
 * Decodes the plans on offer. price and currency are mutable and absent from the answer, to be
 * filled in later. description defaults to empty and features to null. Until a price is set,
 * toString shows only the name.
 */
package com.elreVex.ui.subscription

import com.elreVex.LoginResponse
import kotlinx.serialization.Serializable

/** Answer of `frontend/subscription-plans?platform=android`. */
@Serializable
data class SubscriptionPlansResponse(val plans: List<SubscriptionPlan>)

/** A plan on sale; its price and currency come from the store. */
@Serializable
data class SubscriptionPlan(
    val name: String,
    val sku: String,
    val description: String = "",
    val features: List<PlanFeature>? = null,
    var price: String? = null,
    var currency: String? = null,
) {
    /** As the plan list and the plan title show it, e.g. "Premium yearly – 99.99 SEK". */
    override fun toString() = if (price == null) name else "$name – $price $currency"
}

@Serializable
data class PlanFeature(val text: String)

/** Answer of `subscriptions`: the account with its new subscription. */
@Serializable
data class SubscriptionCreateResponse(val account: LoginResponse)
