package com.zenribex

import com.zenribex.StandIns.waitForText
import android.content.Context
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.click
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.zenribex.ui.screens.TapToIndex
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubs.NightscoutStandIn
import org.robolectric.shadows.ShadowLooper.idleMainLooper as idle

/**
 * rule, context and app are not declared here; they come from AppTest, and app is assigned by each
 * test that opens the screen.
 */
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest : AppTest() {
    /**
     * Shared across test instances, which is why every command lookup below filters by uid.
     */
    private val backend = StandIns.backend
    // Each test's own Nightscout, so readings from other tests don't mix in.
    private val ns = NightscoutStandIn("ns-secret-123").apply { start() }

    @After
    fun stopNightscout() = ns.stop()

    /** Waits for a background send's toast without waiting on Compose, whose dialogs change meanwhile. */
    private fun untilToast(check: (String) -> Boolean) = StandIns.await { ShadowToast.getTextOfLatestToast()?.let(check) == true }

    /** A logged-in user who saved a Nightscout site that holds readings ending with [latest] a minute ago. */
    private fun userWithReadings(latest: Double, vararg older: Pair<Long, Double>): String {
        // Registers a fresh account and keeps its uid, which the command checks later use to find
        // this test's own entries.
        val uid = StandIns.registerAndStore(StandIns.tokenManager(context))
        StandIns.saveNightscout(context, ns.url, "ns-secret-123")
        val now = System.currentTimeMillis()
        // Posts the caller's older readings, then 5.0 ten minutes ago, then latest one minute ago,
        // so latest is always the newest value. With latest 6.4 the series ends with (now-600000,
        // 5.0) and (now-60000, 6.4).
        StandIns.postReadings(*older, now - 600_000 to 5.0, now - 60_000 to latest, ns = ns)
        return uid
    }

    @Test
    fun showsTheLatestReadingAndTheSecretSitesStatus() {
        userWithReadings(6.4)
        // A device status stamped now whose openaps.iob.iob and pump.battery fields feed the IOB
        // and battery texts checked below.
        StandIns.postToNightscout("devicestatus", JSONArray().put(JSONObject().put("date", System.currentTimeMillis())
            .put("openaps", JSONObject().put("iob", JSONObject().put("iob", 1.37))).put("pump", JSONObject().put("battery", 64))), ns)
        // Opened only after the data is posted, so the first load already sees it.
        app = StandIns.openApp()
        rule.waitForText("6.4 mmol/L")
        rule.waitForText("IOB 1.37 U")
        rule.waitForText("电量 64%")
    }

    @Test
    fun draggingTheThreeHourChartBringsOlderReadingsIntoView() {
        // Readings every 5 minutes over 8 hours: 4.2 before the last 3 hours, 7.5 within them.
        val now = System.currentTimeMillis()
        // it runs 0..95, so t goes from 8 hours to 5 minutes before now. Readings with index below
        // 60 are more than 3 hours old and get 4.2. Index 60 is exactly 3 hours old, and because
        // the comparison is strict it gets 7.5 like the rest.
        userWithReadings(7.5, *Array(96) { val t = now - (96 - it) * 300_000L; t to if (now - t > 3 * 3_600_000L) 4.2 else 7.5 })
        app = StandIns.openApp()
        rule.waitForText("7.5 mmol/L")
        // Scrolls the 3h chip into view and takes its bounds, so the drag and tap below are placed
        // relative to it.
        val chip = rule.onNodeWithText("3h").performScrollTo().fetchSemanticsNode().boundsInRoot
        val y = chip.bottom + 100f
        // Drags 200 px to the right over 300 ms along a row 100 px below the chip, which should
        // pan the three-hour window back to older readings.
        rule.onRoot().performTouchInput { swipe(Offset(chip.left + 10f, y), Offset(chip.left + 210f, y), 300) }
        // A tap near the left edge of the same row, where after the pan only the older 4.2
        // readings should lie.
        rule.onRoot().performTouchInput { click(Offset(chip.left + 5f, y)) }
        rule.waitForText("4.2 mmol/L")
    }

    @Test
    fun tempTargetOutOfRangeIsRefusedAndAValidOneIsSent() {
        val uid = userWithReadings(7.1)
        app = StandIns.openApp()
        rule.waitForText("7.1 mmol/L")
        // Waits until the IOB text has appeared before using the buttons.
        rule.waitForText("IOB")
        rule.onNodeWithText("临时目标").performScrollTo().performClick()
        // 20 is outside the accepted range, so the next step is refused with the toast checked
        // below.
        rule.onNode(hasText("目标值") and hasSetTextAction()).performTextInput("20")
        rule.onNode(hasText("分钟") and hasSetTextAction()).performTextInput("60")
        rule.onNodeWithText("下一步").performClick()
        // Checked right after the click, with no wait, so the refusal comes from the click itself.
        assertEquals("输入无效，请检查格式和范围", ShadowToast.getTextOfLatestToast())
        // The target field is found by the 20 it now holds, and its text is replaced.
        rule.onNode(hasText("20") and hasSetTextAction()).performTextReplacement("5.5")
        rule.onNodeWithText("下一步").performClick()
        rule.onNodeWithText("临时目标 5.5 mmol/L 60分钟").assertExists()
        rule.onNodeWithText("确认").performClick()
        // The send runs in the background, so the test polls the toast instead of waiting on
        // Compose.
        untilToast { it == "命令已发送" }
        // The sent command joins target and minutes: 5.5 and 60 give V6_TEMP_TARGET 5.5 60.
        assertEquals("V6_TEMP_TARGET 5.5 60", backend.commands.last { it["uid"] == uid }["command"])
    }

    @Test
    fun sportStartSendsBothCommandsAndAFailedSendIsRetried() {
        val uid = userWithReadings(6.0)
        app = StandIns.openApp()
        rule.waitForText("6.0 mmol/L")
        rule.waitForText("IOB")
        // While the uid is in backend.offline its sends fail, which exercises the failure path and
        // the retry entry.
        backend.offline += uid
        rule.onNodeWithText("开始运动").performScrollTo().performClick()
        rule.onNodeWithText("确认").performClick()
        untilToast { it.startsWith("发送失败") }
        // After the failure the unsent command stays listed by its text.
        rule.onNodeWithText("V6_TEMP_TARGET 8.0 120").assertExists()

        backend.offline -= uid
        // Retried only after the uid is back online, so the retry succeeds.
        rule.onNodeWithText("重试").performClick()
        untilToast { it == "重试成功" }
        assertEquals("V6_TEMP_TARGET 8.0 120", backend.commands.last { it["uid"] == uid }["command"])

        // A second start with the backend reachable. The toast, the sport_active flag in
        // guardian_prefs and the last two commands are checked. takeLast(2) skips the retried
        // command sent earlier, and the order is temp target first, then a zero temp basal, both
        // for 120.
        rule.onNodeWithText("开始运动").performScrollTo().performClick()
        rule.onNodeWithText("确认").performClick()
        untilToast { it == "运动模式已开启（2小时）" }
        assertTrue(context.getSharedPreferences("guardian_prefs", Context.MODE_PRIVATE).getBoolean("sport_active", false))
        assertEquals(listOf("V6_TEMP_TARGET 8.0 120", "V6_TEMP_BASAL 0 120"),
            backend.commands.filter { it["uid"] == uid }.takeLast(2).map { it["command"] })
    }

    @Test
    fun guestModeReadsTheGuestNightscout() {
        // Registered in the normal way but switched to guest mode. The user's own Nightscout is
        // never saved, so 9.3 can only come from the guest address and secret.
        StandIns.registerAndStore(StandIns.tokenManager(context))
        ModeManager.setMode(context, ModeManager.MODE_GUEST)
        ModeManager.setGuestNsUrl(context, ns.url)
        ModeManager.setGuestNsSecret(context, "ns-secret-123")
        StandIns.postReadings(System.currentTimeMillis() - 30_000 to 9.3, ns = ns)
        app = StandIns.openApp()
        rule.waitForText("9.3 mmol/L")
    }

    @Test
    fun aMealBolusKeepsItsCarbsAndAUtcTimeKeepsItsZone() {
        // The default zone is JVM-wide, so it is saved here and restored in finally to keep it
        // from leaking into later tests.
        val zone = java.util.TimeZone.getDefault()
        // A zone other than UTC, so a time read as local time instead of as UTC would come out
        // wrong.
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Shanghai"))
        try {
            StandIns.postToNightscout("treatments", JSONArray().put(JSONObject().put("eventType", "Meal Bolus")
                .put("insulin", 2.0).put("carbs", 30).put("created_at", "2026-12-16T08:00:00.000Z")), ns)
            val treatments = NightscoutClient().getTreatments(ns.url, "ns-secret-123")
            // One Meal Bolus entry becomes two treatments, in order: a bolus of 2.0 and carbs of
            // 30.0.
            assertEquals(listOf("bolus" to 2.0, "carbs" to 30.0), treatments.map { it.eventType to it.value })
            // The timestamp equals the UTC instant in created_at despite the changed default zone.
            assertEquals(java.time.Instant.parse("2026-12-16T08:00:00Z").toEpochMilli(), treatments[0].timestamp)
        } finally {
            java.util.TimeZone.setDefault(zone)
        }
    }

    @Test
    fun aTapAfterPanningSelectsThePointUnderTheFinger() {
        // The chart draws its content translated right by the pan offset.
        val tapIndex = mutableStateOf(-1)
        // Points at x 100, 200 and 300 with a pan offset of 50: a tap at 250 maps to content x
        // 200, which is index 1.
        val tap = TapToIndex(floatArrayOf(100f, 200f, 300f), mutableFloatStateOf(50f), tapIndex)
        tap(Offset(250f, 10f))
        assertEquals(1, tapIndex.value)
        // Tapping the same point again clears the selection back to -1.
        tap(Offset(250f, 10f))
        assertEquals(-1, tapIndex.value)
    }
}
