/*
 * Fetches glucose readings, treatments and the newest device status from a Nightscout server's v1
 * REST API and maps the JSON into the three nested data classes. Each public fetch builds its URL
 * with buildUrl, downloads through httpGet, parses the body, and uses parseTimestamp for treatment
 * and device-status times. Any failure, such as an HTTP error, a non-JSON body or a parse
 * exception, is caught and becomes an empty list or null, so callers never see an exception. The
 * shared OkHttpClient is the only state, and every call blocks the calling thread because requests
 * use execute.
 */
package com.zenribex

import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.time.OffsetDateTime
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

class NightscoutClient {

    /**
     * One glucose reading: sgv is divided by 18.016 into mmol rounded to one decimal, and
     * timestamp is the raw "date" field, 0 when absent.
     */
    data class GlucoseEntry(
        val sgv: Double,
        val mmol: Double,
        val timestamp: Long,
        val direction: String
    )

    /** A data point on the combined timeline (bolus, carbs, basal change, or profile switch). */
    data class TreatmentEntry(
        val timestamp: Long,
        val eventType: String,   // "bolus", "carbs", "temp_basal", "profile_switch"
        val value: Double,
        val label: String = ""
    )

    /**
     * Newest device status; each measurement stays null when its JSON field is missing or
     * negative.
     */
    data class DeviceStatusEntry(
        val timestamp: Long,
        val battery: Double? = null,
        val reservoir: Double? = null,
        val iob: Double? = null,
        val uploaderBattery: Double? = null
    )

    /**
     * Shared by every request and by the redirect follow-up, with a 10-second limit on both
     * connecting and reading.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    fun getRecentEntries(
        nsUrl: String,
        apiSecret: String? = null,
        count: Int = 24
    ): List<GlucoseEntry> {
        return try {
            val url = buildUrl(nsUrl, "/api/v1/entries.json?count=$count")
            // A null body means the request failed; an HTML page passed through by httpGet makes
            // JSONArray throw, which ends in the empty list below.
            val body = httpGet(url, apiSecret) ?: return emptyList()
            val array = JSONArray(body)
            (0 until array.length()).mapNotNull { i ->
                val obj = array.getJSONObject(i)
                val sgv = obj.optDouble("sgv", 0.0)
                // Records with a missing or non-positive sgv are dropped by mapNotNull.
                if (sgv > 0) {
                    // Example: sgv 180 gives 180 / 18.016 = 9.991, times 10 is 99.91, which rounds
                    // to 100, so mmol is 10.0.
                    GlucoseEntry(
                        sgv = sgv,
                        mmol = Math.round(sgv / 18.016 * 10.0) / 10.0,
                        timestamp = obj.optLong("date", 0),
                        direction = obj.optString("direction", "NONE")
                    )
                } else null
            }.sortedByDescending { it.timestamp }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /** Fetch treatments (bolus, carbs, temp basals, profile switches) for the last [count] entries. */
    fun getTreatments(
        nsUrl: String,
        apiSecret: String? = null,
        count: Int = 48
    ): List<TreatmentEntry> {
        return try {
            val url = buildUrl(nsUrl, "/api/v1/treatments.json?count=$count")
            val body = httpGet(url, apiSecret) ?: return emptyList()
            val array = JSONArray(body)
            (0 until array.length()).flatMap { i ->
                val obj = array.getJSONObject(i)
                val eventType = obj.optString("eventType", "")
                val ts = parseTimestamp(obj)
                // Treatments whose time cannot be resolved by any of the three fields are skipped.
                if (ts <= 0) return@flatMap emptyList()

                // Branch order matters: a "Meal Bolus" matches here first, so the carbs it carries
                // are emitted after it as a separate carbs entry.
                var mealCarbs: TreatmentEntry? = null
                listOfNotNull(when {
                    eventType.contains("Bolus") || eventType.contains("bolus")
                            || eventType == "Meal Bolus" || eventType == "Combo Bolus"
                            || eventType == "correction_bolus" -> {
                        // "insulin" wins when present, even at 0; otherwise units is splitNow plus
                        // splitExt, e.g. 2.0 + 1.5 gives a 3.5U bolus.
                        val units = obj.optDouble("insulin", -1.0)
                            .let { if (it >= 0) it else obj.optDouble("splitNow", 0.0) + obj.optDouble("splitExt", 0.0) }
                        val carbs = obj.optDouble("carbs", 0.0)
                        // The carbs entry is still emitted when the bolus itself has no units, and
                        // it shares the bolus timestamp.
                        if (carbs > 0) mealCarbs = TreatmentEntry(ts, "carbs", carbs, String.format("%.0fg", carbs))
                        if (units > 0) TreatmentEntry(ts, "bolus", units, String.format("%.1fU", units)) else null
                    }
                    // Reached only when the event type contains neither "Bolus" nor "bolus".
                    eventType.contains("Carb") || eventType.contains("carb") -> {
                        val carbs = obj.optDouble("carbs", 0.0)
                        if (carbs > 0) TreatmentEntry(ts, "carbs", carbs, String.format("%.0fg", carbs)) else null
                    }
                    eventType.contains("Temp Basal") || eventType.contains("temp_basal") -> {
                        // "absolute" is read only when "rate" is absent; zero rates or durations
                        // produce no entry, and e.g. rate 0.85 with duration 30 labels as "0.85U/h
                        // 30min", formatted in the default locale.
                        val rate = obj.optDouble("rate", obj.optDouble("absolute", 0.0))
                        val duration = obj.optInt("duration", 0)
                        if (rate > 0 && duration > 0) {
                            TreatmentEntry(ts, "temp_basal", rate, String.format("%.2fU/h %dmin", rate, duration))
                        } else null
                    }
                    eventType.contains("Profile Switch") || eventType.contains("profile_switch") -> {
                        val profile = obj.optString("profile", obj.optString("profileJson", ""))
                        // The label keeps at most the first 12 characters of the profile name or
                        // profile JSON; the value is always 0.0.
                        val short = profile.take(12)
                        TreatmentEntry(ts, "profile_switch", 0.0, short)
                    }
                    else -> null
                }, mealCarbs)
            }.sortedBy { it.timestamp }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /** Fetch the latest device status (battery, reservoir, IOB — all optional). */
    fun getDeviceStatus(
        nsUrl: String,
        apiSecret: String? = null,
        count: Int = 6
    ): DeviceStatusEntry? {
        return try {
            val url = buildUrl(nsUrl, "/api/v1/devicestatus.json?count=$count")
            val body = httpGet(url, apiSecret) ?: return null
            val array = JSONArray(body)
            if (array.length() == 0) return null

            // Only the newest entry is used
            val obj = array.getJSONObject(0)
            var battery: Double? = null
            var reservoir: Double? = null

            val pump = obj.optJSONObject("pump")
            if (pump != null) {
                val pob = pump.optJSONObject("battery")
                // If "battery" is an object without "percent", the result is -1.0 and battery
                // stays null; the numeric pump "battery" is read only when that field is not an
                // object.
                val pct = pob?.optDouble("percent", -1.0) ?: pump.optDouble("battery", -1.0)
                if (pct >= 0) battery = pct
                val res = pump.optDouble("reservoir", -1.0)
                if (res >= 0) reservoir = res
            }

            val iobObj = obj.optJSONObject("openaps")?.optJSONObject("iob")
            // Rounded to two decimals, e.g. 1.2345 becomes 1.23; an iob object lacking the "iob"
            // key yields 0.0 rather than null.
            val iob = if (iobObj != null) Math.round(iobObj.optDouble("iob", 0.0) * 100.0) / 100.0 else null

            // Fall back to top-level battery if no pump battery found
            if (battery == null) {
                val ob = obj.optDouble("battery", -1.0)
                if (ob >= 0) battery = ob
            }

            // uploader battery is a top-level field (e.g. Loop uploader battery)
            val ub = obj.optDouble("uploaderBattery", -1.0)
            val uploaderBat = if (ub >= 0) ub else null

            // Unlike treatments, a status with no resolvable time is still returned, with
            // timestamp 0.
            DeviceStatusEntry(parseTimestamp(obj), battery, reservoir, iob, uploaderBat)
        } catch (e: Exception) {
            null
        }
    }

    private fun buildUrl(baseUrl: String, path: String): String {
        val base = baseUrl.trimEnd('/')
        val full = if (!base.startsWith("http")) "https://$base" else base
        return "$full$path"
    }

    private fun httpGet(url: String, apiSecret: String?): String? {
        return try {
            val builder = Request.Builder().url(url).get()
            // A null or blank secret sends the request without the api-secret header.
            if (!apiSecret.isNullOrBlank()) {
                // Nightscout expects the SHA-1 hex of the secret; pass through if already hashed
                val hash = if (apiSecret.matches(Regex("^[0-9a-fA-F]{40}$"))) apiSecret else sha1Hex(apiSecret)
                builder.addHeader("api-secret", hash)
            }
            val response = client.newCall(builder.build()).execute()
            // Non-2xx responses are closed and reported as null.
            if (!response.isSuccessful) { response.close(); return null }
            val body = response.body?.string() ?: return null
            if (body.startsWith("<html") || body.startsWith("<!DOCTYPE") || body.startsWith("Redirecting")) {
                // Follow a JavaScript redirect page, otherwise return the page as is
                val redirectRegex = Regex("location\\.replace\\('([^']+)'\\)")
                // The follow-up request carries no api-secret header; if no redirect URL is found,
                // or the follow-up fails, the original page is returned and the caller's JSON
                // parsing rejects it.
                val redirectUrl = redirectRegex.find(body)?.groupValues?.get(1) ?: return body
                val redirectResponse = client.newCall(Request.Builder().url(redirectUrl).get().build()).execute()
                if (!redirectResponse.isSuccessful) { redirectResponse.close(); return body }
                redirectResponse.body?.string()
            } else body
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Lowercase hex of the SHA-1 digest of the UTF-8 bytes, always 40 characters; if hashing
     * throws, the input itself is returned.
     */
    private fun sha1Hex(input: String): String {
        return try {
            MessageDigest.getInstance("SHA-1")
                .digest(input.toByteArray())
                .joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            input
        }
    }

    private fun parseTimestamp(obj: JSONObject): Long {
        val date = obj.optLong("date", 0)
        // "date" counts only when above 10,000,000,000, meaning epoch milliseconds; smaller values
        // fall through to the next field.
        if (date > 10_000_000_000L) return date
        val ts = obj.optLong("timestamp", 0)
        // Seconds are converted to milliseconds
        if (ts > 100_000_000.0) return if (ts > 10_000_000_000L) ts else ts * 1000L
        return try {
            val s = obj.optString("created_at", "")
            // A time with a zone suffix ("Z" or "+08:00") is read in that zone. Otherwise only the
            // first 19 characters are read, in the default time zone.
            if (s.isNotEmpty()) runCatching { OffsetDateTime.parse(s).toInstant().toEpochMilli() }.getOrNull()
                ?: SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(s.take(19))?.time ?: 0L else 0L
        } catch (e: Exception) { 0L }
    }
}
