/*
 * Shows a one-day glucose report fetched from the backend. onCreate binds every view, then calls
 * fetchTirData, which checks for a user id and fetches the report on a background thread. The
 * result is posted back to the main thread, where either displayReport fills the text views and
 * sizes the three-part bar, or an error message is shown. The views are lateinit, so nothing may
 * touch them before onCreate binds them.
 */
package com.zenribex

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 日报界面 — 展示 TIR、中位数、血糖分布等统计数据
 */
class DailyReportActivity : AppCompatActivity() {

    private val backendClient = BackendApiClient()
    /**
     * Moves the network result back to the main thread, since views may only be changed there.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private lateinit var progressBar: ProgressBar
    private lateinit var contentLayout: LinearLayout
    private lateinit var tvStatus: TextView
    private lateinit var tvDate: TextView

    // TIR
    private lateinit var tvTir: TextView
    private lateinit var tvTirAbove: TextView
    private lateinit var tvTirBelow: TextView
    private lateinit var tvTirPercent: TextView
    private lateinit var barTir: LinearLayout
    private lateinit var barAbove: LinearLayout
    private lateinit var barBelow: LinearLayout

    // 统计指标
    private lateinit var tvMedian: TextView
    private lateinit var tvAvg: TextView
    private lateinit var tvHypoCount: TextView
    private lateinit var tvAiInterventions: TextView
    private lateinit var tvDataPoints: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_daily_report)

        tvTir = findViewById(R.id.tvTirValue)
        tvTirAbove = findViewById(R.id.tvTirAboveValue)
        tvTirBelow = findViewById(R.id.tvTirBelowValue)
        tvMedian = findViewById(R.id.tvMedianValue)
        tvAvg = findViewById(R.id.tvAvgValue)
        tvHypoCount = findViewById(R.id.tvHypoCountValue)
        tvAiInterventions = findViewById(R.id.tvAiInterventionsValue)
        tvDataPoints = findViewById(R.id.tvDataPointsValue)
        tvDate = findViewById(R.id.tvReportDate)
        tvStatus = findViewById(R.id.tvReportStatus)
        progressBar = findViewById(R.id.dailyReportProgress)
        contentLayout = findViewById(R.id.reportContentLayout)

        // 条形图
        barTir = findViewById(R.id.barTir)
        barAbove = findViewById(R.id.barAbove)
        barBelow = findViewById(R.id.barBelow)
        tvTirPercent = findViewById(R.id.tvTirPercent)

        findViewById<Button>(R.id.btnDailyReportBack).setOnClickListener { finish() }

        // Must run after every lateinit view above is bound, because fetchTirData writes to
        // progressBar, contentLayout and tvStatus at once.
        fetchTirData()
    }

    private fun fetchTirData() {
        progressBar.visibility = View.VISIBLE
        contentLayout.visibility = View.GONE
        tvStatus.text = "正在加载日报数据..."

        // A null or blank id stops here with a login prompt, so no request is sent and the content
        // stays hidden.
        val userId = backendClient.getUserId(this)
        if (userId.isNullOrBlank()) {
            tvStatus.text = "⚠️ 请先登录"
            progressBar.visibility = View.GONE
            return
        }

        // getTirDaily runs on a plain thread, and every UI change inside it goes through
        // mainHandler.post.
        Thread {
            val report = backendClient.getTirDaily(userId)
            mainHandler.post {
                progressBar.visibility = View.GONE
                if (report.success) {
                    displayReport(report)
                } else {
                    // An empty error string falls back to a "no report data" message.
                    tvStatus.text = "⚠️ ${report.error.ifEmpty { "暂无日报数据" }}"
                    tvStatus.visibility = View.VISIBLE
                }
            }
        }.start()
    }

    private fun displayReport(report: BackendApiClient.TirDailyReport) {
        tvStatus.visibility = View.GONE
        contentLayout.visibility = View.VISIBLE

        // 日期
        val dateStr = if (report.date.isNotBlank()) report.date
        else SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())
        // When the report's date is blank, today's device date in yyyy-MM-dd is shown instead.
        tvDate.text = "📅 $dateStr"

        // TIR 百分比
        tvTir.text = "%.1f".format(report.tir) + "%"
        tvTir.setTextColor(getTirColor(report.tir))

        // 血糖分布
        tvTirAbove.text = "%.1f".format(report.tir_above) + "%"
        tvTirBelow.text = "%.1f".format(report.tir_below) + "%"
        // A below-range share above 5 percent turns red; otherwise it is grey.
        tvTirBelow.setTextColor(
            if (report.tir_below > 5) ContextCompat.getColor(this, android.R.color.holo_red_dark)
            else ContextCompat.getColor(this, android.R.color.darker_gray)
        )

        // TIR 条形图
        val total = report.tir + report.tir_above + report.tir_below
        // Dividing by the sum makes the bar weights add up to 1 even when the server percentages
        // do not. For example, 70, 20 and 5 give a total of 95 and weights of about 0.737, 0.211
        // and 0.053. When the total is zero or less, a fixed 0.7/0.15/0.15 split is used.
        val tirWeight = if (total > 0) (report.tir / total).toFloat() else 0.7f
        val aboveWeight = if (total > 0) (report.tir_above / total).toFloat() else 0.15f
        val belowWeight = if (total > 0) (report.tir_below / total).toFloat() else 0.15f

        // Each weight is raised to at least 0.05 so a zero segment still shows as a sliver. After
        // clamping, the weights may sum above 1, which LinearLayout spreads proportionally.
        barTir.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, tirWeight.coerceAtLeast(0.05f))
        barAbove.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, aboveWeight.coerceAtLeast(0.05f))
        barBelow.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, belowWeight.coerceAtLeast(0.05f))
        tvTirPercent.text = "在 3.9-10.0 范围内 ${"%.1f".format(report.tir)}%"

        // 统计指标
        tvMedian.text = "%.1f".format(report.median) + " mmol/L"
        tvAvg.text = "%.1f".format(report.avg) + " mmol/L"
        tvHypoCount.text = "${report.hypo_count} 次"
        // Any hypo event at all turns the count red.
        tvHypoCount.setTextColor(
            if (report.hypo_count > 0) ContextCompat.getColor(this, android.R.color.holo_red_dark)
            else ContextCompat.getColor(this, android.R.color.darker_gray)
        )

        tvAiInterventions.text = "${report.ai_interventions} 次"
        tvDataPoints.text = "${report.data_points} 个"
    }

    /**
     * 80 and above is green, 60 up to just under 80 is orange, and below 60 is red; for example,
     * 75.0 gives orange.
     */
    private fun getTirColor(tir: Double): Int = when {
        tir >= 80 -> ContextCompat.getColor(this, android.R.color.holo_green_dark)
        tir >= 60 -> ContextCompat.getColor(this, android.R.color.holo_orange_dark)
        else -> ContextCompat.getColor(this, android.R.color.holo_red_dark)
    }
}
