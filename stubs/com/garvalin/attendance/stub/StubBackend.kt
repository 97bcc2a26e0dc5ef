/*
 * Stand-in for the app's backend, which can't be had here: a small HTTP server on 127.0.0.1 built
 * on the JDK's com.sun.net.httpserver and Gson. It keeps its data in memory, seeded from
 * stubs/seed.json, and each endpoint (registered by the *Endpoints.kt files beside this one) does
 * the real work on that data. Tests and the start launcher run it in-process and point the app at
 * it through the system property attendance.api.url.
 */
package com.garvalin.attendance.stub

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.Executors

class StubBackend(seedFile: File = defaultSeedFile()) {

    class Call(
        val method: String,
        val path: String,
        val query: Map<String, String>,
        val pathParams: Map<String, String>,
        val headers: Map<String, String>,
        val bodyBytes: ByteArray,
        val userId: String?,
    ) {
        val body: JsonObject by lazy {
            val text = String(bodyBytes, Charsets.UTF_8)
            if (text.isBlank()) JsonObject() else JsonParser.parseString(text).asJsonObject
        }

        fun q(name: String): String = query[name].orEmpty()
        fun int(name: String, default: Int): Int = query[name]?.toIntOrNull() ?: default
        fun str(name: String): String = body.str(name)
    }

    class Reply(
        val status: Int,
        val body: ByteArray,
        val contentType: String = "application/json",
        val headers: Map<String, String> = emptyMap(),
    )

    private class Route(val method: String, val regex: Regex, val names: List<String>, val auth: Boolean, val handler: (Call) -> Reply)

    val gson: Gson = GsonBuilder().create()
    private val seedText = seedFile.readText()
    val data = JsonObject()
    private val routes = mutableListOf<Route>()
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** Access token -> user id; tokens that were expired through [expireAccessTokens] are gone. */
    val accessTokens = mutableMapOf<String, String>()
    /** Refresh cookie value -> user id. */
    val refreshTokens = mutableMapOf<String, String>()
    /** "METHOD path" of every request received since the last [reset], for tests to read. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        reset()
        sessionEndpoints()
        studentEndpoints()
        attendanceEndpoints()
        feeEndpoints()
        deviceEndpoints()
        server.executor = Executors.newFixedThreadPool(4)
        server.createContext("/") { exchange -> handle(exchange) }
    }

    fun start(): StubBackend = apply { server.start() }

    fun stop() = server.stop(0)

    /** Puts the data back as the seed has it and forgets every token. */
    @Synchronized
    fun reset() {
        data.keySet().toList().forEach { data.remove(it) }
        resolveDates(JsonParser.parseString(seedText)).asJsonObject.entrySet().forEach { (key, value) -> data.add(key, value) }
        accessTokens.clear()
        refreshTokens.clear()
        requests.clear()
    }

    /** Makes every access token handed out so far invalid, as a real backend does when they age. */
    @Synchronized
    fun expireAccessTokens() = accessTokens.clear()

    fun route(method: String, pattern: String, auth: Boolean = true, handler: (Call) -> Reply) {
        val names = Regex("\\{(\\w+)}").findAll(pattern).map { it.groupValues[1] }.toList()
        val regex = Regex("^/" + pattern.replace(Regex("\\{\\w+}"), "([^/]+)") + "$")
        routes += Route(method, regex, names, auth, handler)
    }

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            dispatch(exchange)
        } catch (error: Exception) {
            json(500, obj("success" to false, "message" to (error.message ?: "Server error")))
        }
        reply.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        exchange.responseHeaders.set("Content-Type", reply.contentType)
        exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        if (reply.body.isNotEmpty()) exchange.responseBody.use { it.write(reply.body) }
        exchange.close()
    }

    private fun dispatch(exchange: HttpExchange): Reply {
        val path = exchange.requestURI.rawPath
        val method = exchange.requestMethod
        requests += "$method $path"
        val match = routes.firstNotNullOfOrNull { route ->
            if (route.method != method) null else route.regex.find(path)?.let { route to it }
        } ?: return json(404, obj("success" to false, "message" to "Not found: $method $path"))
        val (route, result) = match
        val headers = exchange.requestHeaders.entries.associate { (k, v) -> k.lowercase() to v.joinToString(",") }
        val body = exchange.requestBody.readBytes()
        synchronized(this) {
            val token = headers["authorization"]?.removePrefix("Bearer ")?.trim()
            val userId = token?.let { accessTokens[it] }
            if (route.auth && userId == null) {
                return json(401, obj("success" to false, "message" to "Unauthorized"))
            }
            val call = Call(
                method = method,
                path = path,
                query = parseQuery(exchange.requestURI.rawQuery),
                pathParams = route.names.zip(result.groupValues.drop(1).map { decode(it) }).toMap(),
                headers = headers,
                bodyBytes = body,
                userId = userId,
            )
            return route.handler(call)
        }
    }

    fun issueAccessToken(userId: String): String =
        ("acc-" + UUID.randomUUID()).also { accessTokens[it] = userId }

    fun issueRefreshToken(userId: String): String =
        ("ref-" + UUID.randomUUID()).also { refreshTokens[it] = userId }

    fun json(status: Int, body: JsonElement, headers: Map<String, String> = emptyMap()) =
        Reply(status, gson.toJson(body).toByteArray(), headers = headers)

    fun ok(body: JsonObject) = json(200, body)

    fun fail(status: Int, message: String) = json(status, obj("success" to false, "message" to message))

    fun html(body: String) = Reply(200, body.toByteArray(), "text/html; charset=utf-8")

    fun array(name: String): JsonArray = data.getAsJsonArray(name) ?: JsonArray().also { data.add(name, it) }

    fun newId(prefix: String): String = prefix + "-" + UUID.randomUUID().toString().take(8)

    companion object {
        fun defaultSeedFile(): File {
            val candidates = listOf(File("stubs/seed.json"), File("../stubs/seed.json"))
            return candidates.firstOrNull { it.isFile } ?: error("stubs/seed.json not found")
        }

        private fun decode(value: String): String = URLDecoder.decode(value, "UTF-8")

        fun parseQuery(raw: String?): Map<String, String> =
            raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
                val index = pair.indexOf('=')
                if (index < 0) decode(pair) to "" else decode(pair.substring(0, index)) to decode(pair.substring(index + 1))
            }

        /**
         * The seed writes dates relative to the day it is loaded: "@day-3" is three days ago and
         * "@month-1" the first day of last month and "@ym-1" last month as yyyy-MM, each optionally
         * followed by a time ("T07:05:00").
         */
        fun resolveDates(element: JsonElement): JsonElement = when {
            element.isJsonObject -> JsonObject().also { copy ->
                element.asJsonObject.entrySet().forEach { (key, value) -> copy.add(key, resolveDates(value)) }
            }
            element.isJsonArray -> JsonArray().also { copy -> element.asJsonArray.forEach { copy.add(resolveDates(it)) } }
            element.isJsonPrimitive && element.asJsonPrimitive.isString -> {
                val match = Regex("^@(day|month|ym)([+-]\\d+)?(T.*)?$").find(element.asString)
                if (match == null) element else {
                    val offset = match.groupValues[2].ifEmpty { "0" }.toLong()
                    val today = LocalDate.now()
                    val date = if (match.groupValues[1] == "day") today.plusDays(offset)
                    else today.withDayOfMonth(1).plusMonths(offset)
                    val text = if (match.groupValues[1] == "ym") date.toString().take(7) else date.toString()
                    JsonPrimitive(text + match.groupValues[3])
                }
            }
            else -> element
        }
    }
}

fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject().apply {
    pairs.forEach { (key, value) -> add(key, toJson(value)) }
}

fun toJson(value: Any?): JsonElement = when (value) {
    null -> com.google.gson.JsonNull.INSTANCE
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Iterable<*> -> JsonArray().apply { value.forEach { add(toJson(it)) } }
    else -> error("Not a JSON value: $value")
}

fun JsonObject.str(name: String): String = get(name)?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()

fun JsonObject.num(name: String): Double = get(name)?.takeIf { it.isJsonPrimitive }?.asString?.toDoubleOrNull() ?: 0.0

fun JsonArray.objects(): List<JsonObject> = map { it.asJsonObject }
