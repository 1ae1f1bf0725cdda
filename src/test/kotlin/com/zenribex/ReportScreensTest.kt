package com.zenribex

import com.zenribex.StandIns.waitForText
import android.content.Intent
import android.net.Uri
import android.content.Context
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.NightscoutStandIn
import org.robolectric.shadows.ShadowLooper.idleMainLooper as idle

@RunWith(RobolectricTestRunner::class)
class ReportScreensTest : AppTest() {
    private val backend = StandIns.backend
    private val ns = NightscoutStandIn("ns-secret-123").apply { start() }

    @After
    fun stopNightscout() = ns.stop()

    /**
     * Sends through the real client, rethrowing any failure, then reads back the id of the uid's
     * newest command, which is the one just sent.
     */
    private fun sent(uid: String, cmd: String): Long {
        BackendApiClient().sendCommand(uid, cmd).getOrThrow()
        return backend.commands.last { it["uid"] == uid }["id"] as Long
    }

    @Test
    fun reportCountsTheCommandsSentAndHistoryShowsThem() {
        val uid = StandIns.registerAndStore(StandIns.tokenManager(context))
        // Three commands: one reported OK, one FAIL and one left without a result. The summary
        // counts them as 1 success, 1 failure and 1 pending out of 3.
        backend.reportResult(sent(uid, "V6_TEMP_TARGET 5.5 60"), "OK:V6_TEMP_TARGET")
        backend.reportResult(sent(uid, "CARBS 20"), "FAIL:V6_TIMEOUT")
        sent(uid, "CARBS 15")
        app = StandIns.openApp()
        rule.waitForText("实时血糖")
        rule.onNodeWithText("报告").performClick()
        rule.waitForText("共 3 条 · 成功 1 · 失败 1 · 待执行 1")
        rule.onNodeWithText("碳水: 2").assertExists()
        rule.onNodeWithText("待确认变更").performClick()
        rule.waitForText("待确认变更 (0)")
        rule.onNodeWithText("←").performClick()
        rule.waitForText("命令历史")
        rule.onNodeWithText("命令历史").performClick()
        rule.waitForText("临时目标 5.5 mmol/L 60分钟")
        rule.onNodeWithText("临时目标成功", substring = true).assertExists()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun dailyReportLoadsADateShowsAMissingOneAndSharesAPng() {
        val uid = StandIns.registerAndStore(StandIns.tokenManager(context))
        backend.users.getValue(uid).apply { nsUrl = ns.url; nsSecret = "ns-secret-123" }
        val day = LocalDate.now().minusDays(1)
        // Noon of yesterday in the default zone, so both readings fall on that day.
        val t = day.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // Two readings five minutes apart, 5.0 and 11.0, for which the report shows 50.0.
        StandIns.postReadings(t to 5.0, t + 300_000 to 11.0, ns = ns)
        // The target and date extras open the daily report for that day directly.
        app = StandIns.openApp(Intent(context, BottomNavActivity::class.java).putExtra("target", "daily_report").putExtra("date", day.toString()))
        rule.waitForText("50.0")

        // Date chips show the ISO date without its year: drop(5) removes the four digits and the
        // dash. The day before has no data, so the empty text appears.
        rule.onNodeWithText(day.minusDays(1).toString().drop(5)).performClick()
        rule.waitForText("暂无日报")
        rule.onNodeWithText(day.toString().drop(5)).performClick()
        rule.waitForText("50.0")

        // The second clickable node beside the title is the share action.
        rule.onAllNodes(hasClickAction() and hasAnySibling(hasText("每日报告", substring = true)))[1].performClick()
        var chooser: Intent? = null
        app!!.onActivity { chooser = shadowOf(it).nextStartedActivity }
        // The started intent is a chooser wrapping an ACTION_SEND whose stream is a content URI.
        val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content", uri.scheme)
        // The PNG is written to report_share in the cache directory, named by the date.
        assertTrue(File(context.cacheDir, "report_share/daily_report_$day.png").length() > 0)
    }

    @Test
    fun aChangeIsAppliedAnotherRejectedWithAReasonAndTheListReloads() {
        val uid = StandIns.registerAndStore(StandIns.tokenManager(context))
        // addPendingChange returns the change id, used below to look up each status.
        val ic = backend.addPendingChange(uid, "ic", "IC", "10", "9")
        val isf = backend.addPendingChange(uid, "isf", "ISF", "2.5", "2.8")
        app = StandIns.openApp(Intent(context, BottomNavActivity::class.java).putExtra("target", "pending_changes"))
        rule.waitForText("待确认变更 (2)")
        // Applying the first change drops the count to 1; the remaining one is then rejected with
        // a reason.
        rule.onAllNodesWithText("确认应用")[0].performClick()
        rule.waitForText("待确认变更 (1)")
        rule.onNodeWithText("拒绝").performScrollTo().performClick()
        rule.onNode(hasSetTextAction()).performTextInput("夜宵后")
        rule.onNodeWithText("确认拒绝").performClick()
        rule.waitForText("暂无待确认变更")
        val statuses = backend.pendingChanges.filter { it["uid"] == uid }.associate { it["id"] to it["status"] }
        // Compared as a set, so the test doesn't depend on which of the two was listed first.
        assertEquals(setOf("applied", "rejected"), setOf(statuses[ic], statuses[isf]))
        assertEquals("夜宵后", backend.pendingChanges.first { it["status"] == "rejected" && it["uid"] == uid }["decision_reason"])
    }
}
