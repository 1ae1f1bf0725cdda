/*
 * Holds values in a thread-safe map along with the time each was stored; get returns null when the
 * key is missing or older than staleMs.
 */
package com.zenribex

import java.util.concurrent.ConcurrentHashMap

/**
 * 统一内存数据缓存。
 */
object DataCache {
    private val map = ConcurrentHashMap<String, Entry>()

    fun put(key: String, value: Any) {
        map[key] = Entry(value, System.currentTimeMillis())
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> get(key: String, staleMs: Long = DEFAULT_STALE_MS): T? {
        val e = map[key] ?: return null
        // Stale entries are kept, not removed.
        if (System.currentTimeMillis() - e.ts > staleMs) return null
        return e.data as T
    }

    fun clear() = map.clear()

    const val DEFAULT_STALE_MS = 60_000L

    private data class Entry(val data: Any, val ts: Long)
}
