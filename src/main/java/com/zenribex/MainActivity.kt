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
 * reading PredictionService broadcasts.
 */
class MainActivity : AppCompatActivity() {
    private val home = HomeFragment()

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            home.updateGlucose(intent.getDoubleExtra("glucose", 0.0).toFloat())
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.main_home, home)
                .add(R.id.main_profile, ProfileFragment())
                .commitNow()
        }
        ContextCompat.registerReceiver(this, receiver, IntentFilter("com.zenribex.PREDICTION_UPDATE"), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onDestroy() {
        unregisterReceiver(receiver)
        super.onDestroy()
    }
}
