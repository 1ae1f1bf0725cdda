/*
 * Runs as a foreground service that checks glucose every 60 seconds while started. Each check runs
 * on a new thread: it resolves the server URL, reads thresholds from the "guardian_prediction"
 * prefs, fetches the 12 latest entries and runs GlucosePredictor on them. It then sends the newest
 * reading and the prediction out as a broadcast, to the home-screen widget and to the floating
 * window. For CRITICAL, ALERT or HIGH it shows a full-screen overlay with a looping alarm until
 * the user taps the button. The main-looper handler owns the timer and all view work; worker
 * threads post back to it, and the dismiss time stored in prefs holds back new overlays for a
 * while.
 */
package com.zenribex

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.app.NotificationCompat
import com.zenribex.ui.components.directionArrow
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.runBlocking

class PredictionService : Service() {
    companion object {
        /**
         * The channel is created silent in onCreate because alarm audio comes from MediaPlayer in
         * showAlert.
         */
        private const val CHANNEL_ID = "guardian_prediction_channel"
    }

    /**
     * Carries the 60 s timer and every view change; onDestroy clears everything pending on it.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Resolved once on first access: an empty or missing "sound_uri" falls back to the system
     * default notification sound.
     */
    private val soundUri: Uri by lazy {
        val prefs = getSharedPreferences("guardian_prediction", Context.MODE_PRIVATE)
        val uriStr = prefs.getString("sound_uri", "")
        if (uriStr.isNullOrEmpty()) {
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        } else {
            Uri.parse(uriStr)
        }
    }
    /**
     * Non-null while the alarm plays; showAlert checks it so a second player is never started
     * alongside.
     */
    private var alertSound: MediaPlayer? = null
    /**
     * Checked by each timer tick, so after onDestroy a tick that still fires starts no check and
     * schedules nothing.
     */
    private var isRunning = false
    /**
     * Non-null while the overlay is attached, which makes showAlert return at once until
     * dismissOverlay clears it.
     */
    private var alertOverlay: View? = null

    override fun onCreate() {
        super.onCreate()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID, "Alerts", NotificationManager.IMPORTANCE_HIGH
            )
            channel.setSound(null, null)
            channel.enableVibration(true)
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(channel)
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_alert)
            .setContentTitle("监控运行中")
            .setOngoing(true)
            .build()
        // Notification id 1 stays shown for as long as the service runs in the foreground.
        startForeground(1, notification)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        isRunning = true
        // Runs one check at once, then arms the timer for the following ones.
        handler.post { Thread(::checkGlucose).start(); scheduleCheck() }
        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // onStartCommand again with a null intent and restarts polling.
        return START_STICKY
    }

    private fun scheduleCheck() {
        // Clearing every callback first keeps a single pending tick, so repeated onStartCommand
        // calls do not stack timers; it also drops any other work still queued on the handler.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({
            // The network check runs off the main thread, and the next one is scheduled.
            if (isRunning) { Thread(::checkGlucose).start(); scheduleCheck() }
        }, 60000)
    }

    override fun onBind(intent: Intent?): Nothing? = null

    /**
     * Returns the cached URL, or fetches it once from the backend and caches it; "" means no URL
     * yet. Called on the worker thread, so blocking calls here are acceptable.
     */
    private fun ensureNsUrl(): String {
        val prefs = getSharedPreferences("guardian_prediction", Context.MODE_PRIVATE)
        var nsUrl = prefs.getString("ns_url", "") ?: ""
        if (nsUrl.isNotEmpty()) return nsUrl
        // Fetch from backend if token exists
        try {
            val tm = TokenManager.getInstance(this)
            val jwtToken = tm.token
            if (jwtToken.isNullOrEmpty()) return ""
            if (tm.isTokenExpired) {
                // runBlocking holds the worker thread until the refresh finishes.
                val refreshed = runBlocking { tm.refreshAccessToken() }
                if (!refreshed) return ""
            }
            val client = BackendApiClient()
            // tm.token is read again here so a token refreshed just above is the one sent.
            val result = client.fetchNsUrlV1(tm.apiUrl, tm.token)
            if (result.isSuccess) {
                nsUrl = result.getOrThrow()
                // Only a non-empty answer is cached, so an empty one is fetched again on the next
                // tick.
                if (nsUrl.isNotEmpty()) prefs.edit().putString("ns_url", nsUrl).apply()
                return nsUrl
            }
        } catch (_: Exception) {}
        // Any failure ends here, and the next tick tries again.
        return ""
    }

    private fun checkGlucose() {
        try {
            val prefs = getSharedPreferences("guardian_prediction", Context.MODE_PRIVATE)
            val nsUrl = ensureNsUrl().takeIf { it.isNotEmpty() } ?: return
            val nsSecret = prefs.getString("ns_secret", "") ?: ""
            // Thresholds are stored as strings; a missing or unparseable value such as "4,2"
            // becomes null and falls back to the default shown.
            val lowT = prefs.getString("low_threshold", "3.9")?.toDoubleOrNull() ?: 3.9
            val warnT = prefs.getString("warn_threshold", "4.5")?.toDoubleOrNull() ?: 4.5
            val highT = prefs.getString("high_threshold", "10.0")?.toDoubleOrNull() ?: 10.0

            val client = NightscoutClient()
            // The code below treats entries[0] as the current reading.
            val entries = client.getRecentEntries(nsUrl, nsSecret, 12)
            if (entries.isEmpty()) return

            val predictor = GlucosePredictor(lowT, warnT, highT)
            val result = predictor.predict(entries)

            val intent = Intent("com.zenribex.PREDICTION_UPDATE")
            intent.putExtra("glucose", entries[0].mmol)
            intent.putExtra("trend", entries[0].direction)
            intent.putExtra("predicted", result.predictedMmol)
            intent.putExtra("message", result.message)
            // The level is sent by enum name, so receivers compare strings.
            intent.putExtra("level", result.level.name)
            sendBroadcast(intent)

            // Formatted with the default locale, e.g. 6.04 becomes "6.0", or "6,0" where a comma
            // is the decimal separator.
            val reading = "%.1f".format(entries[0].mmol)
            val arrow = directionArrow(entries[0].direction)
            GlucoseWidgetProvider.updateWidgetData(this, reading, arrow)
            // The entry timestamp is used as epoch milliseconds.
            val time = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(entries[0].timestamp))
            // Views may only be touched on the main thread, so the update is posted to the
            // handler.
            handler.post { FloatingWindowManager.update(reading, arrow, time) }

            // Other levels are only broadcast and shown, never alarmed.
            if (result.level.name == "CRITICAL" || result.level.name == "ALERT" || result.level.name == "HIGH") {
                handler.post { showAlert(result) }
            }
        } catch (_: Exception) {}
    }

    private fun showAlert(result: GlucosePredictor.PredictionResult) {
        if (alertOverlay != null) return
        
        // 检查dismiss冷却
        val prefs = getSharedPreferences("guardian_prediction", Context.MODE_PRIVATE)
        // Current time floored to the minute plus predicted value × 1000 ms. E.g. dismissed at
        // 125,000 ms: a check at 170,000 with predicted 3.2 gives 120,000 + 3,200 = 123,200 ≤
        // 125,000 and stays hidden, while a check at 190,000 gives 183,200 and shows.
        val predictedTs = (result.predictedMmol * 1000).toLong() + System.currentTimeMillis() / 60000 * 60000
        val lastDismissTs = prefs.getLong("last_dismiss_ts", 0)
        if (predictedTs <= lastDismissTs) return
        
        // 播放内置报警音频（loop）
        val muted = prefs.getBoolean("alert_muted", false)
        // The null check keeps an alarm that is already sounding from being doubled.
        if (!muted && alertSound == null) {
            try {
                // MediaPlayer.create returns null when the player cannot be made, and the ?. calls
                // below then do nothing.
                alertSound = MediaPlayer.create(this, R.raw.alarm)
                alertSound?.setVolume(1f, 1f)
                alertSound?.setLooping(true)
                alertSound?.start()
            } catch (_: Exception) {}
        }

        // Overlay must run on main thread
        handler.post {
            try {
                // Checked again because an overlay may have been attached between posting and
                // running.
                if (alertOverlay != null) return@post

                val wm = getSystemService(WINDOW_SERVICE) as WindowManager
                val density = resources.displayMetrics.density

                val layout = LinearLayout(this)
                layout.orientation = LinearLayout.VERTICAL
                layout.gravity = Gravity.CENTER
                layout.setBackgroundColor(0xFF340000.toInt())
                // Sizes are given in dp and scaled to pixels, e.g. at density 2.0 the padding is
                // 80 px at the sides and 160 px at top and bottom.
                layout.setPadding((40 * density).toInt(), (80 * density).toInt(),
                    (40 * density).toInt(), (80 * density).toInt())

                val text = TextView(this)
                text.text = result.message
                text.setTextColor(0xFFFFFFFF.toInt())
                text.textSize = 24f
                text.setTypeface(null, android.graphics.Typeface.BOLD)
                text.gravity = Gravity.CENTER
                layout.addView(text)

                val btn = Button(this)
                btn.text = "已处理"
                btn.setTextColor(0xFFFFFFFF.toInt())
                btn.setBackgroundColor(0xFF57C900.toInt())
                btn.setOnClickListener { dismissOverlay() }
                val params = LinearLayout.LayoutParams((250 * density).toInt(), (50 * density).toInt())
                params.topMargin = (30 * density).toInt()
                layout.addView(btn, params)

                // TYPE_APPLICATION_OVERLAY needs the draw-over-other-apps permission; without it
                // addView throws and the catch below runs.
                val wp = WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    else @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        or WindowManager.LayoutParams.FLAG_FULLSCREEN
                        or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                    PixelFormat.TRANSLUCENT
                )
                wp.gravity = Gravity.CENTER
                // The field is set only after addView succeeds, so a failed attempt leaves
                // showAlert free to try again.
                wm.addView(layout, wp)
                alertOverlay = layout
            } catch (_: Exception) {
                // Without the overlay there is no dismiss button, so the alarm plays once.
                alertSound?.isLooping = false
                // Releasing on completion and clearing the field lets a later alert create a fresh
                // player.
                alertSound?.setOnCompletionListener { it.release(); alertSound = null }
            }
        }
    }

    /**
     * Removes the overlay, stops and releases the alarm, and records the dismiss time, each in its
     * own try so one failure does not skip the rest.
     */
    private fun dismissOverlay() {
        try {
            val view = alertOverlay
            if (view != null) {
                val wm = getSystemService(WINDOW_SERVICE) as WindowManager
                wm.removeView(view)
                alertOverlay = null
            }
        } catch (_: Exception) {}
        try {
            alertSound?.stop()
            alertSound?.release()
            alertSound = null
        } catch (_: Exception) {}
        // 记录dismiss时间戳，防止立刻重弹
        val prefs = getSharedPreferences("guardian_prediction", Context.MODE_PRIVATE)
        // Stored in epoch milliseconds and compared against predictedTs in showAlert.
        prefs.edit().putLong("last_dismiss_ts", System.currentTimeMillis()).apply()
    }

    override fun onDestroy() {
        isRunning = false
        // Cancels the timer and any view updates or alerts still queued on the main thread.
        handler.removeCallbacksAndMessages(null)
        // Also writes last_dismiss_ts, so stopping the service counts as a dismissal for the
        // cooldown.
        dismissOverlay()
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }
}
