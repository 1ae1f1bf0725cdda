/*
 * Fetches the backend health report on a worker thread, then on the UI thread shows a colored
 * overall status label, the last check time, and one card per tier in a container. load() is
 * declared inside onCreate so it can reuse the views looked up there. It runs once at startup and
 * again on every refresh click. A failed result and a thrown exception each replace the overall
 * text with an error message.
 */
package com.zenribex

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class HealthStatusActivity : AppCompatActivity() {

    /**
     * Created once per activity instance and shared by every load() call, including the ones
     * started by refresh clicks.
     */
    private val backendClient = BackendApiClient()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_health_status)

        // Every later use of these views goes through ?., so an id missing from the layout turns
        // that update into a no-op instead of a crash.
        val tvOverall   = findViewById<TextView>(R.id.tvOverallHealth)
        val tvLastCheck = findViewById<TextView>(R.id.tvLastCheck)
        val layoutTiers = findViewById<LinearLayout>(R.id.layoutTiers)
        val tvEmpty     = findViewById<TextView>(R.id.tvTiersEmpty)
        val btnRefresh  = findViewById<Button>(R.id.btnRefresh)

        // The network call runs on a plain Thread so the main thread is not blocked, and all view
        // changes are posted back with runOnUiThread. Repeated clicks start independent threads,
        // and each one's result fully redraws the tier list.
        fun load() {
            tvOverall?.text = "加载中..."
            tvOverall?.setTextColor(0xFF6B7280.toInt())
            Thread {
                try {
                    val result = backendClient.getHealthStatus()
                    runOnUiThread {
                        if (result.isSuccess) {
                            // The isSuccess check above is what makes getOrNull non-null here.
                            val h = result.getOrNull()!!
                            // Status is lowercased before matching, so "Healthy" and "HEALTHY"
                            // pick the same color. Any other value falls back to the neutral color
                            // that is also used while loading.
                            val statusColor = when (h.status.lowercase()) {
                                "healthy"  -> 0xFF2E7D32.toInt()
                                "warning"  -> 0xFFFF6F00.toInt()
                                "critical" -> 0xFFC62828.toInt()
                                else       -> 0xFF6B7280.toInt()
                            }
                            // ── status 本地化（界面显示中文）──
                            val statusLabel = when (h.status.lowercase()) {
                                "healthy"   -> "✅ 系统健康"
                                "warning"   -> "⚠️ 需要注意"
                                "critical"  -> "❌ 系统异常"
                                else        -> h.status.ifEmpty { "未知" }
                            }
                            tvOverall?.text = statusLabel
                            tvOverall?.setTextColor(statusColor)
                            // An empty last_check shows the no-record message instead of a bare
                            // prefix with nothing after it.
                            tvLastCheck?.text = if (h.last_check.isNotEmpty())
                                "最近巡检: ${h.last_check}" else "暂无巡检记录"

                            // 动态渲染 tiers（逐个添加卡片）
                            layoutTiers?.removeAllViews()
                            // The old cards are removed before this branch, so an empty tier list
                            // also clears the cards left by the previous load.
                            if (h.tiers.isEmpty()) {
                                tvEmpty?.visibility = View.VISIBLE
                            } else {
                                tvEmpty?.visibility = View.GONE
                                // tier 名称中文映射（按索引取标签）
                                val tierLabels = listOf(
                                    "T1-引擎进程",    // index 0
                                    "T2-决策日志",    // index 1
                                    "T3-消息队列",    // index 2
                                    "T4-Nightscout",  // index 3
                                    "T5-规则引擎",    // index 4
                                    "T6-自愈系统"     // index 5
                                )
                                // The tier status accepts more spellings than the overall status,
                                // for example "ok"/"pass" or "fail"/"error". The name comes from
                                // position, not from tier.name: a tier at idx 2 always gets the
                                // third local label, and only a seventh tier (idx 6) shows its
                                // backend name.
                                h.tiers.forEachIndexed { idx, tier ->
                                    val tierColor = when (tier.status.lowercase()) {
                                        "ok", "pass", "healthy" -> 0xFF2E7D32.toInt()
                                        "warn", "warning"       -> 0xFFFF6F00.toInt()
                                        "fail", "error", "critical" -> 0xFFC62828.toInt()
                                        else                    -> 0xFF6B7280.toInt()
                                    }
                                    // 优先用本地标签（index 对应），超出范围时用后端名称
                                    val tierName = if (idx < tierLabels.size) tierLabels[idx] else tier.name
                                    val detail   = tier.detail

                                    // Margins and padding set in code are in raw pixels, so their
                                    // on-screen size depends on the screen density.
                                    val card = LinearLayout(this).apply {
                                        orientation = LinearLayout.VERTICAL
                                        val lp = LinearLayout.LayoutParams(
                                            LinearLayout.LayoutParams.MATCH_PARENT,
                                            LinearLayout.LayoutParams.WRAP_CONTENT)
                                        lp.setMargins(0, 0, 0, 8)
                                        layoutParams = lp
                                        setPadding(12, 10, 12, 10)
                                        setBackgroundResource(R.drawable.card_bg)

                                        // 第一行：状态点 + tier 名 + 状态标签
                                        val row1 = LinearLayout(this@HealthStatusActivity).apply {
                                            orientation = LinearLayout.HORIZONTAL
                                            layoutParams = LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.MATCH_PARENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT)
                                        }
                                        // Row layout: a colored dot, then the name, then the
                                        // status text.
                                        row1.addView(TextView(this@HealthStatusActivity).apply {
                                            text = "●"
                                            setTextColor(tierColor)
                                            textSize = 18f
                                            layoutParams = LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                                LinearLayout.LayoutParams.WRAP_CONTENT)
                                            (layoutParams as LinearLayout.LayoutParams).marginEnd = 8
                                        })
                                        row1.addView(TextView(this@HealthStatusActivity).apply {
                                            text = tierName
                                            setTextColor(0xFF1A1C1A.toInt())
                                            textSize = 15f
                                            setTypeface(null, android.graphics.Typeface.BOLD)
                                            // A width of 0 with weight 1 makes the name take all
                                            // the leftover width, which pushes the status label to
                                            // the right edge.
                                            layoutParams = LinearLayout.LayoutParams(
                                                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                                        })
                                        row1.addView(TextView(this@HealthStatusActivity).apply {
                                            // Shown uppercased, so "warn" appears as "WARN" in the
                                            // tier color.
                                            text = tier.status.uppercase()
                                            setTextColor(tierColor)
                                            textSize = 12f
                                        })
                                        addView(row1)

                                        // 第二行：detail（如果有）
                                        if (detail.isNotEmpty()) {
                                            addView(TextView(this@HealthStatusActivity).apply {
                                                text = detail
                                                setTextColor(0xFF6B7280.toInt())
                                                textSize = 12f
                                                val dp = LinearLayout.LayoutParams(
                                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                                    LinearLayout.LayoutParams.WRAP_CONTENT)
                                                dp.setMargins(26, 4, 0, 0)  // 左边对齐 tier 名
                                                layoutParams = dp
                                            })
                                        }
                                    }
                                    // Cards are appended in the order of h.tiers.
                                    layoutTiers?.addView(card)
                                }
                            }
                        } else {
                            // On a failed result, only the overall text and the empty-state
                            // message change. The last-check text and any cards from a previous
                            // load stay on screen.
                            tvOverall?.text = "加载失败"
                            tvEmpty?.text = result.exceptionOrNull()?.message ?: "未知错误"
                        }
                    }
                } catch (e: Exception) {
                    // Only exceptions thrown on the worker thread reach this handler. The lambdas
                    // posted with runOnUiThread run later on the main thread, outside this try.
                    runOnUiThread {
                        tvOverall?.text = "错误: ${e.message}"
                    }
                }
            }.start()
        }

        load()  // 初始加载
        // Each click starts a fresh load(), and the screen is not disabled while an earlier one is
        // still running.
        btnRefresh?.setOnClickListener { load() }
    }
}
