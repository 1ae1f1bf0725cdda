/*
 * Posts two kinds of notifications on one channel: "daily report ready" and "N changes awaiting
 * confirmation". Each opens BottomNavActivity with a "target" extra that names the screen to show.
 * It also keeps, in private preferences, the last report date and pending count that were
 * notified, so callers can compare before notifying again. On Android 8.0+ ensureChannel should
 * run before either notify call, because notifications posted to a channel that does not exist are
 * not shown. All posting failures are swallowed, so callers never see an exception from these
 * methods.
 */
package com.zenribex

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat

/**
 * 日报 / 待确认变更推送提醒
 */
object ReportNotifier {

    const val CHANNEL_ID = "daily_report"
    /**
     * Separate ids let each kind of notification replace only its own earlier notification, never
     * the other kind.
     */
    private const val NOTIF_ID_REPORT = 9101
    private const val NOTIF_ID_PENDING = 9102
    private const val PREFS = "report_notify_prefs"
    const val KEY_LAST_REPORT_DATE = "last_notified_report_date"
    const val KEY_LAST_PENDING_CNT = "last_notified_pending_cnt"

    fun ensureChannel(context: Context) {
        try {
            val mgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Notification channels exist only from API 26 (O). On older versions there is nothing
            // to create.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val ch = android.app.NotificationChannel(
                    CHANNEL_ID, "控糖报告",
                    NotificationManager.IMPORTANCE_DEFAULT
                ).apply {
                    description = "每日控糖报告与待确认变更提醒"
                }
                mgr.createNotificationChannel(ch)
            }
        } catch (_: Exception) { }
    }

    /**
     * 日报生成后提醒用户去查看
     */
    fun notifyDailyReportReady(context: Context, date: String = "") {
        try {
            val intent = Intent(context, BottomNavActivity::class.java).apply {
                // NEW_TASK is needed because the context may not be an activity. CLEAR_TOP reuses
                // an existing BottomNavActivity instead of stacking a new one.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("target", "daily_report")
                putExtra("date", date)
            }
            // Request code 0 here and 1 for pending changes keep the two PendingIntents distinct.
            // FLAG_UPDATE_CURRENT replaces the stored extras, so a later date overrides an earlier
            // one.
            val pi = PendingIntent.getActivity(
                context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // An empty date, which is the default, falls back to generic text without a date.
            val text = if (date.isNotEmpty()) "点击查看 $date 的11板块控糖报告" else "点击查看完整控糖报告"
            val notif = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle("📊 昨日控糖报告已生成")
                .setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(pi)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .build()
            val mgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            mgr.notify(NOTIF_ID_REPORT, notif)
        } catch (_: Exception) { }
    }

    /**
     * 当有 pending 变更待审批
     */
    fun notifyPendingChanges(context: Context, count: Int) {
        // A count of zero or less posts nothing.
        if (count <= 0) return
        try {
            val intent = Intent(context, BottomNavActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("target", "pending_changes")
            }
            val pi = PendingIntent.getActivity(
                context, 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val text = "AI建议调整参数，需要你确认后才生效，点击查看"
            val notif = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle("✅ 有 $count 条变更待确认")
                .setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(pi)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .build()
            val mgr = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            mgr.notify(NOTIF_ID_PENDING, notif)
        } catch (_: Exception) { }
    }

    /**
     * Pairs with lastReportNotified. apply() writes asynchronously, but an immediate read in the
     * same process already sees the new value.
     */
    fun markReportNotified(context: Context, date: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_LAST_REPORT_DATE, date).apply()
    }

    /**
     * Returns "" if no date has been stored yet.
     */
    fun lastReportNotified(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_LAST_REPORT_DATE, "") ?: ""

    fun markPendingNotified(context: Context, count: Int) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putInt(KEY_LAST_PENDING_CNT, count).apply()
    }

    /**
     * Returns -1 if nothing has been stored yet. Because -1 differs from every real count, a first
     * count of 0 still compares as changed.
     */
    fun lastPendingNotified(context: Context): Int =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getInt(KEY_LAST_PENDING_CNT, -1)
}
