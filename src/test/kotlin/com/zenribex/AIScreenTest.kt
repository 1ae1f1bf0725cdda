/*
 * Robolectric tests that drive the app's AI tab through the StandIns backend, and the chart
 * component on its own. They cover tab switching and the engine filter, the error card when the
 * session can no longer be renewed, and SVG coordinates under a locale that writes a decimal
 * comma.
 */
package com.zenribex

import com.zenribex.StandIns.waitForText
import android.content.Context
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.zenribex.ui.components.GlucoseChartView
import com.zenribex.ui.components.tsMillis
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper.idleMainLooper as idle

@RunWith(RobolectricTestRunner::class)
class AIScreenTest : AppTest() {
    private val backend = StandIns.backend

    @Test
    fun tabsSwitchPagesAndTheEngineFilterNarrowsTheLog() {
        val uid = StandIns.registerAndStore(StandIns.tokenManager(context))
        // One decision per engine, so the filter step can tell them apart by command text.
        backend.addDecision(uid, "rules", "TEMP_TARGET 8.0", "运动前")
        backend.addDecision(uid, "ai", "BOLUS 1.2", "餐后上升")
        app = StandIns.openApp()
        rule.waitForText("实时血糖")
        rule.onNodeWithText("AI").performClick()
        rule.waitForText("BOLUS 1.2")
        rule.onNodeWithText("TEMP_TARGET 8.0").assertExists()

        // The filter is opened from its current label 全部 and then narrowed to the rules engine.
        rule.onNodeWithText("全部").performClick()
        rule.onNodeWithText("rules").performClick()
        rule.onNodeWithText("TEMP_TARGET 8.0").assertExists()
        rule.onNodeWithText("BOLUS 1.2").assertDoesNotExist()

        rule.onNodeWithText("统计").performClick()
        rule.waitForText("决策统计")
        // Neither decision was answered, so the stats count both as pending.
        rule.onNodeWithText("pending: 2").assertExists()
    }

    @Test
    fun aFailingSectionShowsItsErrorCard() {
        val tm = StandIns.tokenManager(context)
        val uid = StandIns.registerAndStore(tm)
        app = StandIns.openApp()
        rule.waitForText("实时血糖")
        // The app's start-up checks end with the pending-changes count; the session then lapses.
        StandIns.await { ReportNotifier.lastPendingNotified(context) != -1 }
        // refreshToo also revokes the refresh token, so the AI tab's load cannot renew the session
        // and its section fails with the expired-login reason.
        backend.revokeSessions(uid, refreshToo = true)
        rule.onNodeWithText("AI").performClick()
        rule.waitForText("该板块数据异常，已跳过渲染：登录已失效")
    }

    @Test
    fun theChartReadsMinuteTimesAndWritesSvgNumbersInAnyLocale() {
        // A time without seconds must parse to the same instant as that minute with :00.
        assertEquals(tsMillis("2026-12-16 08:05:00"), tsMillis("2026-12-16 08:05"))
        val locale = Locale.getDefault()
        // German formatting writes a decimal comma, which would put extra commas inside each x,y
        // pair; the previous default is restored in finally.
        Locale.setDefault(Locale.GERMANY)
        try {
            StandIns.allowHostActivity()
            val points = listOf(BackendApiClient.GlucosePointV1("2026-12-16 08:00", 5.5), BackendApiClient.GlucosePointV1("2026-12-16 08:05", 6.25))
            ActivityScenario.launch(ComponentActivity::class.java).use { host ->
                host.onActivity { it.setContent { GlucoseChartView(points = points) } }
                // Idling the main looper lets the composition run and the WebView receive its
                // HTML.
                idle()
                host.onActivity { a ->
                    val web = StandIns.viewsOf(a.window.decorView, WebView::class.java).single()
                    val html = shadowOf(web).lastLoadDataWithBaseURL.data
                    // Each point is x,y: written as 5.5 a pair splits into two parts, but written
                    // as 5,5 it would split into more.
                    val pairs = Regex("points='([^']*)'").findAll(html).flatMap { it.groupValues[1].trim().split(" ") }.toList()
                    assertTrue(pairs.isNotEmpty() && pairs.all { it.split(",").size == 2 })
                }
            }
        } finally {
            Locale.setDefault(locale)
        }
    }
}
