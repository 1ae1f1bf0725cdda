/*
 * Turns a newest-first list of Nightscout glucose readings into a 30-minute forecast and alert
 * level. predict first checks for too few readings, then for a current value at or above the high
 * limit, then for one at or below 3.0. Only after that does it fit a straight-line rate against a
 * reading 15 to 30 minutes older. The mutable isSleepMode flag shifts the limits on each call, and
 * getTrendText is a separate label lookup.
 */
package com.zenribex

class GlucosePredictor(
    private var hypoThreshold: Double = 3.9,
    private var warnThreshold: Double = 4.5,
    private var highThreshold: Double = 10.0
) {
    /**
     * When true, predict raises the hypo and warning limits by 0.5, so 3.9 becomes 4.4; the high
     * limit and the 3.0 critical limit stay fixed.
     */
    var isSleepMode: Boolean = false

    enum class AlertLevel { SAFE, WARNING, ALERT, CRITICAL, HIGH }

    data class PredictionResult(
        val predictedMmol: Double,
        val level: AlertLevel,
        val minutesToHypo: Int,
        val message: String,
        val isHigh: Boolean = false
    )

    fun predict(entries: List<NightscoutClient.GlucoseEntry>): PredictionResult {
        if (entries.size < 2) {
            return PredictionResult(
                predictedMmol = entries.firstOrNull()?.mmol ?: 0.0,
                level = AlertLevel.SAFE,
                minutesToHypo = 999,
                message = "数据不足"
            )
        }

        val effectiveHypo = if (isSleepMode) hypoThreshold + 0.5 else hypoThreshold
        val effectiveWarn = if (isSleepMode) warnThreshold + 0.5 else warnThreshold

        val newest = entries[0]
        val current = newest.mmol
        val newestTime = newest.timestamp

        // 优先检测高血糖
        if (current >= highThreshold) {
            return PredictionResult(
                predictedMmol = current,
                level = AlertLevel.HIGH,
                minutesToHypo = 999,
                message = "高血糖！当前%.1f 超过$highThreshold".format(current),
                isHigh = true
            )
        }

        // 当前血糖极低（≤3.0）立即告警
        if (current <= 3.0) {
            return PredictionResult(
                predictedMmol = current,
                level = AlertLevel.CRITICAL,
                minutesToHypo = 0,
                message = "紧急！当前%.1f".format(current),
                isHigh = false
            )
        }

        // 取15到30分钟前的数据算速率
        val recent = entries.firstOrNull {
            it.timestamp <= newestTime - 15 * 60 * 1000L &&
            it.timestamp >= newestTime - 30 * 60 * 1000L
        } ?: entries[0]

        /**
         * With no reading in the window, older is the newest entry, so timeDiff is 0, the rate is
         * 0.0 and the forecast equals the current value.
         */
        val older = recent
        val timeDiff = (newestTime - older.timestamp) / 60000.0
        val ratePerMin = if (older.mmol > 0 && timeDiff > 0) {
            (current - older.mmol) / timeDiff
        } else 0.0

        /**
         * Example: current 5.0 and older 5.9, 15 minutes apart, give -0.06 per minute and 3.2 after
         * 30 minutes, which is ALERT at the 3.9 threshold.
         */
        val predictedIn30 = current + (ratePerMin * 30)

        // 0 when already at or below the threshold.
        var minutesToHypo = if (current <= effectiveHypo) 0 else 999
        if (ratePerMin < 0 && minutesToHypo != 0) {
            // Example: 5.0 falling 0.06 per minute toward 3.9 gives 1.1 / 0.06 = 18.3, rounded to
            // 18 minutes.
            minutesToHypo = ((current - effectiveHypo) / -ratePerMin).roundToInt()
            // 999 means no estimate: two hours or more away.
            if (minutesToHypo >= 121) minutesToHypo = 999
        }

        /**
         * CRITICAL and HIGH come only from the early returns; a fall faster than 0.05 per minute
         * is WARNING even when the forecast stays above both limits.
         */
        val level = when {
            predictedIn30 <= effectiveHypo -> AlertLevel.ALERT
            predictedIn30 <= effectiveWarn -> AlertLevel.WARNING
            ratePerMin < -0.05 -> AlertLevel.WARNING
            else -> AlertLevel.SAFE
        }

        val message = when (level) {
            AlertLevel.ALERT -> "预警！${minutesToHypo}分钟后低血糖"
            AlertLevel.WARNING -> "下降中，当前%.1f，预测%.1f".format(current, predictedIn30)
            else -> "安全，30分后预计%.1f".format(predictedIn30)
        }

        return PredictionResult(
            predictedMmol = Math.round(predictedIn30 * 10.0) / 10.0,
            level = level,
            minutesToHypo = minutesToHypo,
            message = message
        )
    }

    fun getTrendText(trend: String): String = when (trend) {
        "Flat" -> "平稳"
        "FortyFiveUp" -> "缓慢上升"
        "DoubleUp" -> "快速上升"
        "SingleUp" -> "上升中"
        "FortyFiveDown" -> "缓慢下降"
        "DoubleDown" -> "快速下降"
        "SingleDown" -> "下降中"
        else -> "---"
    }

    /**
     * Math.round rounds halves upward, so 18.5 gives 19; the roundToInt call above resolves to
     * this extension.
     */
    private fun Double.roundToInt(): Int = Math.round(this).toInt()
}
