/*
 * Shows the user's AI decisions in a WebView that loads a bundled HTML page, and exposes a bridge
 * object named AndroidBridge to that page. onCreate sets up the WebView and registers the bridge.
 * When the page finishes loading, it hides the progress bar and passes the intent's user_id into
 * the page's setUserId function. The page calls back through the bridge to read ids, fetch
 * decisions and respond to them; a successful response makes the page run refreshData(). The back
 * key walks the WebView history before leaving the activity.
 */
package com.zenribex

import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import org.json.JSONObject

/**
 * AI 决策展示页 Activity
 * 使用 WebView 加载本地 HTML
 */
class AiDecisionActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    /**
     * Shared by all bridge methods, which read the user id from it with this activity as context
     * rather than from the intent extra.
     */
    private val backendClient = BackendApiClient()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ai_decision)

        webView = findViewById(R.id.webAiDecision)
        progressBar = findViewById(R.id.progressBar)

        // 获取 user_id
        val userId = intent.getStringExtra("user_id") ?: ""

        // WebView 设置
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = true
            allowContentAccess = true
        }

        // 注入 JavaScript 接口
        webView.addJavascriptInterface(WebAppInterface(), "AndroidBridge")

        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                progressBar.visibility = View.GONE
                webView.visibility = View.VISIBLE

                // 注入 user_id（作为转义后的 JS 字符串字面量）
                if (userId.isNotEmpty()) {
                    // JSONObject.quote wraps and escapes the id, e.g. ab"c becomes "ab\"c", so it
                    // stays a single string argument.
                    webView.evaluateJavascript("setUserId(${JSONObject.quote(userId)})", null)
                }
            }
        }

        // 加载本地 HTML
        webView.loadUrl("file:///android_asset/ai_decisions.html")
    }

    /**
     * 刷新决策数据
     */
    private fun refreshDecisions() {
        // Called only after a decision response succeeds, so the page reloads its list.
        webView.evaluateJavascript("refreshData()", null)
    }

    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * JavaScript 接口类
     */
    inner class WebAppInterface {
        @JavascriptInterface
        fun getUserId(): String {
            return backendClient.getUserId(this@AiDecisionActivity) ?: ""
        }

        @JavascriptInterface
        fun getApiToken(): String {
            return "YOUR_API_TOKEN"
        }

        /** The user's decisions as a JSON array, for the page's list. */
        @JavascriptInterface
        fun getDecisions(): String {
            val userId = backendClient.getUserId(this@AiDecisionActivity) ?: return "[]"
            // A failed Result or null list becomes an empty list, serialised as "[]", the same
            // reply as when no user id is stored.
            return Gson().toJson(backendClient.getDecisions(userId).getOrNull() ?: emptyList<Any>())
        }

        /**
         * 响应决策（确认/忽略）
         */
        @JavascriptInterface
        fun respondToDecision(decisionId: String, action: String) {
            // Without a stored user id the call returns silently, with no toast.
            val userId = backendClient.getUserId(this@AiDecisionActivity) ?: return

            // The backend call runs on a new thread, and the result comes back through
            // runOnUiThread because Toast and evaluateJavascript must run on the main thread.
            Thread {
                val result = backendClient.respondToDecision(decisionId, action, userId)
                runOnUiThread {
                    if (result.isSuccess) {
                        // Only the exact action "confirmed" gets the confirmation text; any other
                        // action string shows the ignored text.
                        Toast.makeText(
                            this@AiDecisionActivity,
                            if (action == "confirmed") "✅ 决策已确认" else "✖️ 已忽略",
                            Toast.LENGTH_SHORT
                        ).show()
                        refreshDecisions()
                    } else {
                        Toast.makeText(
                            this@AiDecisionActivity,
                            "操作失败: ${result.exceptionOrNull()?.message}",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }.start()
        }
    }
}
