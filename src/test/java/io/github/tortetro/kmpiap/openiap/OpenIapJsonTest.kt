/*
 * Tests the openiap JSON mapping. Each data type's fromJson rebuilds an equal value from its own
 * toJson, and every enum constant round-trips. Enum readers accept both the written kebab-case and
 * the SCREAMING_SNAKE spelling but nothing else. A missing or mistyped required field gives null
 * or throws IllegalArgumentException depending on the type. Mistyped optional fields throw, apart
 * from the lenient developer-provided billing details.
 */
package io.github.tortetro.kmpiap.openiap

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class OpenIapJsonTest {
    @Test
    fun typesReadBackWhatTheyWrite() {
        val option = DeveloperBillingOptionParamsAndroid(
            BillingProgramAndroid.ExternalOffer, "token", DeveloperBillingLaunchModeAndroid.LaunchInExternalBrowserOrApp, "https://pay",
        )
        assertEquals(option, DeveloperBillingOptionParamsAndroid.fromJson(option.toJson()))
        val dialog = BillingProgramInformationDialogParamsAndroid(BillingProgramAndroid.ExternalPayments, "token")
        assertEquals(dialog, BillingProgramInformationDialogParamsAndroid.fromJson(dialog.toJson()))
        val details = DeveloperProvidedBillingDetailsAndroid(
            "token", "https://pay", "external-1", listOf(DeveloperProvidedBillingProductAndroid("premium", "offer", "inapp")),
        )
        assertEquals(details, DeveloperProvidedBillingDetailsAndroid.fromJson(details.toJson()))
        val amazon = RequestVerifyPurchaseWithIapkitAmazonProps("receipt", true, "user", expectedProductId = "premium")
        // expectedProductId is a named optional argument, so it is checked on its own before the
        // whole value is compared.
        assertEquals("premium", RequestVerifyPurchaseWithIapkitAmazonProps.fromJson(amazon.toJson())?.expectedProductId)
        assertEquals(amazon, RequestVerifyPurchaseWithIapkitAmazonProps.fromJson(amazon.toJson()))
        val apple = RequestVerifyPurchaseWithIapkitAppleProps("jws")
        assertEquals(apple, RequestVerifyPurchaseWithIapkitAppleProps.fromJson(apple.toJson()))
        val google = RequestVerifyPurchaseWithIapkitGoogleProps("token")
        assertEquals(google, RequestVerifyPurchaseWithIapkitGoogleProps.fromJson(google.toJson()))
        val horizon = RequestVerifyPurchaseWithIapkitHorizonProps("sku", "user")
        assertEquals(horizon, RequestVerifyPurchaseWithIapkitHorizonProps.fromJson(horizon.toJson()))
        val notice = ExternalPurchaseCustomLinkNoticeResultIOS(true, "error")
        assertEquals(notice, ExternalPurchaseCustomLinkNoticeResultIOS.fromJson(notice.toJson()))
        val token = ExternalPurchaseCustomLinkTokenResultIOS("error", "token")
        assertEquals(token, ExternalPurchaseCustomLinkTokenResultIOS.fromJson(token.toJson()))

        // Iterating entries covers every constant, so a newly added constant without a matching
        // spelling in both directions fails here.
        BillingProgramAndroid.entries.forEach { assertEquals(it, BillingProgramAndroid.fromJson(it.toJson())) }
        DeveloperBillingLaunchModeAndroid.entries.forEach { assertEquals(it, DeveloperBillingLaunchModeAndroid.fromJson(it.toJson())) }
        DeveloperBillingTypeAndroid.entries.forEach { assertEquals(it, DeveloperBillingTypeAndroid.fromJson(it.toJson())) }
        BillingChoiceScreenTypeAndroid.entries.forEach { assertEquals(it, BillingChoiceScreenTypeAndroid.fromJson(it.toJson())) }
        ExternalPurchaseCustomLinkNoticeTypeIOS.entries.forEach { assertEquals(it, ExternalPurchaseCustomLinkNoticeTypeIOS.fromJson(it.toJson())) }
        ExternalPurchaseCustomLinkTokenTypeIOS.entries.forEach { assertEquals(it, ExternalPurchaseCustomLinkTokenTypeIOS.fromJson(it.toJson())) }
    }

    @Test
    fun enumsTakeBothSpellingsAndRefuseOthers() {
        assertEquals(BillingProgramAndroid.BillingChoice, BillingProgramAndroid.fromJsonStrict("BILLING_CHOICE"))
        // The reader takes "EXTERNAL_LINK", but the writer emits the kebab-case form, so toJson
        // never reproduces the SCREAMING_SNAKE input.
        assertEquals("external-link", DeveloperBillingTypeAndroid.fromJson("EXTERNAL_LINK").toJson())
        assertEquals(DeveloperBillingLaunchModeAndroid.CallerWillLaunchLink, DeveloperBillingLaunchModeAndroid.fromJson("CALLER_WILL_LAUNCH_LINK"))
        assertEquals(BillingChoiceScreenTypeAndroid.GoogleRendered, BillingChoiceScreenTypeAndroid.fromJson("GOOGLE_RENDERED"))
        // iOS enums are matched by their exact capitalised value, so "Services" is accepted while
        // the mixed-case "bROWSER" below is refused.
        assertEquals(ExternalPurchaseCustomLinkTokenTypeIOS.Services, ExternalPurchaseCustomLinkTokenTypeIOS.fromJson("Services"))
        assertThrows(IllegalArgumentException::class.java) { ExternalPurchaseCustomLinkNoticeTypeIOS.fromJson("bROWSER") }
        // Lower-case snake spelling is neither accepted form, so it throws rather than falling
        // back to a default.
        assertThrows(IllegalArgumentException::class.java) { BillingProgramAndroid.fromJson("billing_choice") }
        assertThrows(IllegalArgumentException::class.java) { DeveloperBillingLaunchModeAndroid.fromJsonStrict("unknown") }
    }

    @Test
    fun requiredFieldsGiveNullOrThrow() {
        // A required token of the wrong type (Int) yields null rather than an exception.
        assertNull(BillingProgramInformationDialogParamsAndroid.fromJson(mapOf("externalTransactionToken" to 1)))
        // A missing billingProgram defaults to BillingChoice, while the present but mistyped value
        // below throws: absence and bad type are handled differently.
        assertEquals(
            BillingProgramAndroid.BillingChoice,
            BillingProgramInformationDialogParamsAndroid.fromJson(mapOf("externalTransactionToken" to "t"))?.billingProgram,
        )
        assertThrows(IllegalArgumentException::class.java) {
            BillingProgramInformationDialogParamsAndroid.fromJson(mapOf("billingProgram" to 5, "externalTransactionToken" to "t"))
        }
        // Unlike the dialog params, this type throws on an empty map instead of returning null.
        assertThrows(IllegalArgumentException::class.java) { DeveloperBillingOptionParamsAndroid.fromJson(emptyMap()) }
        assertNull(RequestVerifyPurchaseWithIapkitAmazonProps.fromJson(mapOf("sandbox" to false)))
        assertNull(RequestVerifyPurchaseWithIapkitAppleProps.fromJson(mapOf("jws" to 1)))
        assertNull(RequestVerifyPurchaseWithIapkitGoogleProps.fromJson(emptyMap()))
        // A null userId counts as missing, and sku is missing too, so the result is null.
        assertNull(RequestVerifyPurchaseWithIapkitHorizonProps.fromJson(mapOf("userId" to null)))
        // A mistyped "continued" falls back to false instead of failing, so only the default value
        // comes back.
        assertEquals(ExternalPurchaseCustomLinkNoticeResultIOS(false), ExternalPurchaseCustomLinkNoticeResultIOS.fromJson(mapOf("continued" to "yes")))
        // A non-string token is dropped, giving a value equal to the all-default result.
        assertEquals(ExternalPurchaseCustomLinkTokenResultIOS(), ExternalPurchaseCustomLinkTokenResultIOS.fromJson(mapOf("token" to 7)))
    }

    @Test
    fun mistypedOptionalFields() {
        val option = mapOf("billingProgram" to "external-offer")
        // A non-string linkUri and an unknown launchMode both throw, even though the required
        // billingProgram is valid.
        assertThrows(IllegalArgumentException::class.java) { DeveloperBillingOptionParamsAndroid.fromJson(option + ("linkUri" to 1)) }
        assertThrows(IllegalArgumentException::class.java) { DeveloperBillingOptionParamsAndroid.fromJson(option + ("launchMode" to "sideways")) }
        // A mistyped optional field throws even when the required one is missing.
        assertThrows(IllegalArgumentException::class.java) { RequestVerifyPurchaseWithIapkitAmazonProps.fromJson(mapOf("sandbox" to "yes")) }
        // A mistyped userId throws even though sku is missing, so the type check of the optional
        // field runs first.
        assertThrows(IllegalArgumentException::class.java) { RequestVerifyPurchaseWithIapkitHorizonProps.fromJson(mapOf("userId" to 3)) }

        // Developer-provided details are lenient for strings and a missing product list, but not for a bad product.
        val lenient = DeveloperProvidedBillingDetailsAndroid.fromJson(mapOf("linkUri" to 1, "products" to "none"))
        // A non-string linkUri is ignored and a non-list products becomes an empty list, so every
        // other field keeps its default.
        assertEquals(DeveloperProvidedBillingDetailsAndroid(products = emptyList()), lenient)
        // A mistyped product type is ignored, so the product keeps only its id and default values.
        assertEquals(
            DeveloperProvidedBillingProductAndroid(id = "premium"),
            DeveloperProvidedBillingDetailsAndroid.fromJson(mapOf("products" to listOf(mapOf("id" to "premium", "type" to 2)))).products.single(),
        )
        // A null entry in products is a bad product and throws, unlike the lenient top-level
        // fields.
        assertThrows(IllegalArgumentException::class.java) { DeveloperProvidedBillingDetailsAndroid.fromJson(mapOf("products" to listOf(null))) }
    }
}
