package io.fenteno.ext

import kotlinx.serialization.Serializable

/** The store's state of a purchase, sent with its receipt. */
@Serializable
enum class PLYPurchaseState { PURCHASED, PENDING, UNKNOWN }
