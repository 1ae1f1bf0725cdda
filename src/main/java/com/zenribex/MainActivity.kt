package com.zenribex

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

/**
 * The classic screen the widget opens: HomeFragment above ProfileFragment. HomeFragment shows each
 * reading PredictionService broadcasts and the logged-in user's TIR of today.
 */
class MainActivity : AppCompatActivity() {
    /** The HomeFragment shown now, also after the activity is recreated. */
    private val home get() = supportFragmentManager.findFragmentById(R.id.main_home) as? HomeFragment

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            home?.updateGlucose(intent.getDoubleExtra("glucose", 0.0).toFloat())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.main_home, HomeFragment())
                .add(R.id.main_profile, ProfileFragment())
                .commitNow()
        }
        ContextCompat.registerReceiver(this, receiver, IntentFilter("com.zenribex.PREDICTION_UPDATE"), ContextCompat.RECEIVER_NOT_EXPORTED)
        // Today's TIR of the logged-in user, fetched off the main thread as DailyReportActivity does.
        val api = BackendApiClient()
        val userId = api.getUserId(this) ?: return
        Thread {
            val r = api.getTirDaily(userId)
            if (r.success) runOnUiThread {
                home?.updateTir("TIR ${"%.1f".format(r.tir)}%", "平均 ${"%.1f".format(r.avg)} mmol/L",
                    "低于范围 ${"%.1f".format(r.tir_below)}%", "高于范围 ${"%.1f".format(r.tir_above)}%")
            }
        }.start()
    }

    override fun onDestroy() {
        unregisterReceiver(receiver)
        super.onDestroy()
    }
}
