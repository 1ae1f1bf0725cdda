/*
 * Keeps the signed-in session, meaning token, refresh token, expiry, user id, nickname, backend
 * URL and a few flags, in one encrypted SharedPreferences file behind a process-wide singleton.
 * Each property reads or writes its own key directly, with nothing cached in memory, and writes go
 * through apply. isTokenExpired and refreshAccessToken work as a pair: the expiry check decides
 * when a refresh is due, and the suspend refresh exchanges the stored refresh token through
 * BackendApiClient on the IO dispatcher and stores the new token with a 24-hour expiry.
 */
package com.zenribex

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TokenManager private constructor(context: Context) {
    /**
     * Both the keys and the values are encrypted, using a master key that MasterKeys gets or
     * creates.
     */
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        "secure_token_prefs",
        MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
        context,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    companion object {
        @Volatile internal var instance: TokenManager? = null
        // Double-checked locking: the volatile read skips the lock once the instance exists, and
        // the second check stops two threads from both constructing it. applicationContext keeps
        // the singleton from holding the caller's activity.
        fun getInstance(ctx: Context): TokenManager =
            instance ?: synchronized(this) {
                instance ?: TokenManager(ctx.applicationContext).also { instance = it }
            }
    }

    var token: String?
        get() = prefs.getString("token", null)
        set(value) = prefs.edit().putString("token", value).apply()

    var uid: String?
        get() = prefs.getString("uid", null)
        set(value) = prefs.edit().putString("uid", value).apply()

    var nickname: String?
        get() = prefs.getString("nickname", null)
        set(value) = prefs.edit().putString("nickname", value).apply()

    var isInitialized: Boolean
        get() = prefs.getBoolean("is_initialized", false)
        set(value) = prefs.edit().putBoolean("is_initialized", value).apply()

    var apiUrl: String
        get() {
            val stored = prefs.getString("api_url", "https://api.backend.example") ?: "https://api.backend.example"
            // The old HTTP address is mapped to the default HTTPS address
            return if (stored == "http://api.backend.example:30000") "https://api.backend.example" else stored
        }
        set(value) = prefs.edit().putString("api_url", value).apply()

    var refreshToken: String?
        get() = prefs.getString("refresh_token", null)
        set(value) = prefs.edit().putString("refresh_token", value).apply()

    var tokenExpiresAt: Long
        get() = prefs.getLong("token_expires_at", 0)
        set(value) = prefs.edit().putLong("token_expires_at", value).apply()

    /** How the user doses insulin: "bolus" (the default), "manual" or "custom". */
    val tokenMode: String get() = prefs.getString("token_mode", "bolus") ?: "bolus"

    val isLoggedIn: Boolean get() = !token.isNullOrEmpty()

    // No stored expiry counts as not expired; otherwise expired 5 minutes early
    val isTokenExpired: Boolean
        get() = tokenExpiresAt > 0 && System.currentTimeMillis() >= (tokenExpiresAt - 5 * 60_000)

    suspend fun refreshAccessToken(): Boolean {
        val refresh = refreshToken
        // With no refresh token it returns false at once, with no network call.
        if (refresh.isNullOrEmpty()) return false
        return withContext(Dispatchers.IO) {
            try {
                val api = BackendApiClient()
                val result = api.refreshAccessTokenV1(apiUrl, refresh)
                if (result.isSuccess) {
                    val newToken = result.getOrThrow()
                    token = newToken
                    // 24 hours is 86,400,000 ms; with the 5-minute margin in isTokenExpired, the
                    // new token counts as expired after 23 h 55 min.
                    tokenExpiresAt = System.currentTimeMillis() + 24 * 60 * 60 * 1000
                    true
                } else false
            } catch (e: Exception) { false }
        }
    }

    /**
     * Removes every key, so apiUrl reads back as its default and isLoggedIn becomes false.
     */
    fun clear() { prefs.edit().clear().apply() }
}
