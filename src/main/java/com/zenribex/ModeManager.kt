/*
 * Stores the app mode and the guest-mode url and secret in one private SharedPreferences file,
 * reading or writing the file on every call with no caching. The mode defaults to MODE_AI when
 * unset, and isAi is just the negation of isGuest, so any stored value other than MODE_GUEST
 * counts as AI. The guest url and secret default to empty strings. Writes use apply, which updates
 * the in-memory values at once and saves to disk in the background.
 */
package com.zenribex

import android.content.Context

object ModeManager {
    private const val PREFS = "guardian_prefs"
    private const val KEY_MODE = "app_mode"
    private const val KEY_GUEST_NS_URL = "guest_ns_url"
    private const val KEY_GUEST_NS_SECRET = "guest_ns_secret"

    const val MODE_AI = "ai"
    const val MODE_GUEST = "guest"

    fun isGuest(context: Context): Boolean = getMode(context) == MODE_GUEST
    fun isAi(context: Context): Boolean = !isGuest(context)

    fun getMode(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return prefs.getString(KEY_MODE, MODE_AI) ?: MODE_AI
    }

    /**
     * Any string is stored without checks. getMode returns it as is, while isGuest and isAi treat
     * every value except MODE_GUEST as AI.
     */
    fun setMode(context: Context, mode: String) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit().putString(KEY_MODE, mode).apply()
    }

    fun getGuestNsUrl(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return prefs.getString(KEY_GUEST_NS_URL, "") ?: ""
    }

    fun setGuestNsUrl(context: Context, url: String) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit().putString(KEY_GUEST_NS_URL, url).apply()
    }

    fun getGuestNsSecret(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return prefs.getString(KEY_GUEST_NS_SECRET, "") ?: ""
    }

    fun setGuestNsSecret(context: Context, secret: String) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit().putString(KEY_GUEST_NS_SECRET, secret).apply()
    }
}
