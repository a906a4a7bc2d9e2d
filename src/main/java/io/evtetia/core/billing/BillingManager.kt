package io.evtetia.core.billing

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClient.ConnectionState
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Google Play Billing for the lifetime unlock and the monthly plan. Premium starts off and turns
 * on only for a purchased product that Play reports; each status set is passed to [onPremium].
 */
class BillingManager(
    context: Context,
    private val onPremium: suspend (Boolean) -> Unit,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val premium = MutableStateFlow(false)
    val isPremium: StateFlow<Boolean> = premium.asStateFlow()

    private val lifetime = MutableStateFlow<ProductDetails?>(null)
    val lifetimeDetails: StateFlow<ProductDetails?> = lifetime.asStateFlow()

    private val monthly = MutableStateFlow<ProductDetails?>(null)
    val monthlyDetails: StateFlow<ProductDetails?> = monthly.asStateFlow()

    /** The listener handed to the client, internal only so a test can report a purchase. */
    internal val purchasesListener = PurchasesUpdatedListener { result, purchases ->
        if (result.responseCode == BillingResponseCode.OK) {
            handle(purchases.orEmpty(), restore = false)
        }
    }

    private val client: BillingClient = BillingClient.newBuilder(context)
        .setListener(purchasesListener)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .build()

    /** Safe to call repeatedly: does nothing while connected or connecting. */
    fun connect() {
        val state = client.connectionState
        if (state == ConnectionState.CONNECTED || state == ConnectionState.CONNECTING) return
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                if (result.responseCode != BillingResponseCode.OK) return
                loadDetails(LIFETIME_ID, ProductType.INAPP, lifetime)
                loadDetails(MONTHLY_ID, ProductType.SUBS, monthly)
                // Both types are gathered before deciding, so one empty list cannot undo the other.
                queryPurchases(ProductType.INAPP) { inapp ->
                    queryPurchases(ProductType.SUBS) { subs ->
                        handle(inapp + subs, restore = true)
                    }
                }
            }

            override fun onBillingServiceDisconnected() = Unit
        })
    }

    fun launchPurchase(activity: Activity, details: ProductDetails) {
        val product = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details)
        // Subscriptions need an offer token; one-time products have no offers.
        details.subscriptionOfferDetails?.firstOrNull()?.let { product.setOfferToken(it.offerToken) }
        val params = BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(product.build()))
        client.launchBillingFlow(activity, params.build())
    }

    private fun loadDetails(id: String, type: String, into: MutableStateFlow<ProductDetails?>) {
        val product = QueryProductDetailsParams.Product.newBuilder()
            .setProductId(id)
            .setProductType(type)
            .build()
        client.queryProductDetailsAsync(
            QueryProductDetailsParams.newBuilder().setProductList(listOf(product)).build(),
        ) { result, list ->
            if (result.responseCode == BillingResponseCode.OK) into.value = list.firstOrNull()
        }
    }

    private fun queryPurchases(type: String, then: (List<Purchase>) -> Unit) {
        val params = QueryPurchasesParams.newBuilder().setProductType(type).build()
        client.queryPurchasesAsync(params) { result, list ->
            if (result.responseCode == BillingResponseCode.OK) then(list)
        }
    }

    /**
     * A purchased unlock or plan turns premium on and is acknowledged if it was not; a pending one
     * does not count. Only a full restore may turn premium off.
     */
    private fun handle(purchases: List<Purchase>, restore: Boolean) {
        val owned = purchases.filter { p ->
            p.purchaseState == Purchase.PurchaseState.PURCHASED &&
                p.products.any { it == LIFETIME_ID || it == MONTHLY_ID }
        }
        owned.filterNot { it.isAcknowledged }.forEach {
            val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(it.purchaseToken).build()
            client.acknowledgePurchase(params) {}
        }
        if (owned.isEmpty() && !restore) return
        premium.value = owned.isNotEmpty()
        scope.launch { onPremium(owned.isNotEmpty()) }
    }

    companion object {
        private const val LIFETIME_ID = "crayonkit_forever"
        private const val MONTHLY_ID = "crayonkit_monthly"
    }
}
