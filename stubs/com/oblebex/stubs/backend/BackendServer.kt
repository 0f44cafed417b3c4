// Stand-in for the app's backend server (its address is not in the app's code): an HTTP server on 127.0.0.1 at a
// free port, keeping its state in memory. The start command and the tests run it and point the app's base-URL
// setting (Constant.BASE_URL) at url. Every answer is {code, msg, data}; code "0" is success.
package com.oblebex.stubs.backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

/** A refusal with the backend's error code. */
class ApiError(val code: String, message: String) : Exception(message)

/** One call: its path, JSON body (empty for GET), query parameters, raw body and the signed-in account, if any. */
class Call(val path: String, val body: JsonObject, val query: Map<String, String>, val raw: ByteArray, val account: Account?) {
    fun string(name: String): String = body.get(name)?.takeUnless { it.isJsonNull }?.asString ?: ""

    fun signedIn(): Account = account ?: throw ApiError(BackendServer.NOT_SIGNED_IN, "Please sign in again")
}

class BackendServer {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val gson = Gson()
    private val routes = mutableMapOf<String, (Call) -> Any?>()

    val users = UserService(this)
    val devices = DeviceService(this)
    val roadBooks = RoadBookService(this)

    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        users.register()
        devices.register()
        roadBooks.register()
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
    }

    fun route(path: String, handler: (Call) -> Any?) {
        routes[path] = handler
    }

    private fun answer(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trimStart('/')
        val raw = exchange.requestBody.readBytes()
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to java.net.URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val handler = routes[path] ?: routes[path.substringBeforeLast('/') + "/*"]
        val reply = if (handler == null) {
            mapOf("code" to "404", "msg" to "No such operation: $path")
        } else try {
            val body = runCatching { gson.fromJson(String(raw), JsonObject::class.java) }.getOrNull() ?: JsonObject()
            val account = synchronized(this) { users.accountOf(exchange.requestHeaders.getFirst("token")) }
            val data = synchronized(this) { handler(Call(path, body, query, raw, account)) }
            if (data is ByteArray) return send(exchange, data, "application/octet-stream")
            mapOf("code" to SUCCESS, "msg" to "", "data" to data)
        } catch (e: ApiError) {
            mapOf("code" to e.code, "msg" to e.message)
        }
        send(exchange, gson.toJson(reply).toByteArray(), "application/json")
    }

    private fun send(exchange: HttpExchange, bytes: ByteArray, type: String) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    fun start(): BackendServer = apply { server.start() }

    fun stop() = server.stop(0)

    companion object {
        const val SUCCESS = "0"
        const val NOT_SIGNED_IN = "1001001"
    }
}
