/*
 * Talks to a remote glucose-monitoring server over blocking HTTP and keeps all login state in one
 * private SharedPreferences file. Login must run in order: getApiToken stores a pre-login API
 * token, sendSmsCode signs the phone number with that token and returns a requestId, and
 * loginWithSms signs the requestId, phone and code, then stores the access token and phone.
 * getFriendsList, getRecentEntries and getMqttConfig read that stored access token, send it as a
 * Bearer header, and throw IOException when it is absent. Every request carries the same fixed
 * header set, the current timestamp and a per-install device id created on first use.
 */
package com.zenribex

import android.content.Context
import java.io.IOException
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class OttaiClient {

    /**
     * Calls are made with execute(), so every public method blocks the calling thread, for up to
     * 15 s to connect and 30 s per read.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    companion object {
        // This one file also holds device_id and last_sync_start, so logout's clear() removes the
        // device id and the sync cursor along with the tokens.
        private const val PREFS_NAME = "guardian_otai"
        // Public so other code can read the same entries: KEY_TOKEN is the access token from
        // loginWithSms, KEY_PHONE is the phone it was issued for, and KEY_API_TOKEN is the
        // pre-login token from getApiToken.
        const val KEY_TOKEN = "otai_user_token"
        const val KEY_PHONE = "otai_phone"
        const val KEY_API_TOKEN = "otai_api_token"

        // Status map: API glucoseStatus → Nightscout direction
        private val STATUS_TO_DIRECTION = mapOf(
            0 to "Flat",
            1 to "FortyFiveUp",
            2 to "FortyFiveDown",
            3 to "SingleUp",
            4 to "SingleDown",
            5 to "DoubleUp",
            6 to "DoubleDown"
        )
    }

    /**
     * Shared media type for every POST body built below.
     */
    private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()
    // The "ottai.api_base" system property points the client at another server.
    private val API_BASE = System.getProperty("ottai.api_base") ?: "https://api.ottai.com/cgm/app/server"

    // ottai API signing key
    private val API_KEY = "YOUR_OTTAI_API_KEY"

    // ── Device ID ──
    private fun getDeviceId(context: Context): String {
        // Read-or-create: the first call stores a generated id, and later calls return that same
        // id until logout clears the file.
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        var id = prefs.getString("device_id", null)
        if (id == null) {
            // The id is the fixed prefix plus the first 8 hex characters of a random UUID, for
            // example a prefix followed by device_1a2b3c4d.
            id = "ottai-watch:a:device_${UUID.randomUUID().toString().substring(0, 8)}"
            // apply() writes to disk asynchronously, but the in-memory preferences update at once,
            // so a following getDeviceId in the same process sees this id.
            prefs.edit().putString("device_id", id).apply()
        }
        return id
    }

    // ── MD5 helper ──
    private fun md5(input: String): String {
        // A new MessageDigest is taken on each call, so no digest state is shared between callers.
        val digest = MessageDigest.getInstance("MD5")
        val bytes = digest.digest(input.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lowercase hex digits, giving 32 characters; a negative byte such
        // as -1 formats as "ff", not as a sign-extended value.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    // ── Signature ──
    // appName + deviceId + timestamp + [extra params] + API_KEY
    private fun signApiToken(deviceId: String, timestamp: Long): String {
        // Parts are joined with no separator, and the timestamp is its decimal millisecond form;
        // callers pass the same timestamp they put in the "timestamp" header, so both come from
        // one clock read.
        val s = "ottai-watch" + deviceId + timestamp + API_KEY
        return md5(s)
    }

    /**
     * Adds phone and then apiToken between the timestamp and the key, in the same order the values
     * go into the sendSmsCode payload.
     */
    private fun signSmsCode(deviceId: String, timestamp: Long, phone: String, apiToken: String): String {
        val s = "ottai-watch" + deviceId + timestamp + phone + apiToken + API_KEY
        return md5(s)
    }

    /**
     * Order is requestId, phone, then the SMS code; loginWithSms must pass the requestId exactly
     * as sendSmsCode returned it.
     */
    private fun signSmsLogin(deviceId: String, timestamp: Long, requestId: String, phone: String, validCode: String): String {
        val s = "ottai-watch" + deviceId + timestamp + requestId + phone + validCode + API_KEY
        return md5(s)
    }

    // ── Common headers ──
    private fun buildHeaders(deviceId: String, timestamp: Long, token: String? = null): Headers {
        // Only traceId (a dashless UUID, 32 hex characters, new per request), timestamp and
        // deviceId vary; every other header is a fixed value.
        val builder = Headers.Builder()
            .add("api-key", API_KEY)
            .add("Content-Type", "application/json; charset=utf-8")
            .add("traceId", UUID.randomUUID().toString().replace("-", ""))
            .add("timestamp", timestamp.toString())
            .add("country", "CN")
            .add("deviceId", deviceId)
            .add("appName", "ottai-watch")
            .add("versionName", "1.1.9.1")
            .add("versionCode", "252401")
            .add("packageName", "com.ottai.tag.watch")
            .add("ua", "Android_Watch_Ottai_Arc")
            .add("timezone", "Asia/Shanghai")
            .add("language", "zh")
            .add("deviceModel", "ZenriBex")
            .add("unit", "mmol_L")

        // Only the three post-login calls pass a token; the login steps send no Authorization
        // header.
        if (token != null) {
            builder.add("Authorization", "Bearer $token")
        }
        return builder.build()
    }

    // ── Step 1: Get API Token ──
    fun getApiToken(context: Context): String {
        val deviceId = getDeviceId(context)
        val timestamp = System.currentTimeMillis()
        // Reusing this one timestamp for both signature and header keeps the two consistent.
        val signature = signApiToken(deviceId, timestamp)

        // Here the signature travels as a query parameter; the later POST calls carry it in the
        // JSON body instead.
        val url = "$API_BASE/user/apiToken?signature=$signature"

        val request = Request.Builder()
            .url(url)
            .headers(buildHeaders(deviceId, timestamp))
            .get()
            .build()

        val response = client.newCall(request).execute()
        // string() consumes the body, so it is read exactly once and reused for both the error
        // message and parsing.
        val body = response.body?.string()

        // A missing body and a non-2xx status raise the same error, which includes the HTTP code
        // and any body text.
        if (body == null || !response.isSuccessful) {
            throw IOException("getApiToken failed: ${response.code} $body")
        }

        val json = JSONObject(body)
        val code = json.optString("code")
        // Success is judged by the JSON "code" field being "OK", independent of the HTTP status.
        if (code != "OK") {
            throw IOException("getApiToken error: ${json.optString("msg")}")
        }

        val apiToken = json.optString("data", "")
        if (apiToken.isEmpty()) {
            throw IOException("getApiToken returned empty token")
        }

        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Stored so sendSmsCode can reuse it on later logins without fetching again.
        prefs.edit().putString(KEY_API_TOKEN, apiToken).apply()
        return apiToken
    }

    // ── Step 2: Send SMS verification code ──
    fun sendSmsCode(context: Context, phone: String): String {
        val deviceId = getDeviceId(context)
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        // A stored API token is reused as is, with no age check; a new one is fetched only when
        // none is stored.
        var apiToken = prefs.getString(KEY_API_TOKEN, null)
        if (apiToken == null) {
            // Fetch a new API token if not available
            getApiToken(context)
            // getApiToken throws rather than store an empty token, so after it returns the stored
            // value here is the one it just saved.
            apiToken = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_API_TOKEN, "") ?: ""
        }

        val timestamp = System.currentTimeMillis()
        val signature = signSmsCode(deviceId, timestamp, phone, apiToken)

        val payload = JSONObject().apply {
            put("phone", phone)
            // The country dialling code is fixed to "86" in both SMS requests.
            put("phoneCode", "86")
            put("apiToken", apiToken)
            put("smsType", 1)
            put("signature", signature)
        }

        val request = Request.Builder()
            .url("$API_BASE/user/smsCode")
            .headers(buildHeaders(deviceId, timestamp))
            .post(payload.toString().toRequestBody(JSON_MEDIA))
            .build()

        val response = client.newCall(request).execute()
        val body = response.body?.string()

        if (body == null || !response.isSuccessful) {
            throw IOException("sendSmsCode failed: ${response.code} $body")
        }

        val json = JSONObject(body)
        if (json.optString("code") != "OK") {
            throw IOException("sendSmsCode error: ${json.optString("msg")}")
        }

        // "data" is the requestId that must be handed to loginWithSms together with the code the
        // user receives.
        val requestId = json.optString("data", "")
        if (requestId.isEmpty()) {
            throw IOException("sendSmsCode returned empty requestId")
        }

        return requestId
    }

    // ── Step 3: SMS login ──
    fun loginWithSms(context: Context, phone: String, smsCode: String, requestId: String): String {
        val deviceId = getDeviceId(context)
        val timestamp = System.currentTimeMillis()
        val signature = signSmsLogin(deviceId, timestamp, requestId, phone, smsCode)

        val payload = JSONObject().apply {
            put("phone", phone)
            put("phoneCode", "86")
            put("validCode", smsCode)
            put("requestId", requestId)
            put("signature", signature)
        }

        val request = Request.Builder()
            .url("$API_BASE/user/smsLogin")
            .headers(buildHeaders(deviceId, timestamp))
            .post(payload.toString().toRequestBody(JSON_MEDIA))
            .build()

        val response = client.newCall(request).execute()
        val body = response.body?.string()

        // Unlike the other calls, the HTTP status is not checked; any body is parsed and judged by
        // its "code", and a non-JSON body makes JSONObject throw JSONException.
        if (body == null) {
            throw IOException("loginWithSms failed: empty response")
        }

        val json = JSONObject(body)
        val code = json.optString("code")
        if (code != "OK") {
            // The server's "msg" becomes the exception message shown to the caller; the fixed
            // fallback is used only when "msg" is absent.
            val msg = json.optString("msg", "验证码错误")
            throw IOException(msg)
        }

        // Try to get accessToken from nested data or directly
        val dataObj = json.optJSONObject("data")
        // An accessToken inside a data object is preferred. If data is not an object or has none,
        // the top-level accessToken is used.
        val accessToken = dataObj?.optString("accessToken", "")?.ifEmpty { null }
            ?: json.optString("accessToken", "")

        // Example: {"code":"OK","data":"x"} has a non-object data, so the top-level accessToken is
        // read; if that is missing too, the result is "" and this throws.
        if (accessToken.isEmpty()) {
            throw IOException("login OK but no token in response")
        }

        // Save token
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Token and phone are written in one edit, so getPhone reports the number the stored token
        // belongs to.
        prefs.edit().apply {
            putString(KEY_TOKEN, accessToken)
            putString(KEY_PHONE, phone)
            apply()
        }

        return accessToken
    }

    // ── Step 4: Get friends list (from tagInvite) ──
    data class FriendInfo(
        val displayName: String,  // remark, user name or phone
        val phone: String,
        val fromUserId: Long,
        val inviteId: String,
        val fromUserRemark: String,
        val fromUserPhone: String,
        val avatar: String,
        val dataAuth: String,
        val raw: String           // raw JSON of the entry
    )

    /**
     * Fetches the invite/link list with the stored token and maps each array element to a
     * FriendInfo, keeping the element's JSON text in raw.
     */
    fun getFriendsList(context: Context): List<FriendInfo> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val token = prefs.getString(KEY_TOKEN, null)
            ?: throw IOException("请先登录欧态")
        val deviceId = getDeviceId(context)
        val timestamp = System.currentTimeMillis()

        val payload = JSONObject().apply {
            // Fixed filter values: an empty fromUserId and isDocLnk 0.
            put("fromUserId", "")
            put("isDocLnk", 0)
        }

        val request = Request.Builder()
            .url("$API_BASE/link/query/tagInvite")
            .headers(buildHeaders(deviceId, timestamp, token))
            .post(payload.toString().toRequestBody(JSON_MEDIA))
            .build()

        val response = client.newCall(request).execute()
        val body = response.body?.string()

        if (body == null || !response.isSuccessful) {
            throw IOException("获取朋友列表失败: ${response.code} $body")
        }

        val json = JSONObject(body)
        if (json.optString("code") != "OK") {
            throw IOException("欧态API错误: ${json.optString("msg")}")
        }

        /**
         * A missing or non-array "data" yields an empty list, not an error.
         */
        val data = json.optJSONArray("data") ?: return emptyList()
        val result = mutableListOf<FriendInfo>()
        for (i in 0 until data.length()) {
            // getJSONObject throws JSONException if an element is not an object, which aborts the
            // whole list.
            val item = data.getJSONObject(i)
            val remark = item.optString("remark", "")
            val phone = item.optString("phone", "")
            // Absent fields fall back to "" or 0 rather than failing.
            val userId = item.optLong("fromUserId", 0)
            val fromPhone = item.optString("fromUserPhone", "")
            val fromRemark = item.optString("fromUserRemark", "")
            val inviteId = item.optString("inviteId", "")
            val avatar = item.optString("avatar", "")
            val dataAuth = item.optString("dataAuth", "")
            val userName = item.optString("userName", "")

            // Name falls back remark, then userName, then phone: remark "" with userName "A" gives
            // "A"; both empty gives the phone.
            result.add(FriendInfo(
                displayName = remark.ifEmpty { userName.ifEmpty { phone } },
                phone = phone,
                fromUserId = userId,
                inviteId = inviteId,
                fromUserRemark = fromRemark,
                fromUserPhone = fromPhone,
                avatar = avatar,
                dataAuth = dataAuth,
                raw = item.toString()
            ))
        }
        return result
    }

    // ── Step 5: Fetch glucose data via the HTTP downloadGlucose API ──
    // Parameters: startTime (epoch ms), endTime (epoch ms), timePoints (JSON array)

    private data class GlucoseBean(
        val glucose: Double,
        val time: Long,
        val glucoseStatus: Int
    )

    /**
     * Downloads every reading from the stored cursor up to now, converts each to a GlucoseEntry,
     * sorts them newest first, advances the cursor past the newest reading, and returns at most
     * count entries.
     */
    fun getRecentEntries(context: Context, count: Int = 48): List<NightscoutClient.GlucoseEntry> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val token = prefs.getString(KEY_TOKEN, null)
            ?: throw IOException("请先登录欧态")

        val deviceId = getDeviceId(context)
        val timestamp = System.currentTimeMillis()

        // 时间窗口: 从 last_sync_start 开始 (默认 30 天前)
        val lastSync = prefs.getLong("last_sync_start", System.currentTimeMillis() - 30L * 24 * 3600 * 1000)
        /**
         * Without a stored cursor the window starts 30 days back, 30 × 24 × 3600 × 1000 =
         * 2,592,000,000 ms; the 30L literal keeps that product in Long.
         */
        val startMs = lastSync
        val endMs = System.currentTimeMillis()

        val payload = JSONObject().apply {
            // Both bounds are sent as decimal strings, not numbers.
            put("startTime", startMs.toString())
            put("endTime", endMs.toString())
            put("timePoints", JSONArray())
        }

        val request = Request.Builder()
            .url("$API_BASE/search/downloadGlucose")
            .headers(buildHeaders(deviceId, timestamp, token))
            .post(payload.toString().toRequestBody(JSON_MEDIA))
            .build()

        val response = client.newCall(request).execute()
        val body = response.body?.string()

        if (body == null) {
            throw IOException("获取数据失败: 空响应")
        }

        if (!response.isSuccessful) {
            // A 401 removes the stored access token, so isLoggedIn returns false and the user has
            // to log in again.
            if (response.code == 401) {
                prefs.edit().remove(KEY_TOKEN).apply()
                throw IOException("登录已过期，请重新登录")
            }
            throw IOException("获取数据失败: $body")
        }

        // 解析响应
        val json: JSONObject
        try {
            json = JSONObject(body)
        } catch (e: Exception) {
            // Only the first 200 characters of the unparsable body go into the message.
            throw IOException("响应解析失败: ${body.take(200)}")
        }

        val code = json.optString("code")
        /**
         * This endpoint accepts "200" as well as "OK" as a success code.
         */
        if (code != "200" && code != "OK") {
            throw IOException("欧态API错误: code=$code msg=${json.optString("msg")}")
        }

        val dataArray = json.optJSONArray("data")
        if (dataArray == null) {
            val preview = body.substring(0, minOf(body.length, 500))
            throw IOException("服务器响应异常(无data数组): $preview")
        }

        /**
         * An empty array throws instead of returning an empty list, and last_sync_start stays
         * unchanged in that case.
         */
        if (dataArray.length() == 0) {
            val preview = body.substring(0, minOf(body.length, 200))
            throw IOException("欧态返回空数据(30天范围内无记录): $preview")
        }

        // Convert to GlucoseEntry
        val allRaw = (0 until dataArray.length()).map { i ->
            val item = dataArray.getJSONObject(i)
            // Missing fields default to 0, so a reading without "time" gets timestamp 0 and sorts
            // last.
            GlucoseBean(
                glucose = item.optDouble("glucose", 0.0),
                time = item.optLong("time", 0L),
                glucoseStatus = item.optInt("glucoseStatus", 0)
            )
        }
        val entries = allRaw.map { g ->
            val direction = STATUS_TO_DIRECTION[g.glucoseStatus] ?: "NONE"
            // The first value is the reading times 18 and the second the reading as received: 5.5
            // gives 99.0 and 5.5. A glucoseStatus outside 0 to 6 becomes "NONE".
            NightscoutClient.GlucoseEntry(
                g.glucose * 18.0,
                g.glucose,
                g.time,
                direction
            )
        }.sortedByDescending { it.timestamp }

        // 更新 last_sync_start → 最新数据时间+1ms
        if (allRaw.isNotEmpty()) {
            // The cursor becomes the newest reading time plus 1 ms, so the next request starts
            // after it: a newest time of 1,700,000,000,000 stores 1,700,000,000,001.
            val newMax = allRaw.maxOf { it.time }
            prefs.edit().putLong("last_sync_start", newMax + 1).apply()
        }

        /**
         * Keeps the count newest entries, 48 by default; the cursor has already moved past every
         * downloaded reading, including those cut off here.
         */
        return if (entries.size > count) entries.subList(0, count) else entries
    }

    fun getMqttConfig(context: Context): MqttConfig {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val token = prefs.getString(KEY_TOKEN, null) ?: throw IOException("请先登录欧态")
        val deviceId = getDeviceId(context)
        val timestamp = System.currentTimeMillis()

        // All query flags are fixed, and the call needs the stored access token.
        val url = "$API_BASE/notice/mqtt/initConfig/volcano?isRest=false&isSignVersion=1&channelType=1"

        val request = Request.Builder()
            .url(url)
            .headers(buildHeaders(deviceId, timestamp, token))
            .get()
            .build()

        val response = client.newCall(request).execute()
        val body = response.body?.string()

        if (body == null || !response.isSuccessful) {
            throw IOException("MQTT配置获取失败: ${response.code} $body")
        }

        val json = JSONObject(body)
        if (json.optString("code") != "OK") {
            throw IOException("MQTT配置错误: ${json.optString("msg")}")
        }

        // A non-object "data" throws; missing fields inside it default to "", with port 1883 and
        // QoS 1.
        val data = json.optJSONObject("data") ?: throw IOException("MQTT配置数据为空")
        return MqttConfig(
            volcanoUrl = data.optString("volcanoUrl", ""),
            volcanoPort = data.optInt("volcanoPort", 1883),
            volcanoQos = data.optInt("volcanoQos", 1),
            accessKeyId = data.optString("accessKeyId", ""),
            accessKeySecret = data.optString("accessKeySecret", ""),
            clientId = data.optString("clientId", ""),
            instanceId = data.optString("instanceId", ""),
            topic = data.optString("topic", ""),
            userId = data.optString("userId", ""),
            jwt = data.optString("jwt", "")
        )
    }

    /**
     * Broker settings exactly as the server returned them, including accessKeySecret and jwt in
     * plain form.
     */
    data class MqttConfig(
        val volcanoUrl: String,
        val volcanoPort: Int,
        val volcanoQos: Int,
        val accessKeyId: String,
        val accessKeySecret: String,
        val clientId: String,
        val instanceId: String,
        val topic: String,
        val userId: String,
        val jwt: String
    )

    /**
     * Checks only that a token is stored, not that the server still accepts it; a 401 from
     * getRecentEntries is what removes it.
     */
    fun isLoggedIn(context: Context): Boolean {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getString(KEY_TOKEN, null) != null
    }

    fun getPhone(context: Context): String? {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getString(KEY_PHONE, null)
    }

    fun logout(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // clear() also drops device_id, so the next request generates and stores a new device id.
        prefs.edit().clear().apply()
    }

    // ── Internal ──
    private data class ApiResponse(
        val code: String?,
        val msg: Any?,
        val data: Any?
    )
}
