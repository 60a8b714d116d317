package com.mibevia.beep

/** A purchase the user asked for: the store's product id and where it was asked from (analytics). */
data class PurchaseRequest(val productId: String, val source: String)
