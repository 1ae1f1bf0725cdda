package com.zenribex.ui.screens

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.MutableState
import com.zenribex.TokenManager

/**
 * Validates input, then saves on a worker thread; every outcome ends with a message written to
 * nsResult.
 */
internal class NsSaveAction(
    private val tokenManager: TokenManager,
    private val context: Context,
    private val nsUrlSetting: MutableState<String>,
    private val nsSecretSetting: MutableState<String>,
    private val nsResult: MutableState<String>,
    private val nsOk: MutableState<Boolean>,
    private val savingNs: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // A blank address or a missing token returns early with nsOk false, and savingNs is left
        // untouched.
        if (nsUrlSetting.value.isBlank()) {
            nsResult.value = "\u8bf7\u8f93\u5165NS\u5730\u5740"; nsOk.value = false; return
        }
        val token = tokenManager.token ?: run {
            nsResult.value = "\u672a\u767b\u5f55"; nsOk.value = false; return
        }
        nsResult.value = ""; savingNs.value = true
        // Save on a background thread, then publish the result on the main thread
        Thread {
            // The fields are read and trimmed when the thread runs, not at click time.
            val url = nsUrlSetting.value.trim(); val secret = nsSecretSetting.value.trim()
            val (ok, msg) = saveNsUrlSetting(token, url, secret)
            // Home and the monitor read the saved site from here. A blank secret keeps the stored
            // one, as the backend does.
            if (ok) context.getSharedPreferences("guardian_prediction", Context.MODE_PRIVATE).edit()
                .putString("ns_url", url).apply { if (secret.isNotEmpty()) putString("ns_secret", secret) }.apply()
            Handler(Looper.getMainLooper()).post {
                nsOk.value = ok; nsResult.value = msg; savingNs.value = false
            }
        }.start()
    }
}
