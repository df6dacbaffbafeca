package io.github.tortetro.kmpiap.openiap

/** Options for waiting on the next purchase update; nothing reads them yet. */
class PurchaseUpdatedListenerOptions
