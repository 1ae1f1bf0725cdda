/*
 * Keeps the home-screen glucose widget in step with the latest reading. updateWidgetData saves the
 * value, the trend arrow and a local HH:mm stamp to the guardian_prefs store, then redraws every
 * placed widget instance. The system's onUpdate redraws from the same stored values, so both paths
 * show whatever was last saved, or placeholders before any save.
 */
package com.zenribex

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class GlucoseWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    companion object {
        fun updateWidgetData(context: Context, glucoseValue: String, trendArrow: String) {
            val prefs = context.getSharedPreferences("guardian_prefs", Context.MODE_PRIVATE)
            val timeStr = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
            // apply() updates the in-memory preferences at once and writes to disk later, so the
            // updateAppWidget calls below already read the new values.
            prefs.edit()
                .putString("widget_glucose", glucoseValue)
                .putString("widget_trend", trendArrow)
                .putString("widget_time", timeStr)
                .apply()

            // 触发更新
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val componentName = ComponentName(context, GlucoseWidgetProvider::class.java)
            val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)
            for (appWidgetId in appWidgetIds) {
                updateAppWidget(context, appWidgetManager, appWidgetId)
            }
        }

        private fun updateAppWidget(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetId: Int
        ) {
            val prefs = context.getSharedPreferences("guardian_prefs", Context.MODE_PRIVATE)
            // These defaults are what a widget shows if the system draws it before
            // updateWidgetData has ever saved.
            val glucose = prefs.getString("widget_glucose", "--") ?: "--"
            val trend = prefs.getString("widget_trend", "→") ?: "→"
            val time = prefs.getString("widget_time", "--:--") ?: "--:--"

            val views = RemoteViews(context.packageName, R.layout.glucose_widget)
            views.setTextViewText(R.id.widgetGlucoseValue, glucose)
            views.setTextViewText(R.id.widgetTrendArrow, trend)
            views.setTextViewText(R.id.widgetUpdateTime, time)

            // 点击打开 APP
            val intent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // Request code 0 with FLAG_UPDATE_CURRENT means every widget instance shares one
            // PendingIntent; FLAG_IMMUTABLE is required when targeting Android 12 or later.
            val pendingIntent = PendingIntent.getActivity(
                context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // Only the glucose value text responds to taps; the arrow and the time do not open the
            // app.
            views.setOnClickPendingIntent(R.id.widgetGlucoseValue, pendingIntent)

            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }
}
