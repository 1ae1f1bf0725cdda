// Stand-in for the CGM vendor's sign-in and data service that OttaiClient calls (a sign-in
// service, not available here): API tokens per device, SMS codes and logins per phone, friends and
// glucose readings in memory (a run stores its own), and an MQTT config that points at a local
// broker. Unknown tokens get 401.
package stubs

import java.util.UUID

class OttaiStandIn(private val brokerPort: Int) : JsonHttpServer() {
    private val apiTokens = mutableMapOf<String, String>()     // device id -> api token
    private val codes = mutableMapOf<String, Pair<String, String>>() // request id -> (phone, code)
    private val sessions = mutableMapOf<String, String>()      // access token -> phone
    val friends = mutableMapOf<String, MutableList<Map<String, Any?>>>()      // phone -> invites
    val readings = mutableMapOf<String, MutableList<Map<String, Any?>>>()     // phone -> glucose
    private var seq = 0

    /** The SMS code last sent to this phone, as the phone would receive it. */
    fun lastCode(phone: String): String? = synchronized(this) { codes.values.lastOrNull { it.first == phone }?.second }

    fun expire(phone: String) = synchronized(this) { sessions.values.removeIf { it == phone } }

    override fun handle(call: Call): Reply = synchronized(this) {
        val device = call.headers.getFirst("deviceId") ?: ""
        when (call.path.removePrefix("/cgm/app/server")) {
            "/user/apiToken" -> ok(apiTokens.getOrPut(device) { UUID.randomUUID().toString() })
            "/user/smsCode" -> {
                if (call.str("apiToken") != apiTokens[device]) return@synchronized fail("apiToken无效")
                val requestId = "R${++seq}"
                codes[requestId] = call.str("phone") to (1000 + Math.floorMod(requestId.hashCode() * 7919, 9000)).toString()
                ok(requestId)
            }
            "/user/smsLogin" -> {
                val (phone, code) = codes[call.str("requestId")] ?: return@synchronized fail("验证码已失效")
                if (phone != call.str("phone") || code != call.str("validCode")) return@synchronized fail("验证码错误")
                codes.remove(call.str("requestId"))
                val token = UUID.randomUUID().toString()
                sessions[token] = phone
                ok(mapOf("accessToken" to token))
            }
            else -> {
                val phone = sessions[call.headers.getFirst("Authorization")?.removePrefix("Bearer ")]
                    ?: return@synchronized Reply(401, mapOf("code" to "401", "msg" to "unauthorized"))
                authed(call, phone)
            }
        }
    }

    private fun authed(call: Call, phone: String): Reply = when (call.path.removePrefix("/cgm/app/server")) {
        "/link/query/tagInvite" -> ok(friends[phone] ?: emptyList<Any>())
        "/search/downloadGlucose" -> {
            val from = call.str("startTime").toLong()
            val to = call.str("endTime").toLong()
            ok((readings[phone] ?: emptyList()).filter { (it["time"] as Number).toLong() in from..to })
        }
        // Only the broker's address, client and topic: the client fills in the rest.
        "/notice/mqtt/initConfig/volcano" -> ok(mapOf("volcanoUrl" to "127.0.0.1", "volcanoPort" to brokerPort,
            "clientId" to "ottai-$phone", "topic" to "ottai/glucose/$phone", "userId" to phone, "accessKeyId" to phone))
        else -> Reply(404, mapOf("code" to "404", "msg" to "not found"))
    }

    private fun ok(data: Any?) = Reply(200, mapOf("code" to "OK", "msg" to "success", "data" to data))
    private fun fail(msg: String) = Reply(200, mapOf("code" to "ERR", "msg" to msg))
}
