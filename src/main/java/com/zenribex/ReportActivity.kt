/*
 * Shows a report page by loading a bundled HTML file into a WebView and exposing a JavaScript
 * bridge to it. When the page finishes loading, the activity calls the page's loadData(). Page
 * script can then call getReportData, which returns the user's config, comparison report and
 * report list as one JSON string. The theme comes from a stored preference that is read before the
 * activity is created. A share button sends a plain-text summary through the system chooser.
 */
package com.zenribex

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 血糖报告页
 */
class ReportActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var btnShare: Button
    private val backendClient = BackendApiClient()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate so that setTheme is applied before any view is inflated.
        applyNightMode()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report)

        webView = findViewById(R.id.reportWebView)
        progressBar = findViewById(R.id.reportProgressBar)

        // 返回按钮
        val btnBack = findViewById<Button>(R.id.btnReportBack)
        // The safe call skips the back listener if the layout has no such button.
        btnBack?.setOnClickListener { finish() }

        // 分享按钮
        btnShare = findViewById(R.id.btnShareReport)
        btnShare.setOnClickListener { shareReport() }

        // WebView
        webView.settings.javaScriptEnabled = true
        // Page scripts see this object as window.Android. It is only reachable because JavaScript
        // was enabled on the line above.
        webView.addJavascriptInterface(WebAppInterface(), "Android")
        webView.webViewClient = object : WebViewClient() {
            // Calling loadData() only here ensures the page's script is defined before it is
            // invoked. Hiding the progress bar marks the end of loading.
            override fun onPageFinished(view: WebView, url: String) {
                progressBar.visibility = View.GONE
                // 注入数据
                webView.evaluateJavascript("loadData()", null)
            }
        }

        // 加载HTML
        webView.loadUrl("file:///android_asset/report.html")
    }

    /**
     * JavaScript Bridge - 前端调用获取数据
     */
    inner class WebAppInterface {
        @JavascriptInterface
        fun getReportData(): String {
            // If there is no user id, the page gets an empty JSON object "{}" and no backend calls
            // are made.
            val userId = backendClient.getUserId(this@ReportActivity) ?: return "{}"

            // Each of the three results is unwrapped on its own, so one failed request does not
            // blank the others.
            val configResult = backendClient.getOptimalConfig(userId)
            val reportResult = backendClient.getComparisonReport(userId)
            val reportsResult = backendClient.getReportList(userId)

            // A failed config or list becomes an empty list, while a failed report becomes null.
            // Gson turns the map into a JSON object with keys config, report and reports.
            val data = mapOf(
                "config" to (configResult.getOrNull() ?: emptyList()),
                "report" to reportResult.getOrNull(),
                "reports" to (reportsResult.getOrNull() ?: emptyList())
            )

            return Gson().toJson(data)
        }

        @JavascriptInterface
        fun refreshData() {
            // JavascriptInterface methods are called off the UI thread, but the WebView may only
            // be touched on its UI thread.
            runOnUiThread {
                webView.evaluateJavascript("loadData()", null)
            }
        }
    }

    private fun shareReport() {
        // The date uses the yyyy-MM-dd pattern and appears in both the text and the subject.
        val date = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        val report = buildString {
            appendLine("📊 血糖报告 $date")
            appendLine("TIR: --%")
            appendLine("均值: -- mmol/L")
            appendLine("低血糖: --%")
            appendLine("高血糖: --%")
            appendLine("")
            appendLine("由 糖宝守护 生成")
        }

        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, report)
            putExtra(Intent.EXTRA_SUBJECT, "血糖报告 $date")
        }
        startActivity(Intent.createChooser(shareIntent, "分享血糖报告"))
    }

    private fun applyNightMode() {
        // Reads night_mode from guardian_prefs. The false default keeps the theme declared for the
        // activity.
        val prefs = getSharedPreferences("guardian_prefs", MODE_PRIVATE)
        val nightMode = prefs.getBoolean("night_mode", false)
        if (nightMode) {
            setTheme(R.style.Theme_Guardian_Dark)
        }
    }
}
