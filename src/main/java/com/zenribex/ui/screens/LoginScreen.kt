/*
 * Shows a sign-in card whose two buttons send the typed account and password to a login or
 * register endpoint, and exposes that request and a session check for use elsewhere. Input views
 * are created through AndroidView and kept in Compose state, so a click reads their current text.
 * doAuth runs the request on a worker thread with postAuth, stores the returned tokens in
 * TokenManager, then posts the UI changes back to the main looper. authLogin reuses postAuth but
 * returns an AuthResult and stores nothing, while checkV1Session maps the status code of a
 * bearer-authenticated GET to true, false or null.
 */
package com.zenribex.ui.screens

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.InputType
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.zenribex.TokenManager
import com.zenribex.ui.GlassCardView
import com.zenribex.ui.V3Button
import com.zenribex.ui.V3EditText
import com.zenribex.ui.theme.GrayScale
import com.zenribex.ui.theme.pageBg
import com.zenribex.ui.theme.redDanger
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

@Composable
fun LoginScreen(onLoginSuccess: () -> Unit) {
    val context = LocalContext.current
    // remember keeps one TokenManager lookup across recompositions; the worker thread writes
    // tokens and expiry into it.
    val tokenMgr = remember { TokenManager.getInstance(context) }

    // Both stay null until the AndroidView factories below run and assign the created views; until
    // then doAuth reads an empty string and stops at the empty-input check.
    var usernameEdit by remember { mutableStateOf<V3EditText?>(null) }
    var passwordEdit by remember { mutableStateOf<V3EditText?>(null) }
    var statusText by remember { mutableStateOf("") }
    // Doubles as a re-entry guard for doAuth and as the switch for the button labels in the update
    // lambdas.
    var loading by remember { mutableStateOf(false) }

    // One client per composition, shared by login and register, with a 15 s connect and 30 s read
    // timeout.
    val client = remember {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    fun doAuth(register: Boolean) {
        // Ignores clicks while a request is in flight, so a double tap sends only one request.
        if (loading) return
        // The account is trimmed but the password is used as typed, so surrounding spaces in a
        // password are sent.
        val username = usernameEdit?.inputValue?.trim() ?: ""
        val password = passwordEdit?.inputValue ?: ""
        if (username.isEmpty() || password.isEmpty()) {
            statusText = "请输入账号和密码"
            return
        }

        statusText = ""
        loading = true

        // postAuth calls execute(), which blocks, so the request runs on a plain thread and every
        // state change afterwards is posted to the main looper.
        Thread {
            try {
                val endpoint = if (register) "/api/v1/auth/register" else "/api/v1/auth/login"
                // The device id is sent as an empty string if the system returns null.
                val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
                val data = postAuth(client, tokenMgr.apiUrl + endpoint, username, password, deviceId)

                // Success needs status "ok", a data object and a non-empty access_token; if any is
                // missing, control falls through to the error-message path below.
                if (data.optString("status") == "ok" && data.has("data")) {
                    val d = data.getJSONObject("data")
                    val accessToken = d.optString("access_token", "")
                    if (accessToken.isNotEmpty()) {
                        val userId = d.optString("user_id", "")
                        tokenMgr.token = accessToken
                        // Falls back to the typed account when the server sends no user_id.
                        tokenMgr.uid = if (userId.isNotEmpty()) userId else username
                        tokenMgr.nickname = username
                        val refreshToken = d.optString("refresh_token", "")
                        if (refreshToken.isNotEmpty()) tokenMgr.refreshToken = refreshToken
                        val expiresIn = d.optLong("expires_in", 86400L)
                        // expires_in is in seconds and defaults to 86400; for example 3600 gives
                        // now plus 3,600,000 ms.
                        tokenMgr.tokenExpiresAt = System.currentTimeMillis() + expiresIn * 1000L
                        Handler(Looper.getMainLooper()).post {
                            loading = false
                            onLoginSuccess()
                        }
                        // Leaves the thread so the failure path below does not also run.
                        return@Thread
                    }
                }

                val detail = data.optJSONObject("detail")
                // Picks detail.message if non-empty, else the top-level message, else the register
                // or login fallback; for {"detail":{"message":""},"message":"x"} the result is
                // "x".
                val msg = detail?.optString("message")?.ifEmpty { null } ?: data.optString("message", if (register) "注册失败" else "登录失败")
                Handler(Looper.getMainLooper()).post {
                    loading = false
                    statusText = msg
                }
            } catch (e: Exception) {
                Handler(Looper.getMainLooper()).post {
                    loading = false
                    // Any exception, including a non-JSON body from postAuth, shows its own
                    // message, or the network-error text when it has none.
                    statusText = e.message ?: "网络错误，请检查网络连接"
                }
            }
        }.start()
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBg),
        contentAlignment = Alignment.Center
    ) {
        Box(
            modifier = Modifier.fillMaxWidth(0.88f).wrapContentHeight(),
            contentAlignment = Alignment.TopStart
        ) {
            // GlassCardView 作为玻璃背景
            AndroidView(
                factory = { ctx -> GlassCardView(ctx) },
                modifier = Modifier.matchParentSize()
            )

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp, vertical = 28.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "糖宝守护",
                    color = GrayScale.g900,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = "登录后开始使用",
                    color = GrayScale.g500,
                    fontSize = 13.sp
                )
                Spacer(modifier = Modifier.height(20.dp))

                // 使用 AndroidView 嵌入 V3EditText
                AndroidView(
                    factory = { ctx ->
                        V3EditText(ctx).apply {
                            setLabel("账号")
                            setHint("请输入账号")
                            usernameEdit = this
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(96.dp)
                )

                Spacer(modifier = Modifier.height(8.dp))

                AndroidView(
                    factory = { ctx ->
                        V3EditText(ctx).apply {
                            setLabel("密码")
                            setHint("请输入密码")
                            // The text class with the password variation makes the view mask what
                            // is typed.
                            setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
                            passwordEdit = this
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(96.dp)
                )

                // 错误提示
                if (statusText.isNotEmpty()) {
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(
                        text = statusText,
                        color = redDanger,
                        fontSize = 12.sp
                    )
                }

                Spacer(modifier = Modifier.height(20.dp))

                // 登录按钮（PRIMARY 样式）
                AndroidView(
                    factory = { ctx ->
                        V3Button(ctx).apply {
                            buttonStyle = V3Button.Style.PRIMARY
                            // The listener is set once in the factory; only the label changes
                            // later, through update.
                            setOnClickListener { doAuth(false) }
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(46.dp),
                    update = { btn -> btn.buttonText = if (loading) "登录中..." else "登 录" }
                )

                Spacer(modifier = Modifier.height(12.dp))

                // 注册按钮（OUTLINE 样式）
                AndroidView(
                    factory = { ctx ->
                        V3Button(ctx).apply {
                            buttonStyle = V3Button.Style.OUTLINE
                            setOnClickListener { doAuth(true) }
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(46.dp),
                    update = { btn -> btn.buttonText = if (loading) "注册中..." else "注 册" }
                )
            }
        }
    }
}

/**
 * POSTs the account and password to an auth endpoint and returns the parsed answer. A missing body
 * parses as an empty object; a non-JSON body throws.
 */
internal fun postAuth(client: OkHttpClient, url: String, username: String, password: String, deviceId: String): JSONObject {
    val body = JSONObject().apply {
        put("username", username)
        put("password", password)
        put("device_id", deviceId)
    }
    val req = Request.Builder()
        .url(url)
        .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
        .build()
    // The HTTP status code is not checked, so an error response's JSON body is returned like a
    // success, which is how doAuth and authLogin read detail.message from it.
    return JSONObject(client.newCall(req).execute().body?.string() ?: "{}")
}

/**
 * On success error is empty; on failure token and uid are empty.
 */
internal class AuthResult(val success: Boolean, val token: String, val uid: String, val error: String)

/** The login LoginScreen does, against TokenManager.apiUrl; blocks, so call it off the main thread. */
internal fun authLogin(username: String, password: String): AuthResult = try {
    /**
     * Sends an empty device id and uses deployClient and apiBase() rather than the screen's client
     * and TokenManager.
     */
    val data = postAuth(deployClient, apiBase() + "/api/v1/auth/login", username, password, "")
    val d = data.optJSONObject("data")
    val accessToken = d?.optString("access_token", "") ?: ""
    /**
     * Unlike LoginScreen, a missing user_id gives an empty uid, not the account name, and nothing
     * is stored.
     */
    if (data.optString("status") == "ok" && accessToken.isNotEmpty()) AuthResult(true, accessToken, d?.optString("user_id", "") ?: "", "")
    else AuthResult(false, "", "", data.optJSONObject("detail")?.optString("message")?.ifEmpty { null } ?: data.optString("message", "登录失败"))
} catch (e: Exception) {
    AuthResult(false, "", "", e.message ?: "网络错误，请检查网络连接")
}

/**
 * 检测 V1 session 是否仍然有效。
 * 返回 true=有效, false=失效（401/403）, null=其他状态码或异常（网络问题等）
 */
fun checkV1Session(apiUrl: String, token: String): Boolean? {
    return try {
        // A new client is built on each call, with a 10 s connect and 15 s read timeout.
        val client = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
        val req = Request.Builder()
            .url("$apiUrl/api/v1/user/status")
            .header("Authorization", "Bearer $token")
            .get()
            .build()
        // use closes the response after the code is read; the body is never parsed.
        client.newCall(req).execute().use { resp ->
            when (resp.code) {
                200 -> true
                401, 403 -> false
                else -> null
            }
        }
    } catch (e: Exception) {
        null
    }
}
