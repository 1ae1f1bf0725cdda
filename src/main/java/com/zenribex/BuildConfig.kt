package com.zenribex

/** Build settings: where a user gets an activation code. */
object BuildConfig {
    const val URL_ACTIVATION_CODE = "https://api.backend.example/activation/code"
    const val URL_CUSTOM_ACTIVATION = "https://api.backend.example/activation/custom"
}
