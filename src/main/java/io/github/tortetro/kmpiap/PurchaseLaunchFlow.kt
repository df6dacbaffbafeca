/*
 * Builds and launches a Google Play Billing purchase flow as a suspending call, and finishes the
 * coroutine through one callback that resumes it only while it is still active. The callback is
 * first attached to the request lifecycle, which can end the call at once with an earlier result
 * or a recorded disconnect error. Each target SKU then becomes a ProductDetailsParams with
 * validated offer tokens, and the whole request gains personalization, account ids, subscription
 * update data and any developer billing option. Under purchaseLifecycleLock the code then rechecks
 * ownership and connection against the shared pendingPurchase, billingClient and isConnected state
 * before it calls launchBillingFlow. Errors go through failPendingPurchaseFlow, and a successful
 * launch schedules a resume fallback.
 */
package io.github.tortetro.kmpiap

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ProductDetails
import io.github.tortetro.kmpiap.openiap.AndroidSubscriptionOfferInput
import io.github.tortetro.kmpiap.openiap.DeveloperBillingOptionParamsAndroid
import io.github.tortetro.kmpiap.openiap.ErrorCode
import io.github.tortetro.kmpiap.openiap.Purchase
import io.github.tortetro.kmpiap.openiap.PurchaseError
import io.github.tortetro.kmpiap.openiap.SubscriptionProductReplacementParamsAndroid
import io.github.tortetro.kmpiap.openiap.SubscriptionReplacementModeAndroid
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The three atomic parameters are written for the caller: expectedCallback gets the callback of
 * this request, didLaunchBillingFlow is set just before the launch call, and launchStartedAtMillis
 * gets the launch timestamp.
 */
internal suspend fun InAppPurchaseAndroid.purchaseLaunchFlow(
    lifecycle: InAppPurchaseAndroid.PurchaseRequestLifecycle,
    client: BillingClient,
    productDetailsBySku: Map<String, ProductDetails>,
    desiredProductType: String,
    replacementParams: SubscriptionProductReplacementParamsAndroid?,
    subscriptionOffers: List<AndroidSubscriptionOfferInput>,
    oneTimePurchaseOfferToken: String?,
    isOfferPersonalized: Boolean?,
    obfuscatedAccountId: String?,
    obfuscatedProfileId: String?,
    purchaseToken: String?,
    originalExternalTransactionId: String?,
    developerBillingOption: DeveloperBillingOptionParamsAndroid?,
    targetSkus: List<String>,
    activity: Activity,
    expectedCallback: AtomicReference<((Result<List<Purchase>>) -> Unit)?>,
    didLaunchBillingFlow: AtomicBoolean,
    launchStartedAtMillis: AtomicReference<Double?>,
): List<Purchase> =
                suspendCancellableCoroutine<List<Purchase>> cont@{ cont ->
                    val callback: (Result<List<Purchase>>) -> Unit = { result ->
                        if (cont.isActive) cont.resumeWith(result)
                    }
                    // Later ownership checks compare this exact lambda by identity, so the same
                    // instance must be stored here, attached to the lifecycle and placed in the
                    // pending owner.
                    expectedCallback.set(callback)

                    // A non-null value means the request already has a final result, so it is
                    // delivered at once and nothing is launched.
                    attachPurchaseCallback(lifecycle, callback)?.let { terminalResult ->
                        callback(terminalResult)
                        return@cont
                    }

                    // A disconnect recorded on the lifecycle before launch ends the request with
                    // that error, wrapped in PurchaseException.
                    lifecycle.disconnectError.get()?.let { disconnectError ->
                        completePendingPurchaseFlow(
                            callback,
                            Result.failure(PurchaseException(disconnectError)),
                        )
                        return@cont
                    }

                    // Params are added in targetSkus order, so the product order sent to billing
                    // follows the caller's SKU list.
                    val billingParams = mutableListOf<BillingFlowParams.ProductDetailsParams>()
                    var hasInvalidOffer = false
                    // Caller offers are grouped per SKU, keeping their input order, so the first
                    // token given for a SKU is the one chosen below.
                    val kmpOffersBySku = subscriptionOffers.groupBy { it.sku }

                    for (sku in targetSkus) {
                        // A SKU without fetched details is skipped without an error, so the params
                        // list can end up shorter than targetSkus or even empty.
                        val productDetails = productDetailsBySku[sku] ?: continue

                        val productParamsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetails)

                        // "subs" is the Play Billing product type string for subscriptions; any
                        // other type takes the one-time branch.
                        if (desiredProductType == "subs") {
                            val availableOfferTokens =
                                            productDetails.subscriptionOfferDetails?.map { it.offerToken } ?: emptyList()
                            val kmpOffers = kmpOffersBySku[productDetails.productId] ?: emptyList()
                            val kmpOfferTokens = kmpOffers.map { it.offerToken }
                            // This check runs only when the caller passed any offers at all, even
                            // if those offers belong to other SKUs.
                            if (subscriptionOffers.isNotEmpty() && !areValidKmpSubscriptionOfferTokens(kmpOfferTokens, availableOfferTokens)) {
                                failPendingPurchaseFlow(
                                    lifecycle,
                                    callback,
                                    PurchaseError(
                                        code = ErrorCode.SkuOfferMismatch,
                                        message = "Offer token mismatch for ${productDetails.productId}",
                                    )
                                )
                                hasInvalidOffer = true
                                break
                            }
                            // With no caller offers the product's first offer is used; with offers
                            // given, the first caller token for this SKU is used. For example,
                            // offers for SKU "a" only leave SKU "b" with a null token here, and
                            // the validator decides on it.
                            val resolvedOfferToken = if (subscriptionOffers.isEmpty()) {
                                productDetails.subscriptionOfferDetails?.firstOrNull()?.offerToken
                            } else {
                                kmpOfferTokens.firstOrNull()
                            }
                            if (!isValidKmpSubscriptionOfferToken(resolvedOfferToken, availableOfferTokens)) {
                                failPendingPurchaseFlow(
                                    lifecycle,
                                    callback,
                                    PurchaseError(
                                        code = ErrorCode.SkuOfferMismatch,
                                        message = "Offer token mismatch for ${productDetails.productId}",
                                    )
                                )
                                hasInvalidOffer = true
                                break
                            }
                            // checkNotNull throws IllegalStateException on null instead of passing
                            // a null token to the builder.
                            val selectedOfferToken = checkNotNull(resolvedOfferToken)

                            // Add subscription replacement params if available
                            replacementParams?.let {
                                // Replacement data is attached per product: the old product id is
                                // always set, while the mode is set only when mapReplacementMode
                                // returns a value.
                                val replacementParamsBuilder =
                                                BillingFlowParams.ProductDetailsParams.SubscriptionProductReplacementParams
                                                        .newBuilder()
                                                        .setOldProductId(it.oldProductId)

                                mapReplacementMode(it.replacementMode)?.let { mode -> replacementParamsBuilder.setReplacementMode(mode) }

                                productParamsBuilder.setSubscriptionProductReplacementParams(
                                                replacementParamsBuilder.build(),
                                        )
                            }

                            // The offer token is set unless the replacement mode is KeepExisting
                            val shouldSetOfferToken =
                                            replacementParams?.replacementMode !=
                                                            SubscriptionReplacementModeAndroid.KeepExisting

                            // With no replacementParams the comparison is null != KeepExisting,
                            // which is true, so the token is set.
                            if (shouldSetOfferToken) {
                                productParamsBuilder.setOfferToken(selectedOfferToken)
                            }
                        } else if (oneTimePurchaseOfferToken != null) {
                            // Offers without a token are dropped by mapNotNull. When the caller
                            // gave no one-time token, this branch is skipped and no offer token is
                            // set.
                            val oneTimeOffers = productDetails.oneTimePurchaseOfferDetailsList?.mapNotNull { it.offerToken } ?: emptyList()
                            if (!isValidKmpOneTimeOfferToken(oneTimePurchaseOfferToken, oneTimeOffers)) {
                                failPendingPurchaseFlow(
                                    lifecycle,
                                    callback,
                                    PurchaseError(
                                        code = ErrorCode.SkuOfferMismatch,
                                        message = "Offer token mismatch for ${productDetails.productId}",
                                    )
                                )
                                hasInvalidOffer = true
                                break
                            }
                            productParamsBuilder.setOfferToken(oneTimePurchaseOfferToken)
                        }

                        // Reached only when the product passed its offer checks, or when no token
                        // was asked for.
                        billingParams.add(productParamsBuilder.build())
                    }

                    // The failure has already been delivered inside the loop, and break leaves
                    // only the for loop, so this flag is what stops the launch.
                    if (hasInvalidOffer) {
                        return@cont
                    }

                    val billingFlowParamsBuilder =
                                    BillingFlowParams.newBuilder().setProductDetailsParamsList(billingParams)

                    // Only an explicit true is passed on; null and false leave the builder's
                    // default.
                    if (isOfferPersonalized == true) {
                        billingFlowParamsBuilder.setIsOfferPersonalized(true)
                    }

                    obfuscatedAccountId?.let { billingFlowParamsBuilder.setObfuscatedAccountId(it) }
                    obfuscatedProfileId?.let { billingFlowParamsBuilder.setObfuscatedProfileId(it) }

                    // Empty strings count as absent, so "" for both values adds no update params.
                    val hasSubscriptionUpdateSource = !purchaseToken.isNullOrEmpty() ||
                            !originalExternalTransactionId.isNullOrEmpty()

                    // Update params are used only for subscriptions. If
                    // resolveSubscriptionReplacementMode returns null, no replacement mode is set
                    // on them.
                    if (desiredProductType == "subs" && hasSubscriptionUpdateSource) {
                        val updateBuilder = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                        if (!purchaseToken.isNullOrEmpty()) {
                            updateBuilder.setOldPurchaseToken(purchaseToken)
                        }
                        if (!originalExternalTransactionId.isNullOrEmpty()) {
                            updateBuilder.setOriginalExternalTransactionId(originalExternalTransactionId)
                        }

                        resolveSubscriptionReplacementMode(
                            purchaseToken,
                            originalExternalTransactionId,
                            hasReplacementParams = replacementParams != null,
                        )?.let { updateBuilder.setSubscriptionReplacementMode(it) }

                        billingFlowParamsBuilder.setSubscriptionUpdateParams(updateBuilder.build())
                    }

                    developerBillingOption?.let {
                        applyDeveloperBillingOption(billingFlowParamsBuilder, it)
                    }

                    // If the coroutine was cancelled, or another request now owns the pending
                    // slot, this request is released without sending a result.
                    if (!cont.isActive || !ownsPendingPurchaseRequest(lifecycle, callback)) {
                        abandonPendingPurchaseFlow(lifecycle, callback)
                        return@cont
                    }

                    // One value is shared by the caller's reference and the pending metadata, so
                    // both show the same start time.
                    val requestLaunchTimestampMillis = System.currentTimeMillis().toDouble()
                    launchStartedAtMillis.set(requestLaunchTimestampMillis)
                    val pendingOwner = InAppPurchaseAndroid.PendingPurchaseOwner(
                        lifecycle = lifecycle,
                        client = client,
                        callback = callback,
                        metadata = InAppPurchaseAndroid.PendingPurchaseMetadata(
                            productType = desiredProductType,
                            targetSkus = targetSkus,
                            launchStartedAtMillis = requestLaunchTimestampMillis,
                        ),
                    )
                    // This check and the launch run under one lock, so the owner, client identity,
                    // connection flags and readiness are checked together with the launch call.
                    // Null means the launch was refused.
                    val launchResult = synchronized(purchaseLifecycleLock) {
                        val currentOwner = pendingPurchase
                        if (
                            currentOwner == null ||
                            currentOwner.lifecycle !== lifecycle ||
                            currentOwner.callback !== callback ||
                            billingClient !== client ||
                            !isConnected ||
                            !client.isReady
                        ) {
                            return@synchronized null
                        }

                        // Only the metadata is replaced; the other fields of the current owner are
                        // kept from the copy.
                        pendingPurchase = currentOwner.copy(metadata = pendingOwner.metadata)
                        // The flag is set before the launch call, so a cancellation from here on
                        // does not abandon the pending request.
                        didLaunchBillingFlow.set(true)
                        // runCatching turns an exception from launchBillingFlow into a failed
                        // Result, which is handled in onFailure below.
                        runCatching { client.launchBillingFlow(activity, billingFlowParamsBuilder.build()) }
                    }

                    // A refused launch reports the recorded disconnect error if there is one.
                    // Otherwise it reports ServiceDisconnected, with productId filled only when
                    // exactly one SKU was targeted.
                    if (launchResult == null) {
                        failPendingPurchaseFlow(
                            lifecycle,
                            callback,
                            lifecycle.disconnectError.get()
                                ?: PurchaseError(
                                    code = ErrorCode.ServiceDisconnected,
                                    message = "Billing service disconnected before purchase launch",
                                    productId = targetSkus.singleOrNull(),
                                ),
                        )
                        return@cont
                    }

                    launchResult.fold(
                        onSuccess = { billingResult ->
                            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                                // A non-OK response code is turned into a purchase error through
                                // toPurchaseUpdateError, with the single SKU as productId when
                                // there is one.
                                failPendingPurchaseFlow(
                                    lifecycle,
                                    callback,
                                    billingResult.toPurchaseUpdateError(
                                        targetSkus.singleOrNull(),
                                    ),
                                )
                            } else {
                                // If ownership was lost during the launch, return@fold skips both
                                // the fallback and the cancellation handler below.
                                if (!ownsPendingPurchaseRequest(lifecycle, callback)) {
                                    return@fold
                                }
                                // The fallback gets the owner built above, which holds this
                                // request's lifecycle, client, callback and launch metadata.
                                schedulePurchaseResumeFallback(pendingOwner)
                            }

                            cont.invokeOnCancellation {
                                // Abandons the pending request on cancellation only while the
                                // shared flag still shows no launch.
                                if (!didLaunchBillingFlow.get()) {
                                    abandonPendingPurchaseFlow(lifecycle, callback)
                                }
                            }
                        },
                        onFailure = { throwable ->
                            failPendingPurchaseFlow(
                                lifecycle,
                                callback,
                                PurchaseError(
                                    code = ErrorCode.PurchaseError,
                                    message = throwable.message
                                        ?: "Failed to launch billing flow",
                                    productId = targetSkus.singleOrNull(),
                                    debugMessage = throwable.message,
                                ),
                            )
                        },
                    )
                }
