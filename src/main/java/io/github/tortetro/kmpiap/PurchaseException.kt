package io.github.tortetro.kmpiap

import io.github.tortetro.kmpiap.openiap.PurchaseError

/** The failure that a purchase, a connection or a product query ends with. */
class PurchaseException(val error: PurchaseError) : Exception(error.message)
