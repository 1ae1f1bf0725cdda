/*
 * Shows the user's current meal state, how long it has lasted, when it began and a list of state
 * changes, fetched from the backend when the screen is created and again on each refresh tap.
 * onCreate looks up the views once and hands them to loadData. loadData checks for a user id,
 * marks the state text as loading, fetches on a worker thread and posts every view update back to
 * the UI thread. All views are nullable, and each update is skipped when its view is absent. Each
 * load clears the timeline rows before adding new ones, so repeated refreshes do not stack rows.
 */
package com.zenribex

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

class MealStateActivity : AppCompatActivity() {

    private val backendClient = BackendApiClient()

    data class MealTimelineItem(
        val time: String = "",
        val fromState: String = "",
        val toState: String = ""
    )

    data class MealDisplay(
        val state: String = "",
        val durationMinutes: Int = 0,
        val since: String = "",
        val timeline: List<MealTimelineItem> = emptyList()
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_meal_state)

        val tvState = findViewById<TextView?>(R.id.tvState)
        val tvDuration = findViewById<TextView?>(R.id.tvDuration)
        val tvSince = findViewById<TextView?>(R.id.tvSince)
        val layoutTimeline = findViewById<LinearLayout?>(R.id.layoutTimeline)
        val tvEmpty = findViewById<TextView?>(R.id.tvTimelineEmpty)
        val btnRefresh = findViewById<Button?>(R.id.btnRefresh)

        // Initial load. The refresh listener below reuses the same view references. A tap during a
        // running load starts a second thread, and whichever result is posted last decides what is
        // shown.
        loadData(tvState, tvDuration, tvSince, layoutTimeline, tvEmpty)

        btnRefresh?.setOnClickListener {
            loadData(tvState, tvDuration, tvSince, layoutTimeline, tvEmpty)
        }
    }

    private fun loadData(
        tvState: TextView?,
        tvDuration: TextView?,
        tvSince: TextView?,
        layoutTimeline: LinearLayout?,
        tvEmpty: TextView?
    ) {
        // Without a user id no request is made. Only the state text changes, and the other views
        // keep whatever they showed before.
        val userId = backendClient.getUserId(this)
        if (userId == null) {
            tvState?.text = "未登录"; return
        }

        tvState?.text = "加载中..."

        // Fetch off the main thread, then render on the UI thread
        Thread {
            // This catch only covers exceptions thrown on the worker thread, such as from
            // getMealState. The runOnUiThread block runs later on the main thread, so an exception
            // inside it is not caught here.
            try {
                val result = backendClient.getMealState(userId)
                runOnUiThread {
                    if (result.isSuccess) {
                        val currentState = result.getOrNull()!!
                        // A state outside the five known values is shown as its raw text, and an
                        // empty state as "--".
                        val stateDisplay = when (currentState.state) {
                            "FASTING" -> "⏳ 空腹(FASTING)"
                            "PENETRATE" -> "⬆️ 吸收中(PENETRATE)"
                            "CLEARING" -> "⬇️ 回落中(CLEARING)"
                            "CORRECTION" -> "💉 纠正中(CORRECTION)"
                            "EATING" -> "🍽️ 进食中(EATING)"
                            else -> currentState.state.ifEmpty { "--" }
                        }
                        tvState?.text = stateDisplay

                        // The duration is split into hours and minutes. For example, 135 gives h=2
                        // and m=15, shown with both parts; 45 gives h=0, so only minutes are
                        // shown. Zero or a negative value shows the just-started text.
                        val durationText = if (currentState.duration_minutes > 0) {
                            val h = currentState.duration_minutes / 60
                            val m = currentState.duration_minutes % 60
                            if (h > 0) "${h}小时${m}分钟" else "${m}分钟"
                        } else "刚刚开始"
                        tvDuration?.text = durationText

                        // An empty since value clears the line instead of leaving the previous
                        // load's text.
                        tvSince?.text = if (currentState.since.isNotEmpty()) "始于: ${currentState.since}" else ""

                        // The old rows must be removed first, or each refresh would add its rows
                        // below the earlier ones.
                        layoutTimeline?.removeAllViews()
                        if (currentState.timeline.isEmpty()) {
                            tvEmpty?.visibility = View.VISIBLE
                            tvEmpty?.text = "暂无状态变更记录"
                        } else {
                            tvEmpty?.visibility = View.GONE
                            // Each transition gets the same icon mapping as the state label but
                            // without the words. Unknown states map to "❓".
                            currentState.timeline.forEach { item ->
                                val fromIcon = when (item.from_state) {
                                    "FASTING" -> "⏳"
                                    "PENETRATE" -> "⬆️"
                                    "CLEARING" -> "⬇️"
                                    "CORRECTION" -> "💉"
                                    "EATING" -> "🍽️"
                                    else -> "❓"
                                }
                                val toIcon = when (item.to_state) {
                                    "FASTING" -> "⏳"
                                    "PENETRATE" -> "⬆️"
                                    "CLEARING" -> "⬇️"
                                    "CORRECTION" -> "💉"
                                    "EATING" -> "🍽️"
                                    else -> "❓"
                                }

                                val row = LinearLayout(this@MealStateActivity).apply {
                                    orientation = LinearLayout.HORIZONTAL
                                    // setMargins takes pixels, so the 6 px gap between rows does
                                    // not scale with screen density.
                                    layoutParams = LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
                                    ).apply { setMargins(0, 6, 0, 0) }
                                }
                                val tvRow = TextView(this@MealStateActivity).apply {
                                    text = "${item.time}  ${fromIcon} → ${toIcon}"
                                    // The literal is a Long because it exceeds Int.MAX_VALUE.
                                    // toInt keeps its low 32 bits as the ARGB color, with full
                                    // alpha.
                                    setTextColor(0xFF6B7280.toInt())
                                    textSize = 14f
                                }
                                row.addView(tvRow)
                                layoutTimeline?.addView(row)
                            }
                        }
                    } else {
                        // The error detail goes into the empty-timeline text, shown in place of the
                        // old rows, or "未知错误" when there is no message.
                        layoutTimeline?.removeAllViews(); tvDuration?.text = ""; tvSince?.text = ""
                        tvEmpty?.visibility = View.VISIBLE
                        tvState?.text = "加载失败"; tvEmpty?.text = result.exceptionOrNull()?.message ?: "未知错误"
                    }
                }
            } catch (e: Exception) {
                // Only the state text is replaced here. The duration, since and timeline views
                // keep their previous content.
                runOnUiThread { tvState?.text = "错误: ${e.message}" }
            }
        }.start()
    }
}
