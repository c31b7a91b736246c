package io.fenteno.ext

/** The app store purchases go through. */
enum class StoreType { GOOGLE_PLAY_STORE, HUAWEI_APP_GALLERY, AMAZON_APP_STORE }
