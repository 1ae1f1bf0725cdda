/*
 * Shows a full-screen glucose alert over the lock screen, built in code from intent extras, and
 * keeps it sounding until dismissed. onCreate applies the night theme and sets window flags. It
 * then lays out a title, predicted value, optional minutes, message and advice, chosen by the
 * "type" extra, and calls startAlarm. startAlarm starts a looping vibration and, unless muted in
 * preferences, a looping sound in the saved style, with the system alarm as fallback. The shared
 * player is released and the vibration cancelled in dismissAlert, which both the button and
 * onDestroy call; the back key is ignored.
 */
package com.zenribex

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.Gravity
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Full-screen glucose alert Activity
 * Plays alarm sound, vibrates, displays full-screen warning, wakes the device
 */
class AlertActivity : Activity() {

    /**
     * The active MediaPlayer, kept so dismissAlert and the sound fallback can stop and release it;
     * null when nothing is playing.
     */
    private var player: MediaPlayer? = null

    private fun applyNightMode() {
        // Night mode is read from "guardian_prefs", while the sound settings in startAlarm come
        // from "guardian_prediction".
        if (getSharedPreferences("guardian_prefs", Context.MODE_PRIVATE).getBoolean("night_mode", false)) {
            setTheme(R.style.Theme_Guardian_Dark)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // setTheme must come before super.onCreate and before any views are built for the dark
        // theme to apply.
        applyNightMode()
        super.onCreate(savedInstanceState)

        // Turn on screen immediately
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
            WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        window.decorView.setBackgroundColor(Color.parseColor("#B71C1C"))

        // Missing extras fall back to defaults: "-- mmol/L" is shown, the message is blank and the
        // type is treated as low.
        val predicted = intent.getStringExtra("predicted") ?: "--"
        val message = intent.getStringExtra("message") ?: ""
        val minutes = intent.getIntExtra("minutes", 0)
        val alertType = intent.getStringExtra("type") ?: "low"

        val ctx: Context = this
        val scroll = FrameLayout(ctx)
        val layout = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(40, 40, 40, 40)
        }

        // Any type other than "high" or "urgent_low", including a missing one, gets the
        // low-glucose title.
        val title = when (alertType) {
            "high" -> "高血糖预警"
            "urgent_low" -> "⚠️ 严重低血糖预警"
            else -> "低血糖预警"
        }

        // Title
        layout.addView(TextView(ctx).apply {
            text = title
            textSize = 28f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            setTypeface(null, Typeface.BOLD)
        })

        // Predicted value
        layout.addView(TextView(ctx).apply {
            text = "${predicted} mmol/L"
            textSize = 36f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
        })

        // Minutes
        if (minutes in 1..119) {
            // Shown only for 1 to 119 minutes; the default 0 or a value of 120 leaves this line
            // out.
            layout.addView(TextView(ctx).apply {
                text = "${minutes}分钟后"
                textSize = 18f
                setTextColor(0xBBFFFFFF.toInt())
                gravity = Gravity.CENTER
            })
        }

        // Message
        layout.addView(TextView(ctx).apply {
            text = message
            textSize = 16f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
        })

        // Uses the same type mapping as the title, so unknown types get the low-glucose advice.
        val advice = when (alertType) {
            "high" -> "请检查胰岛素剂量!"
            "urgent_low" -> "立即吃糖/果汁! 测指尖确认!"
            else -> "请立即吃糖/果汁!"
        }
        layout.addView(TextView(ctx).apply {
            text = advice
            textSize = 16f
            setTextColor(0xBBFFFFFF.toInt())
            gravity = Gravity.CENTER
        })

        // Dismiss button
        val dismissBtn = Button(ctx).apply {
            text = "已处理，关闭"
            textSize = 16f
            setTextColor(Color.WHITE)
            setOnClickListener { dismissAlert() }
        }
        val dismissLp = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        dismissLp.topMargin = 40
        layout.addView(dismissBtn, dismissLp)

        scroll.addView(layout)
        setContentView(scroll)

        // Start vibration and alarm sound
        startAlarm(alertType)
    }

    /**
     * Vibrate and play the alarm sound chosen in settings (unless muted):
     * - soft: quiet notification sound
     * - urgent: loud system alarm sound
     * - otherwise: bundled alarm sound
     */
    private fun startAlarm(alertType: String = "low") {
        // The outer catch swallows every failure, so the alert screen stays up even if vibration
        // or sound cannot start.
        try {
            val vibrator = getSystemService(VIBRATOR_SERVICE) as? Vibrator
            if (vibrator != null && vibrator.hasVibrator()) {
                // Repeating vibration pattern
                val timings = longArrayOf(0, 500, 300, 500, 300, 1000)
                // The timings alternate off and on starting with off: 500 ms on, 300 off, 500 on,
                // 300 off, 1000 on, a 2600 ms cycle. Repeat index 0 loops it until cancel() is
                // called in dismissAlert.
                vibrator.vibrate(VibrationEffect.createWaveform(timings, 0))
            }

            // Mute is checked after vibration has started, so a muted alert still vibrates.
            if (getSharedPreferences("guardian_prediction", Context.MODE_PRIVATE)
                    .getBoolean("alert_muted", false)) return

            // Use custom alert sound from settings
            val soundStyle = getSharedPreferences("guardian_prediction", Context.MODE_PRIVATE)
                .getString("alert_sound", "default") ?: "default"

            try {
                // "default" and any unrecognised style fall to the bundled raw alarm.
                when (soundStyle) {
                    "soft" -> {
                        // Low volume notification sound
                        val softUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                        // also stores the player before prepare and start, so if either throws,
                        // the catch can release it.
                        MediaPlayer().also { player = it }.apply {
                            setDataSource(this@AlertActivity, softUri)
                            isLooping = true
                            // 0.3 scales the stream volume to 30%, while the other styles use 1.0.
                            setVolume(0.3f, 0.3f)
                            prepare()
                            start()
                        }
                    }
                    "urgent" -> {
                        // Loud urgent alarm
                        val urgentUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                        // If no default alarm URI is returned, the notification sound is used
                        // instead.
                        MediaPlayer().also { player = it }.apply {
                            setDataSource(this@AlertActivity, urgentUri)
                            isLooping = true
                            setVolume(1.0f, 1.0f)
                            prepare()
                            start()
                        }
                    }
                    else -> {
                        // MediaPlayer.create returns null on failure, and the throw sends that
                        // case to the fallback below.
                        player = MediaPlayer.create(this, R.raw.alarm)?.apply {
                            isLooping = true
                            setVolume(1.0f, 1.0f)
                            start()
                        } ?: throw IllegalStateException("alarm sound")
                    }
                }
            } catch (_: Exception) {
                // Fallback to system alarm sound
                player?.release()
                // Any partly built player is released before the fallback replaces it.
                player = null
                val alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                    ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                // The fallback uses the same sources as "urgent". If this also throws, the outer
                // catch ends the method with vibration only.
                player = MediaPlayer().apply {
                    setDataSource(this@AlertActivity, alarmUri)
                    isLooping = true
                    setVolume(1.0f, 1.0f)
                    prepare()
                    start()
                }
            }
        } catch (_: Exception) {}
    }

    /**
     * Can run twice, from the button and then from onDestroy; on the second run the player is
     * already null.
     */
    private fun dismissAlert() {
        player?.stop()
        player?.release()
        player = null
        (getSystemService(VIBRATOR_SERVICE) as? Vibrator)?.cancel()
        finish()
    }

    override fun onDestroy() {
        // Stops sound and vibration when the activity is destroyed by any means other than the
        // button.
        dismissAlert()
        super.onDestroy()
    }

    /**
     * An empty body ignores the back key, leaving the dismiss button as the exit shown here.
     */
    override fun onBackPressed() {
        // Can't dismiss by accident
    }
}
