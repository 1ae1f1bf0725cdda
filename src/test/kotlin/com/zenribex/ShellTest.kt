package com.zenribex

import com.zenribex.StandIns.waitForText
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.widget.EditText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.zenribex.ui.V3Button
import java.time.LocalDate
import java.time.ZoneId
import com.zenribex.ui.dailyReportCheck
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.NightscoutStandIn
import org.robolectric.shadows.ShadowLooper.idleMainLooper as idle

@RunWith(RobolectricTestRunner::class)
class ShellTest : AppTest() {
    private val backend = StandIns.backend

    /**
     * Stores the scenario in app so tests can reach and close the activity.
     */
    private fun launch(intent: Intent? = null) {
        app = StandIns.openApp(intent)
    }

    @Test
    fun registeringShowsTheTabsAndEachTabOpensItsScreen() {
        // Only the TokenManager is set up, with no session, so the app opens on login.
        StandIns.tokenManager(context)
        launch()
        rule.waitForText("登录后开始使用")
        app!!.onActivity { a ->
            val edits = StandIns.viewsOf(a.window.decorView, EditText::class.java)
            edits[0].setText(StandIns.uniqueName("shell")); edits[1].setText("pw")
            // Button 1 registers with the unique name and the password typed above.
            StandIns.viewsOf(a.window.decorView, V3Button::class.java)[1].performClick()
        }
        rule.waitForText("实时血糖")
        // Each tab is paired with a text only its screen shows, ending back on the home tab.
        for ((tab, text) in listOf("AI" to "决策日志", "报告" to "命令历史", "工具" to "🚀 一键部署", "我的" to "查看崩溃日志", "首页" to "实时血糖")) {
            rule.onNodeWithText(tab).performClick()
            rule.waitForText(text)
        }
        rule.onNodeWithText("工具").performClick()
        rule.waitForText("🚀 一键部署")
        rule.onNodeWithText("🚀 一键部署").performClick()
        rule.waitForText("激活AI模式")
        // The back control closes the deploy screen and returns to the tools tab.
        rule.onNodeWithContentDescription("返回").performClick()
        rule.waitForText("🚀 一键部署")
        rule.onNodeWithText("激活AI模式").assertDoesNotExist()
    }

    @Test
    fun notificationTargetsOpenTheirScreens() {
        StandIns.registerAndStore(StandIns.tokenManager(context))
        launch(Intent(context, BottomNavActivity::class.java).putExtra("target", "pending_changes"))
        rule.waitForText("待确认变更 (")
        // Closed before the next launch, so the second intent starts a fresh activity.
        app!!.close()
        launch(Intent(context, BottomNavActivity::class.java).putExtra("target", "daily_report").putExtra("date", "2026-01-05"))
        // The date extra appears in the daily report's title.
        rule.waitForText("每日报告 2026-01-05")
    }

    @Test
    fun aRefusedSessionReturnsToLogin() {
        val tm = StandIns.tokenManager(context)
        // Revoking refresh tokens too leaves the app no way to renew, so it falls back to login
        // and clears the stored session.
        backend.revokeSessions(StandIns.registerAndStore(tm), refreshToo = true)
        launch()
        rule.waitForText("登录后开始使用")
        assertFalse(tm.isLoggedIn)
    }

    @Test
    fun theDailyReportNotificationIsPostedOncePerDate() {
        val ns = NightscoutStandIn().apply { start() }
        try {
            val uid = StandIns.registerAndStore(StandIns.tokenManager(context))
            // The backend record holds the Nightscout address used for the daily report.
            backend.users.getValue(uid).nsUrl = ns.url
            // A reading yesterday at 10:00 gives the check a date to report on.
            val t = LocalDate.now().minusDays(1).atTime(10, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
            StandIns.postReadings(t to 6.0, ns = ns)
            val manager = context.getSystemService(NotificationManager::class.java)
            launch()
            rule.waitUntil(StandIns.WAIT) { idle(); shadowOf(manager).allNotifications.isNotEmpty() }
            // The notified date is recorded as yesterday's ISO date.
            assertEquals(LocalDate.now().minusDays(1).toString(), ReportNotifier.lastReportNotified(context))
            manager.cancelAll()
            // A second check for the same date posts nothing.
            val tm = TokenManager.getInstance(context)
            // A direct check for the same date, run with runBlocking because it suspends, posts
            // nothing because that date was already notified.
            runBlocking { dailyReportCheck(context, BackendApiClient(), tm, tm.token!!, uid) }
            assertEquals(0, shadowOf(manager).allNotifications.size)
        } finally {
            ns.stop()
        }
    }
}
