/*
 * Builds a new OkHttpClient on each call, with a 15-second connect timeout and a 30-second read
 * timeout.
 */
package com.zenribex.ui.screens

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

private object SettingsHttpClient : () -> OkHttpClient {
    override fun invoke(): OkHttpClient {
        return OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }
}
