/*
 * Robolectric tests that start the app's view-based activities directly against the StandIns
 * backend and check what they show and send. They cover the daily TIR report, the dosage helper's
 * arithmetic and input limits, health tiers after a cold start, the meal-state timeline, the alert
 * screen's extras, SMS commands and their log, and the JavaScript bridges of the web pages. Most
 * tests register a user first and poll with StandIns.await for background loads before asserting.
 */
package com.zenribex

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ActivitiesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val backend = StandIns.backend

    private fun TextView.str() = text.toString()

    @Test
    fun dailyReportActivityShowsTheUsersTir() {
        val tm = StandIns.tokenManager(context)
        // Built before any login, so the activity can only show its login prompt.
        val none = Robolectric.buildActivity(DailyReportActivity::class.java).setup().get()
        assertEquals("⚠️ 请先登录", none.findViewById<TextView>(R.id.tvReportStatus).str())

        val uid = StandIns.registerAndStore(tm)
        // The user's Nightscout address and secret are set on the backend record, so the activity
        // can reach the readings posted below.
        backend.users.getValue(uid).apply { nsUrl = StandIns.nightscout.url; nsSecret = "ns-secret-123" }
        val t0 = LocalDate.of(2026, 4, 9).atTime(9, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // Readings of 6, 7, 11 and 5 mmol/L, a millisecond apart. Three of four are in range and
        // 11 is above, giving 75% and 25%. Sorted as 5, 6, 7, 11, the median is (6 + 7) / 2 = 6.5,
        // and none is low, so 0 次.
        StandIns.postReadings(t0 + 1 to 6.0, t0 + 2 to 7.0, t0 + 3 to 11.0, t0 + 4 to 5.0)
        val a = Robolectric.buildActivity(DailyReportActivity::class.java).setup().get()
        // The values load in the background, so the test waits for the TIR text before reading the
        // others.
        StandIns.await { a.findViewById<TextView>(R.id.tvTirValue).str().isNotEmpty() }
        assertEquals("📅 2026-04-09", a.findViewById<TextView>(R.id.tvReportDate).str())
        assertEquals("75.0%", a.findViewById<TextView>(R.id.tvTirValue).str())
        assertEquals("25.0%", a.findViewById<TextView>(R.id.tvTirAboveValue).str())
        assertEquals("6.5 mmol/L", a.findViewById<TextView>(R.id.tvMedianValue).str())
        assertEquals("0 次", a.findViewById<TextView>(R.id.tvHypoCountValue).str())
        val lp = a.findViewById<LinearLayout>(R.id.barTir).layoutParams as LinearLayout.LayoutParams
        // The TIR bar's layout weight equals the in-range share, 0.75.
        assertEquals(0.75f, lp.weight, 0.001f)
    }

    @Test
    fun dosageHelperComputesAndRefusesBadInput() {
        // Stored settings: ic 10, isf 2, target 6.
        context.getSharedPreferences("guardian_activation", Context.MODE_PRIVATE).edit()
            .putString("ic", "10").putString("isf", "2").putString("target", "6").apply()
        val a = Robolectric.buildActivity(DosageHelperActivity::class.java).setup().get()
        val result = a.findViewById<TextView>(R.id.tvHelperResult)
        a.findViewById<EditText>(R.id.etHelperBg).setText("12")
        a.findViewById<EditText>(R.id.etHelperCarbs).setText("60")
        a.findViewById<Button>(R.id.btnHelperCalc).performClick()
        // 60 g / 10 gives 6 U for carbs, plus (12 − 6) / 2 = 3 U of correction, for 9.00 U.
        assertEquals("💉 推荐 9.00 U", result.str())
        a.findViewById<Switch>(R.id.swHelperExercise).isChecked = true
        a.findViewById<Button>(R.id.btnHelperCalc).performClick()
        // With exercise on, the same inputs give 6.30 U, which is 0.7 of 9.00.
        assertEquals("💉 推荐 6.30 U", result.str())

        a.findViewById<EditText>(R.id.etHelperBg).setText("40")
        a.findViewById<Button>(R.id.btnHelperCalc).performClick()
        // 40 is outside 1.0 to 35.0, so only a toast appears.
        assertEquals("请输入有效血糖值 (1.0-35.0)", ShadowToast.getTextOfLatestToast())
        a.findViewById<EditText>(R.id.etHelperBg).setText("8")
        a.findViewById<EditText>(R.id.etHelperCarbs).setText("")
        a.findViewById<Button>(R.id.btnHelperCalc).performClick()
        assertEquals("请输入有效碳水 (1-500g)", ShadowToast.getTextOfLatestToast())
        // Neither rejected input replaced the last result.
        assertEquals("💉 推荐 6.30 U", result.str())
    }

    @Test
    fun healthStatusShowsOneCardPerTierAndRefreshesAfterAColdStart() {
        StandIns.registerAndStore(StandIns.tokenManager(context))
        // A new process with a stored login: only the app's own start creates the TokenManager.
        TokenManager.instance = null
        (context as Application).onCreate()
        // The activity has to find the TokenManager that the application's own onCreate recreated.
        val a = Robolectric.buildActivity(HealthStatusActivity::class.java).setup().get()
        val tiers = a.findViewById<LinearLayout>(R.id.layoutTiers)
        StandIns.await { tiers.childCount > 0 }
        // One card per tier, four in all, and the overall line is one of three fixed texts.
        assertEquals(4, tiers.childCount)
        assertTrue(a.findViewById<TextView>(R.id.tvOverallHealth).str() in listOf("✅ 系统健康", "⚠️ 需要注意", "❌ 系统异常"))
        // Emptying the list first shows that the refresh button rebuilds all four cards.
        tiers.removeAllViews()
        a.findViewById<Button>(R.id.btnRefresh).performClick()
        StandIns.await { tiers.childCount == 4 }
    }

    @Test
    fun mealStateShowsStateDurationAndTimeline() {
        val tm = StandIns.tokenManager(context)
        val none = Robolectric.buildActivity(MealStateActivity::class.java).setup().get()
        assertEquals("未登录", none.findViewById<TextView>(R.id.tvState).str())

        val uid = StandIns.registerAndStore(tm)
        val now = LocalDateTime.now()
        // FASTING five hours ago, then EATING 135 minutes ago, so the current state is EATING and
        // 135 minutes reads as 2小时15分钟.
        backend.addMealEvent(uid, "FASTING", now.minusHours(5))
        backend.addMealEvent(uid, "EATING", now.minusMinutes(135))
        val a = Robolectric.buildActivity(MealStateActivity::class.java).setup().get()
        StandIns.await { a.findViewById<TextView>(R.id.tvState).str().contains("EATING") }
        assertEquals("2小时15分钟", a.findViewById<TextView>(R.id.tvDuration).str())
        assertTrue(a.findViewById<TextView>(R.id.tvSince).str().startsWith("始于: "))
        assertEquals(1, a.findViewById<LinearLayout>(R.id.layoutTimeline).childCount)
    }

    @Test
    fun alertShowsItsExtrasAndDismissFinishes() {
        context.getSharedPreferences("guardian_prediction", Context.MODE_PRIVATE).edit().putBoolean("alert_muted", true).apply()
        val intent = Intent(context, AlertActivity::class.java)
            .putExtra("predicted", "3.1").putExtra("message", "血糖下降").putExtra("minutes", 20).putExtra("type", "urgent_low")
        val a = Robolectric.buildActivity(AlertActivity::class.java, intent).setup().get()
        val texts = StandIns.viewsOf(a.window.decorView, TextView::class.java).map { it.str() }
        assertTrue(texts.containsAll(listOf("⚠️ 严重低血糖预警", "3.1 mmol/L", "20分钟后", "血糖下降")))
        StandIns.viewsOf(a.window.decorView, Button::class.java).single { it.str() == "已处理，关闭" }.performClick()
        assertTrue(a.isFinishing)

        // putExtra changes the same intent, so only minutes differs; at 120 no 分钟后 text appears.
        val late = Robolectric.buildActivity(AlertActivity::class.java, intent.putExtra("minutes", 120)).setup().get()
        assertFalse(StandIns.viewsOf(late.window.decorView, TextView::class.java).any { it.str().endsWith("分钟后") })
    }

    @Test
    fun smsCommandIsConfirmedSentAndLogged() {
        // SEND_SMS is granted up front so the send path runs without a permission request.
        shadowOf(context as Application).grantPermissions(Manifest.permission.SEND_SMS)
        val a = Robolectric.buildActivity(SmsRemoteActivity::class.java).setup().get()
        a.findViewById<EditText>(R.id.etPhone).setText("13800000000")
        a.findViewById<Button>(R.id.btnSave).performClick()
        // Saving writes the number to the sms_history prefs under aaps_phone.
        assertEquals("13800000000", context.getSharedPreferences("sms_history", Context.MODE_PRIVATE).getString("aaps_phone", null))

        // The carbs command waits for the confirm dialog; its positive button sends CARBS 15 to
        // the saved number and logs one history row.
        a.findViewById<Button>(R.id.btnCmdCarbs).performClick()
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val history = a.findViewById<LinearLayout>(R.id.layoutHistory)
        StandIns.await { history.childCount == 1 }
        val sms = shadowOf(android.telephony.SmsManager.getDefault()).lastSentTextMessageParams
        assertEquals("13800000000", sms.destinationAddress)
        assertEquals("CARBS 15", sms.text)

        // Newest first, at most 20 rows.
        val log = (1..24).joinToString(",", "[", "]") { """{"time":"t$it","command":"C$it","status":"✅ 发送成功"}""" }
        context.getSharedPreferences("sms_history", Context.MODE_PRIVATE).edit().putString("sms_log", log).apply()
        val b = Robolectric.buildActivity(SmsRemoteActivity::class.java).setup().get()
        val rows = b.findViewById<LinearLayout>(R.id.layoutHistory)
        assertEquals(20, rows.childCount)
        // In each history row the second child is the command text.
        assertEquals("C24", ((rows.getChildAt(0) as LinearLayout).getChildAt(1) as TextView).str())
    }

    @Test
    fun webPagesBridgesReachTheBackend() {
        val tm = StandIns.tokenManager(context)
        val uid = StandIns.registerAndStore(tm)
        // AiDecisionActivity: the page's confirm reaches the backend.
        val id = backend.addDecision(uid, "rules", "TEMP_TARGET 8.0", "运动前")
        val decision = Robolectric.buildActivity(AiDecisionActivity::class.java).setup().get()
        // WebAppInterface is an inner class, so each bridge is created on its own activity and
        // called the way the page's JavaScript would call it.
        val bridge = decision.WebAppInterface()
        assertTrue(bridge.getDecisions().contains(id))
        bridge.respondToDecision(id, "confirmed")
        // The confirmation is reported through a toast; after it, the backend decision must have
        // status confirmed.
        StandIns.await { ShadowToast.getTextOfLatestToast() == "✅ 决策已确认" }
        assertEquals("confirmed", backend.decisions.first { it["id"] == id }["status"])

        // ReportActivity: the page's data is the user's config, comparison and list.
        backend.aiData[uid] = mutableMapOf("configs" to listOf(mapOf("ic" to 9.0)), "report" to mapOf("tir_before" to 61.0),
            "reports" to listOf(mapOf("date" to "2026-04-01")))
        val report = Robolectric.buildActivity(ReportActivity::class.java).setup().get()
        // The stored configs list comes back in the page data under config, next to report and
        // reports.
        val data = JSONObject(report.WebAppInterface().getReportData())
        assertEquals(9.0, data.getJSONArray("config").getJSONObject(0).getDouble("ic"), 0.0)
        assertEquals(61.0, data.getJSONObject("report").getDouble("tir_before"), 0.0)
        assertEquals("2026-04-01", data.getJSONArray("reports").getJSONObject(0).getString("date"))
        report.findViewById<Button>(R.id.btnShareReport).performClick()
        val chooser = shadowOf(report).nextStartedActivity
        // Sharing starts a chooser whose wrapped intent is ACTION_SEND.
        assertEquals(Intent.ACTION_SEND, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.action)

        // AiFeedbackActivity: the page comes from the backend; submitting stores it and finishes.
        val feedback = Robolectric.buildActivity(AiFeedbackActivity::class.java, Intent().putExtra("user_id", uid)).setup().get()
        // The feedback page loads from the backend's static path, with the user id taken from the
        // intent extra.
        assertEquals("${backend.url}/static/ai_feedback.html?user_id=$uid", shadowOf(feedback.findViewById<android.webkit.WebView>(R.id.webAiFeedback)).lastLoadedUrl)
        feedback.WebAppInterface().submitFeedback("""{"user_id":"$uid","rating":"good","comment":"准"}""")
        // Submitting finishes the activity, and the stored feedback must then carry the comment.
        StandIns.await { feedback.isFinishing }
        assertEquals("准", backend.feedback.last()["comment"])
    }
}
