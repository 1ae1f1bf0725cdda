// Shared by the stand-ins in stubs/: a small JSON-over-HTTP server on 127.0.0.1 (JDK HttpServer).
package stubs

import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder

abstract class JsonHttpServer {
    class Call(val method: String, val path: String, val query: Map<String, String>, val headers: Headers, val body: String) {
        fun json(): Map<String, Any?> =
            if (body.isBlank()) emptyMap() else gson.fromJson(body, object : TypeToken<Map<String, Any?>>() {}.type)
        fun jsonList(): List<Map<String, Any?>> =
            if (body.trim().startsWith("[")) gson.fromJson(body, object : TypeToken<List<Map<String, Any?>>>() {}.type)
            else listOf(json())
        fun str(key: String): String = json()[key]?.toString() ?: ""
    }

    class Reply(val code: Int, val body: Any?, val type: String = "application/json")

    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    abstract fun handle(call: Call): Reply

    fun start(): JsonHttpServer {
        server.createContext("/") { ex ->
            val query = (ex.requestURI.rawQuery ?: "").split('&').filter { it.contains('=') }.associate {
                val (k, v) = it.split('=', limit = 2)
                URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
            }
            val call = Call(ex.requestMethod, ex.requestURI.path, query, ex.requestHeaders,
                ex.requestBody.readBytes().toString(Charsets.UTF_8))
            val reply = try { handle(call) } catch (e: Exception) { Reply(500, mapOf("status" to "error", "message" to e.toString())) }
            val bytes = (if (reply.body is String) reply.body else gson.toJson(reply.body)).toByteArray()
            ex.responseHeaders.add("Content-Type", "${reply.type}; charset=utf-8")
            ex.sendResponseHeaders(reply.code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    companion object {
        val gson = GsonBuilder().serializeNulls().create()
    }
}
