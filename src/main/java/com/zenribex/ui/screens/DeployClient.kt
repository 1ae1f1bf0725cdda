package com.zenribex.ui.screens

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

// HTTP client for deploy requests, created on first use
internal val deployClient: OkHttpClient by lazy {
    // Connecting gives up after 15 seconds; each read may wait 30 seconds.
    OkHttpClient.Builder()
        .connectTimeout(15L, TimeUnit.SECONDS)
        .readTimeout(30L, TimeUnit.SECONDS)
        .build()
}
