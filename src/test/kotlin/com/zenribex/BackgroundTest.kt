/*
 * Drives the prediction service, the glucose widget, the floating bubble and MainActivity under
 * Robolectric, feeding readings through a Nightscout server started for each test and stopped
 * after it. startService stores a registered user and the Nightscout address before creating the
 * service, so its first check can fetch readings. Results are observed from outside: recorded
 * PREDICTION_UPDATE broadcasts, views held by the shadow window manager, and values in shared
 * preferences. Timed work is pushed forward by idling the main looper for given spans, which
 * advances the service's and the screen's timers without real waiting.
 */
package com.zenribex

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.zenribex.ui.StepProgressView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings
import stubs.JsonHttpServer
import stubs.NightscoutStandIn
import java.util.concurrent.TimeUnit
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val ns = NightscoutStandIn("ns-secret-123").apply { start() }
    /**
     * A getter, so the preferences lookup runs on each use.
     */
    private val prediction get() = context.getSharedPreferences("guardian_prediction", Context.MODE_PRIVATE)

    @After
    fun stop() = ns.stop()

    /**
     * Only broadcasts with the prediction action count; other intents the app sends are ignored.
     */
    private fun broadcasts() = shadowOf(context as Application).broadcastIntents.filter { it.action == "com.zenribex.PREDICTION_UPDATE" }

    private fun startService() {
        StandIns.registerAndStore(StandIns.tokenManager(context))
        StandIns.saveNightscout(context, ns.url, "ns-secret-123")
        // create then startCommand(0, 1) runs the service's onCreate and onStartCommand with no
        // flags and start id 1.
        Robolectric.buildService(PredictionService::class.java).create().startCommand(0, 1)
    }

    private fun overlays(): List<View> = Shadow.extract<ShadowWindowManagerImpl>(context.getSystemService(Context.WINDOW_SERVICE)).views

    /**
     * True when some overlay window holds the floatingGlucose text view showing exactly this
     * reading.
     */
    private fun bubbleShows(reading: String) =
        overlays().any { v -> StandIns.viewsOf(v, TextView::class.java).any { it.id == R.id.floatingGlucose && it.text == reading } }

    @Test
    fun aCheckBroadcastsTheReadingAndFeedsTheWidgetAndTheBubble() {
        // The bubble is on, as the Profile switch leaves it.
        ShadowSettings.setCanDrawOverlays(true)
        prediction.edit().putBoolean("floating_on", true).apply()
        // show is called before the service starts, so the bubble already exists when the first
        // check pushes a reading to it; idling the looper lets its window be added.
        FloatingWindowManager.show(context)
        ShadowLooper.idleMainLooper()
        val now = System.currentTimeMillis()
        // The newest reading is 6.8, one minute old, after a gentle rise from 6.4, so the check
        // reports 6.8 at the SAFE level.
        StandIns.postReadings(now - 900_000 to 6.4, now - 300_000 to 6.6, now - 60_000 to 6.8, ns = ns)
        startService()
        StandIns.await { broadcasts().isNotEmpty() }
        val b = broadcasts().last()
        assertEquals(6.8, b.getDoubleExtra("glucose", 0.0), 0.05)
        assertEquals("SAFE", b.getStringExtra("level"))
        // The stored widget_glucose string shows the service passed the reading on to the widget's
        // preferences.
        StandIns.await { context.getSharedPreferences("guardian_prefs", Context.MODE_PRIVATE).getString("widget_glucose", null) == "6.8" }
        StandIns.await { bubbleShows("6.8") }

        // 60 s later the service checks again and the bubble shows the newer reading.
        StandIns.postReadings(System.currentTimeMillis() to 7.2, ns = ns)
        // Advancing the looper clock by 61 s passes the 60 s interval, so the service's next check
        // runs.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS)
        StandIns.await { broadcasts().size >= 2 }
        StandIns.await { bubbleShows("7.2") }
        FloatingWindowManager.hide()
    }

    @Test
    fun aFallingSeriesShowsTheAlarmAndDismissingItStoresTheTime() {
        val now = System.currentTimeMillis()
        // Readings fall from 6.5 to 4.1 over 19 minutes, which drives the prediction to an alarm
        // level and brings up the alarm overlay with its dismiss button.
        StandIns.postReadings(now - 1_200_000 to 6.5, now - 900_000 to 5.8, now - 300_000 to 4.6, now - 60_000 to 4.1, ns = ns)
        startService()
        StandIns.await { overlays().any { v -> StandIns.viewsOf(v, Button::class.java).any { it.text == "已处理" } } }
        val level = broadcasts().last().getStringExtra("level")
        // Either of the two alarm levels passes.
        assertTrue(level in listOf("CRITICAL", "ALERT"))
        // The click records the dismiss time and removes the overlay at once, so the checks below
        // need no wait.
        overlays().flatMap { StandIns.viewsOf(it, Button::class.java) }.first { it.text == "已处理" }.performClick()
        assertTrue(prediction.getLong("last_dismiss_ts", 0) > 0)
        assertTrue(overlays().none { v -> StandIns.viewsOf(v, Button::class.java).any { it.text == "已处理" } })
    }

    @Test
    fun thePredictionUsesTheReadingsSpacingAndKnowsWhenTheUserIsAlreadyLow() {
        val predictor = GlucosePredictor()
        assertEquals("数据不足", predictor.predict(emptyList()).message)
        val now = System.currentTimeMillis()
        // Builds an entry taken minutesAgo before now, giving the value both in mmol/L and
        // multiplied by 18, the usual mg/dL factor; lists are passed newest first.
        fun entry(minutesAgo: Int, mmol: Double) = NightscoutClient.GlucoseEntry(mmol * 18, mmol, now - minutesAgo * 60_000L, "Flat")
        // 6.0 to 5.0 over 25 minutes falls 0.04 a minute: 3.8 in 30 minutes.
        assertEquals(3.8, predictor.predict(listOf(entry(0, 5.0), entry(25, 6.0))).predictedMmol, 0.001)
        // 3.5 now after 3.6 fifteen minutes earlier: the user is already low, so the level is
        // ALERT and minutesToHypo is 0 rather than a time ahead.
        val low = predictor.predict(listOf(entry(0, 3.5), entry(15, 3.6)))
        assertEquals(GlucosePredictor.AlertLevel.ALERT, low.level)
        assertEquals(0, low.minutesToHypo)
    }

    @Test
    fun theWidgetOpensMainActivityWhichShowsTodaysTirAndTheBroadcastGlucose() {
        val widgets = shadowOf(AppWidgetManager.getInstance(context))
        // createWidget places a widget of this provider with that layout; updateWidgetData then
        // writes the value and the arrow into its views.
        val id = widgets.createWidget(GlucoseWidgetProvider::class.java, R.layout.glucose_widget)
        GlucoseWidgetProvider.updateWidgetData(context, "5.9", "↗")
        val view = widgets.getViewFor(id)
        assertEquals("5.9", view.findViewById<TextView>(R.id.widgetGlucoseValue).text.toString())
        // The click fires the widget's pending intent, which the shadow application records as a
        // started activity.
        view.findViewById<View>(R.id.widgetGlucoseValue).performClick()
        val started = shadowOf(context as Application).nextStartedActivity
        assertEquals(ComponentName(context, MainActivity::class.java), started.component)

        StandIns.registerAndStore(StandIns.tokenManager(context))
        StandIns.saveNightscout(context, ns.url, "ns-secret-123")
        val now = System.currentTimeMillis()
        // Of 6.0, 8.0, 11.0 and 3.0, two readings fall in range, so TIR is 50%; 3.0 alone is
        // below, giving 25%.
        StandIns.postReadings(now - 240_000 to 6.0, now - 180_000 to 8.0, now - 120_000 to 11.0, now - 60_000 to 3.0, ns = ns)
        // Building MainActivity from the recorded intent checks that the screen the widget
        // launches is the one that loads and shows the data.
        val main = Robolectric.buildActivity(MainActivity::class.java, started).setup().get()
        StandIns.await { main.findViewById<TextView>(R.id.tv_tir).text == "TIR 50.0%" }
        assertEquals("低于范围 25.0%", main.findViewById<TextView>(R.id.tv_low).text.toString())
        // setPackage limits the broadcast to this app; the screen's receiver takes glucose 3.2
        // once the looper idles.
        context.sendBroadcast(Intent("com.zenribex.PREDICTION_UPDATE").setPackage(context.packageName).putExtra("glucose", 3.2))
        ShadowLooper.idleMainLooper()
        val tv = main.findViewById<TextView>(R.id.tv_glucose)
        assertEquals("3.2", tv.text.toString())
        // The low reading also sets the value's text colour, compared here as an ARGB int.
        assertEquals(0xFFEF4444.toInt(), tv.currentTextColor)
    }

    @Test
    fun profileFragmentRegistersAndRunsTheInitialisationToTheEnd() {
        StandIns.tokenManager(context)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // uniqueName gives a fresh watch id for this registration.
        main.findViewById<EditText>(R.id.et_watch_id).setText(StandIns.uniqueName("watch"))
        main.findViewById<EditText>(R.id.et_nickname).setText("小明")
        main.findViewById<Button>(R.id.btn_register).performClick()
        StandIns.await { main.findViewById<TextView>(R.id.tv_user_name).text == "小明" }
        main.findViewById<View>(R.id.btn_start_init).performClick()
        // Each poll advances the looper by 3 s so the screen's status polling keeps running until
        // the backend reports completion.
        StandIns.await {
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
            main.findViewById<TextView>(R.id.tv_baseline_status).text == "初始化完成"
        }
        // On completion the progress bar is full, the token manager is marked initialised and the
        // step view has stopped.
        assertEquals(100, main.findViewById<ProgressBar>(R.id.progress_baseline).progress)
        assertTrue(TokenManager.getInstance(context).isInitialized)
        assertEquals(false, main.findViewById<StepProgressView>(R.id.step_progress).isRunning)
    }

    @Test
    fun aFailedInitialisationShowsItsErrorAndStopsPolling() {
        var polls = 0
        // Every reply is status ok; only the init status path returns a failed state, and each
        // such call is counted.
        val server = object : JsonHttpServer() {
            override fun handle(call: Call) = Reply(200, mapOf("status" to "ok", "data" to
                if (call.path == "/api/v1/init/status") mapOf("status" to "failed", "progress" to 0).also { polls++ } else emptyMap()))
        }.start()
        // The manager is pointed straight at this server with a token and uid already set, so no
        // registration is needed.
        StandIns.tokenManager(context).apply { apiUrl = server.url; token = "t1"; uid = "u1" }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.btn_start_init).performClick()
        StandIns.await { main.findViewById<TextView>(R.id.tv_init_error).text == "初始化失败" }
        // Ten more seconds of looper time would trigger further polls if polling went on; the
        // count staying at 1 shows it stopped after the failure.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        assertEquals(1, polls)
        // The start button is enabled again, so the user can retry.
        assertTrue(main.findViewById<View>(R.id.btn_start_init).isEnabled)
        server.stop()
    }
}
