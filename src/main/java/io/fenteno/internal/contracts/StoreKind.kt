package io.fenteno.internal.contracts

/**
 * Selects which store implementation the internal SDK is wired against.
 */
enum class StoreKind { GOOGLE_PLAY, HUAWEI_APP_GALLERY, AMAZON_APP_STORE }
