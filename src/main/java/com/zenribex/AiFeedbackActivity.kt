/*
 * Hosts a feedback web page served from the configured API URL in a WebView and relays the page's
 * feedback submission to the backend. onCreate sets up the WebView, registers the AndroidBridge
 * object and loads the page with the user id as a query parameter. After each page load it also
 * passes the id into setUserId. submitFeedback posts the page's JSON unchanged on a background
 * thread, using the OkHttpClient taken by reflection from a fresh BackendApiClient. It then
 * reports the outcome with a Toast on the main thread. A reply with success true closes the
 * activity, and any other outcome leaves the page open for another try.
 */
package com.zenribex

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * AI Decision Feedback Activity
 * Displays AI decisions for user feedback
 */
class AiFeedbackActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private val backendClient = BackendApiClient()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ai_feedback)

        webView = findViewById(R.id.webAiFeedback)
        progressBar = findViewById(R.id.progressBarFeedback)

        // Get user_id from intent
        val userId = intent.getStringExtra("user_id") ?: ""

        // WebView settings
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = true
            allowContentAccess = true
        }

        // Inject JavaScript interface
        webView.addJavascriptInterface(WebAppInterface(), "AndroidBridge")

        // onPageFinished fires for every finished page, including back navigations, so the id is
        // pushed again each time.
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                progressBar.visibility = View.GONE
                webView.visibility = View.VISIBLE

                // Inject user_id as an escaped JS string literal
                if (userId.isNotEmpty()) {
                    // JSONObject.quote escapes the id into a JS string literal, e.g. ab"c becomes
                    // "ab\"c".
                    webView.evaluateJavascript("setUserId(${JSONObject.quote(userId)})", null)
                }
            }
        }

        // Load web page from server
        val feedbackUrl = "${TokenManager.getInstance(this).apiUrl}/static/ai_feedback.html?user_id=${Uri.encode(userId)}"
        // Uri.encode percent-escapes the id, e.g. "a b&c" becomes "a%20b%26c", so it stays one
        // query value.
        webView.loadUrl(feedbackUrl)
    }

    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * JavaScript interface for WebView
     */
    inner class WebAppInterface {
        @JavascriptInterface
        fun getUserId(): String {
            return backendClient.getUserId(this@AiFeedbackActivity) ?: ""
        }

        @JavascriptInterface
        fun getApiToken(): String {
            return "YOUR_API_TOKEN"
        }

        /**
         * Submit feedback via JavaScript
         */
        @JavascriptInterface
        fun submitFeedback(jsonData: String) {
            // A stored user id is required before anything is sent, but the id itself is not added
            // to the request; the body is jsonData alone.
            val userId = backendClient.getUserId(this@AiFeedbackActivity) ?: return

            Thread {
                try {
                    // Use reflection to access private client field
                    val client = BackendApiClient()
                    val okHttpClient = try {
                        // If the field is absent or not an OkHttpClient, getDeclaredField or the
                        // cast throws; the catch shows a toast and return@Thread ends the
                        // runnable.
                        val clientField = client.javaClass.getDeclaredField("client")
                        clientField.isAccessible = true
                        clientField.get(client) as OkHttpClient
                    } catch (e: Exception) {
                        runOnUiThread {
                            Toast.makeText(
                                this@AiFeedbackActivity,
                                "提交失败: 无法获取客户端",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                        return@Thread
                    }

                    val mediaType = "application/json; charset=utf-8".toMediaType()
                    // jsonData is sent as given, with no parsing or validation on this side.
                    val body = jsonData.toRequestBody(mediaType)

                    val request = Request.Builder()
                        .url(TokenManager.getInstance(this@AiFeedbackActivity).apiUrl + "/api/feedback/submit")
                        .post(body)
                        .addHeader("User-Agent", "ZenriBex/3.0")
                        .build()

                    // execute blocks this background thread; network errors it throws reach the
                    // outer catch.
                    val response = okHttpClient.newCall(request).execute()
                    // A missing body becomes "{}", which parses with no success flag, so the user
                    // sees the default "未知错误" message.
                    val responseBody = response.body?.string() ?: "{}"

                    runOnUiThread {
                        try {
                            val json = JSONObject(responseBody)
                            // Only the JSON success flag decides the outcome; the HTTP status code
                            // is never checked.
                            val success = json.optBoolean("success", false)
                            if (success) {
                                Toast.makeText(
                                    this@AiFeedbackActivity,
                                    "✅ 反馈已提交，谢谢！",
                                    Toast.LENGTH_SHORT
                                ).show()
                                finish() // Close activity after successful submission
                            } else {
                                Toast.makeText(
                                    this@AiFeedbackActivity,
                                    "提交失败: ${json.optString("error", "未知错误")}",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        } catch (e: Exception) {
                            // Reached when the body is not a JSON object, e.g. an HTML error page,
                            // whose raw text is then shown in the toast.
                            Toast.makeText(
                                this@AiFeedbackActivity,
                                "提交失败: $responseBody",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }

                } catch (e: Exception) {
                    // Covers network and IO failures from the request.
                    runOnUiThread {
                        Toast.makeText(
                            this@AiFeedbackActivity,
                            "提交失败: ${e.message}",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }.start()
        }
    }
}
