/*
 * Builds the activation button's click handler, which checks the input, verifies the code on a
 * background thread, then posts the outcome to the main looper to update the shared states. On
 * success it fills a blank polling ID and shows a toast. It also stores the activation status in
 * both activationStatus and DataCache under "activation-status", using the status returned by the
 * server when there is one and fetching it with a second request otherwise.
 */
package com.zenribex.ui.screens

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.zenribex.DataCache
import com.zenribex.TokenManager

// ── 激活卡片（带验证 + 状态刷新）────────────────────────────────────────────────

internal fun ActivateClickAction(
    tokenManager: TokenManager,
    context: Context,
    actCode: MutableState<String>,
    actResult: MutableState<String>,
    actOk: MutableState<Boolean>,
    activating: MutableState<Boolean>,
    pollingId: MutableState<String>,
    nsUrlSetting: MutableState<String>,
    nsSecretSetting: MutableState<String>,
    activationStatus: MutableState<ActivationStatus?>,
    actStatusLoading: MutableState<Boolean>,
): () -> Unit = {
    if (actCode.value.isBlank()) {
        // Blank or whitespace-only input fails here, and no thread is started.
        actResult.value = "请输入激活码"
        actOk.value     = false
    } else {
        val token = tokenManager.token
        if (token == null) {
            actResult.value = "未登录"
            actOk.value     = false
        } else {
            actResult.value  = ""
            activating.value = true
            Thread {
                // This is read on the worker thread, so edits made after the click but before the
                // thread runs still count.
                var uid = pollingId.value.trim()
                // 未填写轮询用户 ID 时，用设备 ANDROID_ID 申请一个
                if (uid.isEmpty()) {
                    // A null result or any exception gives an empty ID, which skips the request
                    // below.
                    val androidId = try {
                        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
                    } catch (e: Exception) {
                        ""
                    }
                    if (androidId.isNotEmpty()) {
                        // If no ID comes back, uid stays empty and verification still runs with
                        // it.
                        uid = fetchNewPollingId(androidId) ?: ""
                    }
                }
                val (ok, msg, serverStatus) = verifyActivation(
                    token, actCode.value.trim(),
                    nsUrlSetting.value.trim(),
                    nsSecretSetting.value.trim(),
                    uid
                )
                Handler(Looper.getMainLooper()).post {
                    actOk.value      = ok
                    actResult.value  = msg
                    activating.value = false
                    if (ok) {
                        // Writes the new ID only if the field is still blank, so an ID the user
                        // typed is kept as is.
                        if (uid.isNotEmpty() && pollingId.value.trim().isEmpty()) {
                            pollingId.value = uid
                        }
                        Toast.makeText(context, "已激活，请设置基线后部署", Toast.LENGTH_LONG).show()
                        if (serverStatus != null) {
                            activationStatus.value = serverStatus
                            DataCache.put("activation-status", serverStatus)
                        } else {
                            // Loading stays true until the second fetch posts its result back and
                            // clears it.
                            actStatusLoading.value = true
                            Thread {
                                val r = fetchActivationStatus(token)
                                Handler(Looper.getMainLooper()).post {
                                    activationStatus.value = r
                                    DataCache.put("activation-status", r)
                                    actStatusLoading.value = false
                                }
                            }.start()
                        }
                    }
                }
            }.start()
        }
    }
}
