// Stand-in for a Nightscout site (no served package runs Nightscout here: it needs MongoDB).
// Serves the v1 API the app reads, entries.json, treatments.json and devicestatus.json, and the
// POST that stores entries, treatments and device status, all in memory. When a secret is set,
// every call must carry its SHA-1 hex in the api-secret header.
package stubs

import java.security.MessageDigest

class NightscoutStandIn(private val secret: String? = null) : JsonHttpServer() {
    private val entries = mutableListOf<Map<String, Any?>>()
    private val treatments = mutableListOf<Map<String, Any?>>()
    private val deviceStatus = mutableListOf<Map<String, Any?>>()

    override fun handle(call: Call): Reply {
        if (secret != null && call.headers.getFirst("api-secret")?.lowercase() != sha1(secret)) {
            return Reply(401, mapOf("status" to 401, "message" to "Unauthorized"))
        }
        val store = when (call.path.removeSuffix(".json")) {
            "/api/v1/entries" -> entries
            "/api/v1/treatments" -> treatments
            "/api/v1/devicestatus" -> deviceStatus
            else -> return Reply(404, mapOf("status" to 404, "message" to "Not found"))
        }
        synchronized(store) {
            if (call.method == "POST") {
                val added = call.jsonList()
                store.addAll(added)
                return Reply(200, added)
            }
            val count = call.query["count"]?.toIntOrNull() ?: 10
            return Reply(200, store.sortedByDescending { time(it) }.take(count))
        }
    }

    /** Milliseconds of a record: its "date", else its "created_at". */
    private fun time(record: Map<String, Any?>): Long = (record["date"] as? Number)?.toLong()
        ?: (record["created_at"] as? String)?.let { runCatching { java.time.Instant.parse(it).toEpochMilli() }.getOrNull() }
        ?: 0L

    companion object {
        fun sha1(s: String): String =
            MessageDigest.getInstance("SHA-1").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
