/*
 * Exercises the app's backend-facing calls against the shared StandIns backend, whose records
 * (users, pending changes, commands, the offline set) each test seeds directly and then reads back
 * to check the effect. Every test first makes a token manager and registers a user through
 * StandIns, so its calls carry that user's token. Session checks go through offMain because they
 * need the main looper served while they wait. The other suspend calls run inside runBlocking on
 * the test thread. The last test drives ConfigActivity's activate button and waits for its failure
 * status and dialog.
 */
package com.zenribex

import android.app.AlertDialog
import android.content.Context
import android.widget.Button
import android.widget.TextView
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.zenribex.ui.screens.fetchDailyReportResult
import com.zenribex.ui.screens.loadPendingChanges
import com.zenribex.ui.sessionCheck
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class BackendTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val backend = StandIns.backend

    /** Runs a suspend call on another thread while the main looper serves its Dispatchers.Main work. */
    private fun offMain(block: suspend () -> Unit) {
        // The block runs on its own thread so this thread stays free to drain the main looper;
        // runBlocking there keeps that thread alive until the suspend call returns.
        val t = Thread { runBlocking { block() } }.apply { start() }
        // Draining every 10 ms runs any main-thread work the block posted; the loop ends once the
        // thread finishes, so callers see the block's effects as soon as offMain returns.
        while (t.isAlive) { ShadowLooper.idleMainLooper(); Thread.sleep(10) }
    }

    @Test
    fun sessionCheckRefreshesOnceThenLogsOut() {
        val tm = StandIns.tokenManager(context)
        val uid = StandIns.registerAndStore(tm)
        val loggedIn = mutableStateOf(true)
        // With a valid token the check keeps the session and leaves loggedIn true.
        offMain { sessionCheck(tm, tm.token!!, loggedIn) }
        assertTrue(loggedIn.value)

        // The access token is revoked: one refresh gives a new token and the session stays.
        val old = tm.token!!
        // refreshToo = false revokes only the access token, so the refresh path can still issue a
        // new one.
        backend.revokeSessions(uid, refreshToo = false)
        offMain { sessionCheck(tm, old, loggedIn) }
        assertTrue(loggedIn.value && tm.isLoggedIn)
        assertNotEquals(old, tm.token)

        // Refresh refused too: the session ends.
        backend.revokeSessions(uid, refreshToo = true)
        offMain { sessionCheck(tm, tm.token!!, loggedIn) }
        assertFalse(loggedIn.value || tm.isLoggedIn)
    }

    @Test
    fun dailyReportIsComputedFromTheUsersReadings() = runBlocking {
        val tm = StandIns.tokenManager(context)
        val uid = StandIns.registerAndStore(tm)
        // Points the user's record at the Nightscout instance, so the report is built from the
        // readings posted there.
        backend.users.getValue(uid).apply { nsUrl = StandIns.nightscout.url; nsSecret = "ns-secret-123" }
        val day = LocalDate.of(2026, 3, 2)
        val t0 = day.atTime(8, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // Four readings 5 minutes apart from 08:00: 5.0 and 6.0 count in range, 12.0 is above and
        // 3.0 below. That makes 2 of 4 in range, 50%, and each outside share 1 of 4, 25%; the
        // single 3.0 is the one hypo.
        StandIns.postReadings(t0 to 5.0, t0 + 300_000 to 12.0, t0 + 600_000 to 3.0, t0 + 900_000 to 6.0)

        val report = fetchDailyReportResult(tm, tm.token!!, "2026-03-02").getOrThrow().report!!
        assertEquals(50.0, report.getDouble("tir"), 0.01)
        assertEquals(25.0, report.getDouble("tir_above"), 0.01)
        assertEquals(25.0, report.getDouble("tir_below"), 0.01)
        assertEquals(1, report.getInt("hypo_count"))
        assertEquals(4, report.getInt("data_points"))

        // The next day has no readings, so the result is a failure whose message says there is no
        // daily report.
        val missing = fetchDailyReportResult(tm, tm.token!!, "2026-03-03")
        assertTrue(missing.exceptionOrNull()!!.message!!.contains("暂无日报"))
    }

    @Test
    fun pendingChangesAreListedAndOneIsRejectedWithAReason() = runBlocking {
        val tm = StandIns.tokenManager(context)
        val uid = StandIns.registerAndStore(tm)
        // IC going from 10 to 9 is a lowering change, which the listing reports with the downward
        // direction label; the ISF change is the second pending entry.
        val icId = backend.addPendingChange(uid, "ic", "IC", "10", "9", reason = "餐后偏高")
        backend.addPendingChange(uid, "isf", "ISF", "2.5", "2.8")

        val listed = loadPendingChanges(tm, tm.token!!).getOrThrow()
        assertEquals(2, listed.total)
        assertEquals("下调", listed.pending.first { it.id == icId }.direction)

        // Rejecting passes the reason through. The backend stores it on the change record and
        // drops the change from the pending list, leaving only ISF.
        val msg = BackendApiClient().rejectPendingChangeV2(tm.apiUrl, tm.token, icId, "夜宵").getOrThrow()
        assertTrue(msg.contains("已拒绝"))
        assertEquals("夜宵", backend.pendingChanges.first { it["id"] == icId }["decision_reason"])
        assertEquals(listOf("ISF"), loadPendingChanges(tm, tm.token!!).getOrThrow().pending.map { it.field })
        // Already handled: refused.
        assertTrue(BackendApiClient().rejectPendingChangeV2(tm.apiUrl, tm.token, icId, "x").isFailure)
    }

    @Test
    fun commandIsRecordedAndAnOfflineDeviceFails() {
        val tm = StandIns.tokenManager(context)
        val uid = StandIns.registerAndStore(tm)
        // A command for an online device succeeds and is appended to the backend's command log
        // together with its uid.
        assertTrue(BackendApiClient().sendCommand(uid, "V6_TEMP_TARGET 5.5 60").isSuccess)
        assertEquals("V6_TEMP_TARGET 5.5 60", backend.commands.last { it["uid"] == uid }["command"])
        // Adding the uid to the offline set makes the next send fail with the device-offline
        // message.
        backend.offline += uid
        assertEquals("设备离线", BackendApiClient().sendCommand(uid, "V6_LOOP 0").exceptionOrNull()?.message)
    }

    @Test
    fun activationIsRefused() {
        // Called for its effect of preparing the stored token manager; the returned instance is
        // unused.
        StandIns.tokenManager(context)
        val activity = Robolectric.buildActivity(ConfigActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.btnActivate).performClick()
        val status = activity.findViewById<TextView>(R.id.tvConfigStatus)
        // Activation runs asynchronously, so the test waits until the status text turns into a
        // failure mark before reading the dialog.
        StandIns.await { status.text.startsWith("❌") }
        val dialog = ShadowAlertDialog.getLatestDialog() as AlertDialog
        assertEquals("激活码验证失败", org.robolectric.Shadows.shadowOf(dialog).title)
        assertFalse(ConfigActivity.isActivated(context))
    }
}
