/*
 * Wraps Google Play Billing for one app. initConnection builds a BillingClient through the factory
 * and waits for its setup answer, fetchProducts queries product details and caches them by product
 * ID, and requestPurchase buys from a copy of that cache. Fetches and purchases throw
 * ServiceDisconnected until a client exists. Only one purchase runs at a time: its owner sits in
 * pendingPurchase under purchaseLifecycleLock from attachPurchaseCallback until Play's answer, the
 * resume fallback, a disconnect or an abandon releases it. Every purchase that Play reports OK
 * also goes to the update flow, and suspended ones go to the billing-issue flow as well.
 */
package io.github.tortetro.kmpiap

import android.app.Activity
import android.content.Context
import android.net.Uri
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingFlowParams.ProductDetailsParams.SubscriptionProductReplacementParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.DeveloperBillingOptionParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import io.github.tortetro.kmpiap.openiap.AndroidSubscriptionOfferInput
import io.github.tortetro.kmpiap.openiap.BillingProgramAndroid
import io.github.tortetro.kmpiap.openiap.DeveloperBillingLaunchModeAndroid
import io.github.tortetro.kmpiap.openiap.DeveloperBillingOptionParamsAndroid
import io.github.tortetro.kmpiap.openiap.ErrorCode
import io.github.tortetro.kmpiap.openiap.Purchase
import io.github.tortetro.kmpiap.openiap.PurchaseError
import io.github.tortetro.kmpiap.openiap.PurchaseUpdatedListenerOptions
import io.github.tortetro.kmpiap.openiap.SubscriptionProductReplacementParamsAndroid
import io.github.tortetro.kmpiap.openiap.SubscriptionReplacementModeAndroid
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import com.android.billingclient.api.Purchase as BillingPurchase

/**
 * Google Play in-app purchases for an Android app. The BillingClient is made by
 * [billingClientFactory] with this class's PurchasesUpdatedListener; by default it is Play's own.
 * After a launch that Play accepted, a result that has not come within [purchaseResumeFallbackMillis]
 * is looked for among Play's purchases.
 */
class InAppPurchaseAndroid(
    private val context: Context,
    private val billingClientFactory: (Context, PurchasesUpdatedListener) -> BillingClient = { appContext, listener ->
        BillingClient.newBuilder(appContext)
            .setListener(listener)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .build()
    },
    private val purchaseResumeFallbackMillis: Long = 30_000L,
) {
    /** One per purchase request; a disconnect records its error here. */
    internal class PurchaseRequestLifecycle {
        /**
         * Set by failPendingPurchaseOnDisconnect just before the callback gets the same error, so
         * whoever holds the lifecycle can still read why the request ended.
         */
        val disconnectError = AtomicReference<PurchaseError?>(null)
    }

    // Set at launch: productType picks the fallback's purchase query, targetSkus filters it and
    // supplies the error's productId, and launchStartedAtMillis is compared with Play's
    // purchaseTime in milliseconds, so a purchase made before the launch is never taken as this
    // request's result.
    internal data class PendingPurchaseMetadata(
        val productType: String,
        val targetSkus: List<String>,
        val launchStartedAtMillis: Double,
    )

    /** The request in the purchase slot; metadata is set once its billing flow launches. */
    internal data class PendingPurchaseOwner(
        val lifecycle: PurchaseRequestLifecycle,
        val client: BillingClient,
        val callback: (Result<List<Purchase>>) -> Unit,
        val metadata: PendingPurchaseMetadata? = null,
    )

    // Volatile, so Play's listeners and fallback coroutines on other threads see the latest
    // client; the setup and disconnect callbacks compare against it to ignore a client that has
    // been replaced.
    @Volatile
    internal var billingClient: BillingClient? = null

    // Only ever set for the current client; setup and disconnect callbacks from a replaced client
    // leave it alone.
    @Volatile
    internal var isConnected = false

    // Each access to pendingPurchase in this class is inside this monitor; JVM monitors are
    // reentrant, so abandonPendingPurchaseFlow can call ownsPendingPurchaseRequest while already
    // holding it.
    internal val purchaseLifecycleLock = Any()

    /** The one purchase slot, guarded by purchaseLifecycleLock. */
    internal var pendingPurchase: PendingPurchaseOwner? = null

    // Keyed by productId; a later fetch of the same SKU overwrites its entry, and nothing here
    // removes entries.
    private val productDetailsBySku = ConcurrentHashMap<String, ProductDetails>()
    // With replay 0, a purchase emitted while nobody collects is lost; with collectors, tryEmit
    // drops values once 64 sit unread instead of blocking Play's listener.
    private val purchaseUpdates = MutableSharedFlow<Purchase>(extraBufferCapacity = 64)
    private val billingIssues = MutableSharedFlow<Purchase>(extraBufferCapacity = 64)
    // SupervisorJob keeps one failed fallback coroutine from cancelling the others.
    private val fallbackScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Each purchase that Play reports. */
    val purchaseUpdatedListener: Flow<Purchase> = purchaseUpdates.asSharedFlow()

    /** Each subscription purchase that Play reports suspended: its payment has a problem. */
    val subscriptionBillingIssueListener: Flow<Purchase> = billingIssues.asSharedFlow()

    // Passed to every client the factory builds; purchases are converted first, so the flows and
    // the waiting request both get this library's Purchase.
    private val purchasesUpdatedListener = PurchasesUpdatedListener { result, billingPurchases ->
        val purchases = billingPurchases.orEmpty().map { it.toOpenIapPurchase() }
        // Only an OK answer feeds the flows; an error answer still reaches the waiting request
        // below.
        if (result.responseCode == BillingResponseCode.OK) {
            purchases.forEach { purchase ->
                purchaseUpdates.tryEmit(purchase)
                // A suspended purchase is emitted on both flows.
                if (purchase.isSuspended) billingIssues.tryEmit(purchase)
            }
        }
        // Only a request whose billing flow was launched is waiting for Play's answer.
        val owner = synchronized(purchaseLifecycleLock) {
            // A request that claimed the slot but has not launched yet has no metadata, so it
            // keeps the slot and this answer reaches only the flows.
            pendingPurchase?.takeIf { it.metadata != null }?.also { pendingPurchase = null }
        } ?: return@PurchasesUpdatedListener
        // The callback runs after the lock is released.
        owner.callback(
            if (result.responseCode == BillingResponseCode.OK) {
                Result.success(purchases)
            } else {
                // The productId is filled only for a single target SKU: ["premium"] gives
                // "premium", while ["premium","monthly"] gives null.
                Result.failure(PurchaseException(result.toPurchaseUpdateError(owner.metadata?.targetSkus?.singleOrNull())))
            },
        )
    }

    /** Connects to Play: true once connected, or PurchaseException with Play's answer. */
    suspend fun initConnection(): Boolean {
        // Reuses the current client only while it is both marked connected and ready; otherwise a
        // new client replaces it, and the identity checks below then ignore callbacks from the old
        // one.
        if (isConnected && billingClient?.isReady == true) return true
        val client = billingClientFactory(context, purchasesUpdatedListener)
        billingClient = client
        return suspendCancellableCoroutine { cont ->
            client.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(result: BillingResult) {
                    val connected = result.responseCode == BillingResponseCode.OK
                    // Only the current client's answer changes isConnected; once the continuation
                    // has resumed or been cancelled, later setup answers do nothing more.
                    if (billingClient === client) isConnected = connected
                    if (!cont.isActive) return
                    if (connected) {
                        cont.resume(true)
                    } else {
                        // Setup failures become a PurchaseException with no productId, such as
                        // BillingUnavailable.
                        cont.resumeWithException(PurchaseException(result.toPurchaseUpdateError(null)))
                    }
                }

                override fun onBillingServiceDisconnected() {
                    // A disconnect reported by a replaced or ended client is ignored.
                    if (billingClient !== client) return
                    isConnected = false
                    // A lost service fails the request in the slot with ServiceDisconnected,
                    // whether or not it has launched.
                    failPendingPurchaseOnDisconnect()
                }
            })
        }
    }

    /** Ends the connection; a purchase still waiting for Play fails with ServiceDisconnected. */
    fun endConnection() {
        // Does nothing when never connected or already ended.
        val client = billingClient ?: return
        // Cleared before endConnection, so a disconnect callback from this client returns early,
        // and fetchProducts and requestPurchase now throw ServiceDisconnected.
        billingClient = null
        isConnected = false
        client.endConnection()
        // Unlike Play's answer, this also fails a request that has not launched yet.
        failPendingPurchaseOnDisconnect()
    }

    /**
     * Fetches the details of [skus] as "inapp", "subs" or "all" (both queries side by side) and
     * keeps them for a later purchase. SKUs that Play doesn't hold are left out; when both types
     * are asked for, one type's failure still returns the other's details.
     */
    suspend fun fetchProducts(skus: List<String>, type: String = "all"): List<ProductDetails> {
        // A wrong type throws IllegalArgumentException, not PurchaseException.
        require(type == "inapp" || type == "subs" || type == "all") { "Unknown product type: $type" }
        // The error names the SKU only when exactly one was asked for.
        val client = billingClient ?: throw PurchaseException(notConnectedError(skus.singleOrNull()))
        val queries = buildList<suspend (CoroutineScope) -> Result<ProductQueryOutcome>> {
            // The in-app query is added first, so with "all" the in-app details come first in the
            // result.
            if (type != "subs") add(QueryInAppOutcomeLambda { queryProductDetails(client, skus, BillingClient.ProductType.INAPP) })
            if (type != "inapp") add(QuerySubscriptionsOutcomeLambda { queryProductDetails(client, skus, BillingClient.ProductType.SUBS) })
        }
        // The queries run concurrently and each yields a Result, so a failed type arrives as a
        // failure value beside the other type's details.
        val outcomes = coroutineScope { queries.map { query -> async { query(this) } }.awaitAll() }
        // Rethrows only when every query failed, with the first query's exception: for "all", that
        // is the in-app failure. With in-app OK and subs failing, only the in-app details come
        // back.
        if (outcomes.all { it.isFailure }) outcomes.first().getOrThrow()
        val details = outcomes.flatMap { it.getOrNull()?.productDetails.orEmpty() }
        // Cached so that a later requestPurchase can find the details by SKU.
        details.forEach { productDetailsBySku[it.productId] = it }
        return details
    }

    /**
     * Buys [skus] of [type] ("inapp" or "subs") from details fetched before, and returns the
     * purchases that Play reports, or throws PurchaseException.
     */
    suspend fun requestPurchase(
        activity: Activity,
        skus: List<String>,
        type: String,
        subscriptionOffers: List<AndroidSubscriptionOfferInput> = emptyList(),
        replacementParams: SubscriptionProductReplacementParamsAndroid? = null,
        oneTimePurchaseOfferToken: String? = null,
        isOfferPersonalized: Boolean? = null,
        obfuscatedAccountId: String? = null,
        obfuscatedProfileId: String? = null,
        purchaseToken: String? = null,
        originalExternalTransactionId: String? = null,
        developerBillingOption: DeveloperBillingOptionParamsAndroid? = null,
    ): List<Purchase> {
        val client = billingClient ?: throw PurchaseException(notConnectedError(skus.singleOrNull()))
        val lifecycle = PurchaseRequestLifecycle()
        // Whatever callback it holds when the catch runs is released from the slot.
        val expectedCallback = AtomicReference<((Result<List<Purchase>>) -> Unit)?>()
        // Read in the catch to tell a failure before the launch from one after it.
        val didLaunchBillingFlow = AtomicBoolean(false)
        try {
            // Passes a copy of the product cache, so a fetch running meanwhile can't change the
            // details this request uses.
            return purchaseLaunchFlow(
                lifecycle, client, productDetailsBySku.toMap(), type, replacementParams, subscriptionOffers,
                oneTimePurchaseOfferToken, isOfferPersonalized, obfuscatedAccountId, obfuscatedProfileId,
                purchaseToken, originalExternalTransactionId, developerBillingOption, skus, activity,
                expectedCallback, didLaunchBillingFlow, AtomicReference(),
            )
        } catch (t: Throwable) {
            // A request that threw or was cancelled before its launch gives the slot back.
            if (!didLaunchBillingFlow.get()) expectedCallback.get()?.let { abandonPendingPurchaseFlow(lifecycle, it) }
            // Every failure is rethrown, cancellation included, after any release.
            throw t
        }
    }

    /** Waits for the next purchase that Play reports; a later one needs another call. */
    suspend fun nextPurchaseUpdate(options: PurchaseUpdatedListenerOptions = PurchaseUpdatedListenerOptions()): Purchase =
        PurchaseUpdatedHandler(this)(options)

    /** Waits for the next subscription purchase that Play reports suspended. */
    suspend fun nextSubscriptionBillingIssue(): Purchase = SubscriptionBillingIssueHandler(this)()

    /** Claims the purchase slot; a non-null return is a result that is already final. */
    internal fun attachPurchaseCallback(
        lifecycle: PurchaseRequestLifecycle,
        callback: (Result<List<Purchase>>) -> Unit,
    ): Result<List<Purchase>>? = synchronized(purchaseLifecycleLock) {
        // The client is read and the slot is decided under one lock, so two concurrent requests
        // can never both claim it.
        val client = billingClient
        when {
            client == null -> Result.failure(PurchaseException(notConnectedError(null)))
            // A second request is refused rather than queued: it fails with
            // ErrorCode.PurchaseError while the first keeps the slot.
            pendingPurchase != null -> Result.failure(
                PurchaseException(PurchaseError(ErrorCode.PurchaseError, "Another purchase is already in progress")),
            )
            else -> {
                // No metadata yet, so the purchases listener won't hand this owner an answer until
                // its launch sets it.
                pendingPurchase = PendingPurchaseOwner(lifecycle, client, callback)
                null
            }
        }
    }

    internal fun ownsPendingPurchaseRequest(
        lifecycle: PurchaseRequestLifecycle,
        callback: (Result<List<Purchase>>) -> Unit,
    ): Boolean = synchronized(purchaseLifecycleLock) {
        // Matches by identity on both lifecycle and callback; false when the slot is empty or held
        // by another request.
        pendingPurchase?.let { it.lifecycle === lifecycle && it.callback === callback } == true
    }

    /** Releases the slot if this callback holds it, then hands the result on. */
    internal fun completePendingPurchaseFlow(
        callback: (Result<List<Purchase>>) -> Unit,
        result: Result<List<Purchase>>,
    ) {
        synchronized(purchaseLifecycleLock) {
            // The identity check keeps a late result from clearing a newer request's slot.
            if (pendingPurchase?.callback === callback) pendingPurchase = null
        }
        // Called outside the lock, so whatever the callback does never runs while the slot's lock
        // is held.
        callback(result)
    }

    internal fun failPendingPurchaseFlow(
        lifecycle: PurchaseRequestLifecycle,
        callback: (Result<List<Purchase>>) -> Unit,
        error: PurchaseError,
    ) {
        // Releases the slot only if this request still owns it; the failure is delivered either
        // way.
        abandonPendingPurchaseFlow(lifecycle, callback)
        callback(Result.failure(PurchaseException(error)))
    }

    /** Releases the slot without a result. */
    internal fun abandonPendingPurchaseFlow(
        lifecycle: PurchaseRequestLifecycle,
        callback: (Result<List<Purchase>>) -> Unit,
    ) {
        synchronized(purchaseLifecycleLock) {
            if (ownsPendingPurchaseRequest(lifecycle, callback)) pendingPurchase = null
        }
    }

    /**
     * If the launched request still has no result after a while, asks its client for the product
     * type's purchases and completes it with those of its SKUs made since the launch. With none
     * found, the request goes on waiting for Play's answer.
     */
    internal fun schedulePurchaseResumeFallback(owner: PendingPurchaseOwner) {
        // A request that never launched has no metadata and gets no fallback.
        val metadata = owner.metadata ?: return
        fallbackScope.launch {
            delay(purchaseResumeFallbackMillis)
            // Skips the query when the request was already answered, failed or replaced during the
            // wait.
            if (!ownsPendingPurchaseRequest(owner.lifecycle, owner.callback)) return@launch
            val params = QueryPurchasesParams.newBuilder().setProductType(metadata.productType).build()
            owner.client.queryPurchasesAsync(params) { result, billingPurchases ->
                if (result.responseCode != BillingResponseCode.OK) return@queryPurchasesAsync
                // With a launch at 1000000, a premium purchase timed 999000 is an older one and is
                // skipped, while one at 1000500 is recovered.
                val recovered = billingPurchases.filter { purchase ->
                    purchase.products.any { it in metadata.targetSkus } &&
                        purchase.purchaseTime.toDouble() >= metadata.launchStartedAtMillis
                }
                // Checked again because Play's answer or a disconnect can take the slot while the
                // query runs; an empty match leaves the request waiting.
                if (recovered.isNotEmpty() && ownsPendingPurchaseRequest(owner.lifecycle, owner.callback)) {
                    completePendingPurchaseFlow(owner.callback, Result.success(recovered.map { it.toOpenIapPurchase() }))
                }
            }
        }
    }

    // Every requested token must be among the available ones; an empty request list passes.
    internal fun areValidKmpSubscriptionOfferTokens(kmpOfferTokens: List<String>, availableOfferTokens: List<String>): Boolean =
        kmpOfferTokens.all { it in availableOfferTokens }

    // A null token never matches.
    internal fun isValidKmpSubscriptionOfferToken(offerToken: String?, availableOfferTokens: List<String>): Boolean =
        offerToken != null && offerToken in availableOfferTokens

    // Exact string membership; an empty available list rejects every token.
    internal fun isValidKmpOneTimeOfferToken(offerToken: String, availableOfferTokens: List<String>): Boolean =
        offerToken in availableOfferTokens

    /** The product-level replacement mode; null leaves the builder's default. */
    internal fun mapReplacementMode(mode: SubscriptionReplacementModeAndroid): Int? = when (mode) {
        // Unknown leaves the mode unset rather than picking one.
        SubscriptionReplacementModeAndroid.UnknownReplacementMode -> null
        SubscriptionReplacementModeAndroid.WithTimeProration -> SubscriptionProductReplacementParams.ReplacementMode.WITH_TIME_PRORATION
        SubscriptionReplacementModeAndroid.ChargeProratedPrice -> SubscriptionProductReplacementParams.ReplacementMode.CHARGE_PRORATED_PRICE
        SubscriptionReplacementModeAndroid.WithoutProration -> SubscriptionProductReplacementParams.ReplacementMode.WITHOUT_PRORATION
        SubscriptionReplacementModeAndroid.ChargeFullPrice -> SubscriptionProductReplacementParams.ReplacementMode.CHARGE_FULL_PRICE
        SubscriptionReplacementModeAndroid.Deferred -> SubscriptionProductReplacementParams.ReplacementMode.DEFERRED
        SubscriptionReplacementModeAndroid.KeepExisting -> SubscriptionProductReplacementParams.ReplacementMode.KEEP_EXISTING
    }

    /**
     * The update-level replacement mode of a subscription update: none when per-product
     * replacement params carry it, or when nothing is updated.
     */
    internal fun resolveSubscriptionReplacementMode(
        purchaseToken: String?,
        originalExternalTransactionId: String?,
        hasReplacementParams: Boolean,
    ): Int? =
        if (hasReplacementParams || (purchaseToken.isNullOrEmpty() && originalExternalTransactionId.isNullOrEmpty())) {
            // Returns null when per-product params already carry the mode, or when both the token
            // and the external transaction ID are null or empty.
            null
        } else {
            // Example: purchaseToken "tok" without replacement params gives WITH_TIME_PRORATION.
            BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITH_TIME_PRORATION
        }

    // Always sets the billing program; the external transaction token, launch mode and link go in
    // only when given, and the built params are then set on the flow builder.
    internal fun applyDeveloperBillingOption(
        builder: BillingFlowParams.Builder,
        option: DeveloperBillingOptionParamsAndroid,
    ) {
        val params = DeveloperBillingOptionParams.newBuilder().setBillingProgram(
            when (option.billingProgram) {
                BillingProgramAndroid.UnspecifiedBillingProgram -> BillingClient.BillingProgram.UNSPECIFIED_BILLING_PROGRAM
                BillingProgramAndroid.ExternalContentLink -> BillingClient.BillingProgram.EXTERNAL_CONTENT_LINK
                BillingProgramAndroid.ExternalOffer -> BillingClient.BillingProgram.EXTERNAL_OFFER
                BillingProgramAndroid.ExternalPayments -> BillingClient.BillingProgram.EXTERNAL_PAYMENTS
                BillingProgramAndroid.BillingChoice -> BillingClient.BillingProgram.BILLING_CHOICE
            },
        )
        option.externalTransactionToken?.let { params.setExternalTransactionToken(it) }
        option.launchMode?.let { mode ->
            params.setLaunchMode(
                when (mode) {
                    DeveloperBillingLaunchModeAndroid.LaunchModeUnspecified -> DeveloperBillingOptionParams.LaunchMode.LAUNCH_MODE_UNSPECIFIED
                    DeveloperBillingLaunchModeAndroid.LaunchInExternalBrowserOrApp ->
                        DeveloperBillingOptionParams.LaunchMode.LAUNCH_IN_EXTERNAL_BROWSER_OR_APP
                    DeveloperBillingLaunchModeAndroid.CallerWillLaunchLink -> DeveloperBillingOptionParams.LaunchMode.CALLER_WILL_LAUNCH_LINK
                },
            )
        }
        option.linkUri?.let { params.setLinkUri(Uri.parse(it)) }
        builder.enableDeveloperBillingOption(params.build())
    }

    // Maps Play's response code onto ErrorCode; codes not listed, OK included, become Unknown.
    internal fun BillingResult.toPurchaseUpdateError(productId: String?): PurchaseError {
        val code = when (responseCode) {
            BillingResponseCode.USER_CANCELED -> ErrorCode.UserCancelled
            BillingResponseCode.SERVICE_DISCONNECTED -> ErrorCode.ServiceDisconnected
            BillingResponseCode.SERVICE_TIMEOUT -> ErrorCode.ServiceTimeout
            BillingResponseCode.FEATURE_NOT_SUPPORTED -> ErrorCode.FeatureNotSupported
            BillingResponseCode.SERVICE_UNAVAILABLE -> ErrorCode.ServiceUnavailable
            BillingResponseCode.BILLING_UNAVAILABLE -> ErrorCode.BillingUnavailable
            BillingResponseCode.ITEM_UNAVAILABLE -> ErrorCode.ItemUnavailable
            BillingResponseCode.DEVELOPER_ERROR -> ErrorCode.DeveloperError
            BillingResponseCode.ERROR -> ErrorCode.PurchaseError
            BillingResponseCode.ITEM_ALREADY_OWNED -> ErrorCode.AlreadyOwned
            BillingResponseCode.ITEM_NOT_OWNED -> ErrorCode.ItemNotOwned
            BillingResponseCode.NETWORK_ERROR -> ErrorCode.NetworkError
            else -> ErrorCode.Unknown
        }
        val debug = debugMessage.orEmpty()
        // Response code 12 with an empty debug message gives the message "Billing response code
        // 12" and a null debugMessage; a non-empty debug message fills both.
        return PurchaseError(code, debug.ifEmpty { "Billing response code $responseCode" }, productId, debug.ifEmpty { null })
    }

    // One product entry per SKU, all of the same type, in a single query.
    private suspend fun queryProductDetails(client: BillingClient, skus: List<String>, productType: String): ProductQueryOutcome {
        val params = QueryProductDetailsParams.newBuilder().setProductList(
            skus.map { QueryProductDetailsParams.Product.newBuilder().setProductId(it).setProductType(productType).build() },
        ).build()
        return suspendCancellableCoroutine { cont ->
            client.queryProductDetailsAsync(params) { result, queryResult ->
                if (result.responseCode == BillingResponseCode.OK) {
                    // SKUs that Play doesn't hold are missing from productDetailsList, so the
                    // result can be shorter than skus.
                    cont.resume(ProductQueryOutcome(queryResult.productDetailsList))
                } else {
                    // The error names the SKU only for a single-SKU query.
                    cont.resumeWithException(PurchaseException(result.toPurchaseUpdateError(skus.singleOrNull())))
                }
            }
        }
    }

    private fun failPendingPurchaseOnDisconnect() {
        // Takes the owner whether or not it launched and clears the slot under the lock, so this
        // failure is delivered once even when endConnection and a disconnect callback both arrive.
        val owner = synchronized(purchaseLifecycleLock) { pendingPurchase?.also { pendingPurchase = null } } ?: return
        val error = PurchaseError(
            ErrorCode.ServiceDisconnected,
            "Billing service disconnected",
            owner.metadata?.targetSkus?.singleOrNull(),
        )
        // Recorded on the lifecycle before the callback runs.
        owner.lifecycle.disconnectError.set(error)
        owner.callback(Result.failure(PurchaseException(error)))
    }

    private fun notConnectedError(productId: String?) =
        PurchaseError(ErrorCode.ServiceDisconnected, "Billing client is not connected", productId)

    // purchaseTime becomes a Double in the same milliseconds that the fallback compares against.
    private fun BillingPurchase.toOpenIapPurchase() = Purchase(
        productIds = products,
        purchaseToken = purchaseToken,
        orderId = orderId,
        purchaseState = purchaseState,
        purchaseTime = purchaseTime.toDouble(),
        isAutoRenewing = isAutoRenewing,
        isAcknowledged = isAcknowledged,
        isSuspended = isSuspended,
    )
}
