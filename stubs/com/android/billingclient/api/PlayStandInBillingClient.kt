/*
 * Stand-in for Google Play's billing service, for tests and examples only; it is not built into
 * the library. Play's service can't run here, and the billing library reaches it only through a
 * private binder, so this BillingClient answers in its place: it connects at once, answers
 * product-details queries from a catalogue of Play's product-details JSON that its creator hands
 * in (ids it doesn't hold come back unfetched), holds no purchases, and answers every launched
 * purchase unpaid (USER_CANCELED to its PurchasesUpdatedListener). Members that no job calls throw.
 */
package com.android.billingclient.api

import android.app.Activity
import org.json.JSONObject

open class PlayStandInBillingClient(
    protected val purchasesUpdatedListener: PurchasesUpdatedListener,
    productDetailsJson: List<String>,
) : BillingClient() {
    // ProductDetails is built from Play's JSON only inside this package.
    private val catalogue = productDetailsJson.map { ProductDetails(it) }
    private var connectionState = ConnectionState.DISCONNECTED

    override fun startConnection(listener: BillingClientStateListener) {
        connectionState = ConnectionState.CONNECTED
        listener.onBillingSetupFinished(result(BillingResponseCode.OK))
    }

    override fun endConnection() {
        connectionState = ConnectionState.CLOSED
    }

    override fun isReady(): Boolean = connectionState == ConnectionState.CONNECTED

    override fun getConnectionState(): Int = connectionState

    override fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        val found = mutableListOf<ProductDetails>()
        val unfetched = mutableListOf<UnfetchedProduct>()
        // The library names these getters zza (the query's products; a product's id) and zzb (its type).
        for (product in params.zza().filterIsInstance<QueryProductDetailsParams.Product>()) {
            val details = catalogue.find { it.productId == product.zza() && it.productType == product.zzb() }
            if (details != null) {
                found += details
            } else {
                unfetched += UnfetchedProduct.fromJson(
                    JSONObject().put("productId", product.zza()).put("type", product.zzb()).toString(),
                )
            }
        }
        listener.onProductDetailsResponse(result(BillingResponseCode.OK), QueryProductDetailsResult.create(found, unfetched))
    }

    override fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), emptyList())
    }

    override fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null)
        return result(BillingResponseCode.OK)
    }

    protected fun result(code: Int): BillingResult = BillingResult.newBuilder().setResponseCode(code).build()

    private fun notOffered(): Nothing = throw UnsupportedOperationException("Not offered by the Play stand-in")

    override fun isFeatureSupported(feature: String): BillingResult = notOffered()
    override fun showAlternativeBillingOnlyInformationDialog(
        activity: Activity,
        listener: AlternativeBillingOnlyInformationDialogListener,
    ): BillingResult = notOffered()
    override fun showExternalOfferInformationDialog(
        activity: Activity,
        listener: ExternalOfferInformationDialogListener,
    ): BillingResult = notOffered()
    override fun showInAppMessages(
        activity: Activity,
        params: InAppMessageParams,
        listener: InAppMessageResponseListener,
    ): BillingResult = notOffered()
    override fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) = notOffered()
    override fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) = notOffered()
    override fun createAlternativeBillingOnlyReportingDetailsAsync(listener: AlternativeBillingOnlyReportingDetailsListener) =
        notOffered()
    override fun createBillingProgramReportingDetailsAsync(
        params: BillingProgramReportingDetailsParams,
        listener: BillingProgramReportingDetailsListener,
    ) = notOffered()
    override fun createExternalOfferReportingDetailsAsync(listener: ExternalOfferReportingDetailsListener) = notOffered()
    override fun getBillingChoiceInfoAsync(params: GetBillingChoiceInfoParams, listener: BillingChoiceInfoResponseListener) =
        notOffered()
    override fun getBillingConfigAsync(params: GetBillingConfigParams, listener: BillingConfigResponseListener) = notOffered()
    override fun isAlternativeBillingOnlyAvailableAsync(listener: AlternativeBillingOnlyAvailabilityListener) = notOffered()
    override fun isBillingProgramAvailableAsync(program: Int, listener: BillingProgramAvailabilityListener) = notOffered()
    override fun isExternalOfferAvailableAsync(listener: ExternalOfferAvailabilityListener) = notOffered()
    override fun launchExternalLink(
        activity: Activity,
        params: LaunchExternalLinkParams,
        listener: LaunchExternalLinkResponseListener,
    ) = notOffered()
    override fun showBillingProgramInformationDialog(
        activity: Activity,
        params: BillingProgramInformationDialogParams,
        listener: BillingProgramInformationDialogListener,
    ) = notOffered()
}
