// Stand-in (not the real thing) for three outside services the app talks to:
//  - the app's REST backend (auth, profiles, partners, providers, orders, chats, complaints, balances, affiliate),
//  - the billing/payment gateway (invoices, checkout, quotes, payment status, provider-registration fee),
//  - the public Indonesian region-list service (provinces/regencies/districts/villages, served under /regions/).
// It keeps everything in memory, seeded from stubs/backend/data/, and starts fresh on every start().
// Nothing here ever marks an invoice paid: only a test's own code may do that by changing StubState.invoices.
package com.teldedex.stubs

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Error reply: non-2xx status with {"message", "detail"} as BackendApi reads them. */
class ApiError(val code: Int, override val message: String, val detail: String = "") : RuntimeException(message)

fun fail(code: Int, message: String, detail: String = ""): Nothing = throw ApiError(code, message, detail)

/** A non-JSON reply (images, HTML pages). */
class Raw(val bytes: ByteArray, val mime: String)

/** One parsed request. [p] holds the path parameters, [user] the caller when the route needs a token. */
class Req(val path: String, val query: Map<String, String>, val body: JsonObject, val p: Map<String, String>, val user: User?) {
    val me: User get() = user!!
    fun s(k: String) = body.str(k)
    fun q(k: String) = query[k].orEmpty().trim()
}

internal val gson: Gson = GsonBuilder().disableHtmlEscaping().create()

// ---- small JSON helpers shared by all handlers ----
fun JsonObject.str(k: String): String = get(k)?.takeIf { it.isJsonPrimitive }?.asString?.trim().orEmpty()
fun JsonObject.num(k: String): Double? = str(k).toDoubleOrNull()
fun JsonObject.long(k: String): Long = num(k)?.toLong() ?: 0L
fun JsonObject.bool(k: String): Boolean = get(k)?.takeIf { it.isJsonPrimitive }?.asString.let { it == "true" || it == "1" }
fun JsonObject.strs(k: String): List<String> =
    get(k)?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { e -> e.takeIf { it.isJsonPrimitive }?.asString?.takeIf(String::isNotBlank) }.orEmpty()

/** Turns JSON into plain Kotlin values (whole numbers become Long) so maps serialize back cleanly. */
fun plain(e: JsonElement?): Any? = when {
    e == null || e.isJsonNull -> null
    e.isJsonObject -> e.asJsonObject.entrySet().associate { it.key to plain(it.value) }.toMutableMap()
    e.isJsonArray -> e.asJsonArray.map(::plain)
    e.asJsonPrimitive.isBoolean -> e.asBoolean
    e.asJsonPrimitive.isNumber -> e.asDouble.let { d -> if (d % 1.0 == 0.0 && Math.abs(d) < 1e15) d.toLong() else d }
    else -> e.asString
}

@Suppress("UNCHECKED_CAST")
fun plainMap(o: JsonObject): MutableMap<String, Any?> = plain(o) as MutableMap<String, Any?>

/** Reads a seed or static file: stubs/backend/data/ under the working dir (the project root), else the classpath. */
fun readData(name: String): ByteArray? {
    val dirs = listOfNotNull(System.getProperty("stub.data.dir"), "stubs/backend/data", "../stubs/backend/data")
    dirs.map { File(it, name) }.firstOrNull { it.isFile }?.let { return it.readBytes() }
    return StubBackend::class.java.getResourceAsStream("/stubs/backend/data/$name")?.use { it.readBytes() }
}

private class Route(val method: String, pattern: String, val auth: Boolean, val handler: StubState.(Req) -> Any?) {
    val names = mutableListOf<String>()
    val regex: Regex = run {
        val sb = StringBuilder("^")
        var last = 0
        for (m in Regex("\\{(\\w+)(\\+?)}").findAll(pattern)) {
            sb.append(Regex.escape(pattern.substring(last, m.range.first)))
            sb.append(if (m.groupValues[2] == "+") "(.+)" else "([^/]+?)")
            names += m.groupValues[1]
            last = m.range.last + 1
        }
        Regex(sb.append(Regex.escape(pattern.substring(last))).append("$").toString())
    }
}

/** Route table builder used by StubRoutes.kt. `open = true` means no token is needed. */
class Routes {
    private val list = mutableListOf<Route>()
    fun get(p: String, open: Boolean = false, h: StubState.(Req) -> Any?) { list += Route("GET", p, !open, h) }
    fun post(p: String, open: Boolean = false, h: StubState.(Req) -> Any?) { list += Route("POST", p, !open, h) }
    fun put(p: String, h: StubState.(Req) -> Any?) { list += Route("PUT", p, true, h) }
    fun patch(p: String, h: StubState.(Req) -> Any?) { list += Route("PATCH", p, true, h) }
    fun delete(p: String, h: StubState.(Req) -> Any?) { list += Route("DELETE", p, true, h) }

    internal fun dispatch(state: StubState, method: String, path: String, query: Map<String, String>, auth: String?, bodyText: String): Any? {
        for (r in list) {
            if (r.method != method) continue
            val m = r.regex.find(path) ?: continue
            val params = r.names.zip(m.groupValues.drop(1).map { URLDecoder.decode(it, "UTF-8") }).toMap()
            val body = if (bodyText.isBlank()) JsonObject() else runCatching { JsonParser.parseString(bodyText).asJsonObject }
                .getOrElse { fail(400, "Data permintaan tidak valid.") }
            val user = if (r.auth) state.userByToken(auth?.removePrefix("Bearer ")?.trim().orEmpty()) else null
            return r.handler(state, Req(path, query, body, params, user))
        }
        fail(404, "Alamat tidak ditemukan.", "$method $path")
    }
}

/**
 * Entry class. `StubBackend("http://localhost:18080").start()` listens on the host and port of the base URL
 * (port 0 picks a free one; see [url]); `stop()` frees the port at once. Every start() begins with fresh seeded state.
 */
class StubBackend(val baseUrl: String = "http://localhost:18080") {
    /** The live in-memory state. Public on purpose: tests may read it and change it (e.g. set an invoice paid). */
    @Volatile lateinit var state: StubState
        private set
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    private val routes = stubRoutes()

    /** The base URL actually served (differs from [baseUrl] only when port 0 was asked for). */
    var url: String = baseUrl.trimEnd('/')
        private set

    @Synchronized
    fun start(): StubBackend {
        stop()
        val uri = URI(baseUrl)
        val host = uri.host ?: "localhost"
        val address = if (host == "localhost") InetAddress.getLoopbackAddress() else InetAddress.getByName(host)
        val port = if (uri.port >= 0) uri.port else if (uri.scheme == "https") 443 else 80
        val prefix = uri.path.orEmpty().trimEnd('/')
        val srv = HttpServer.create(InetSocketAddress(address, port), 64)
        url = "${uri.scheme}://$host:${srv.address.port}$prefix"
        state = StubState(url).also { Seed.load(it) }
        srv.createContext(prefix.ifEmpty { "/" }) { ex -> handle(ex, prefix) }
        pool = Executors.newFixedThreadPool(8) { r -> Thread(r, "stub-backend").apply { isDaemon = true } }
        srv.executor = pool
        srv.start()
        server = srv
        println("[stub-backend] listening on $url")
        return this
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
        pool = null
    }

    /** The last OTP "sent" to a phone number (any spelling: 0812…, 62812…, +62 812…) or e-mail address. */
    fun lastOtp(to: String): String? = state.lastOtp(to)

    private fun handle(ex: HttpExchange, prefix: String) {
        val (status, bytes, mime) = try {
            val st = state
            val path = ex.requestURI.rawPath.removePrefix(prefix).ifEmpty { "/" }
            val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
            val bodyText = ex.requestBody.use { it.readBytes().toString(Charsets.UTF_8) }
            // The JDK's HttpURLConnection cannot send PATCH, so POST + X-HTTP-Method-Override: PATCH is taken as PATCH too.
            val method = ex.requestHeaders.getFirst("X-HTTP-Method-Override")?.takeIf { ex.requestMethod == "POST" } ?: ex.requestMethod
            val result = synchronized(st) {
                st.settle()
                routes.dispatch(st, method.uppercase(), path, query, ex.requestHeaders.getFirst("Authorization"), bodyText)
            }
            if (result is Raw) Triple(200, result.bytes, result.mime)
            else Triple(200, gson.toJson(result ?: mapOf("message" to "OK")).toByteArray(), "application/json; charset=utf-8")
        } catch (e: ApiError) {
            Triple(e.code, gson.toJson(mapOf("message" to e.message, "detail" to e.detail)).toByteArray(), "application/json; charset=utf-8")
        } catch (e: Exception) {
            e.printStackTrace()
            Triple(500, gson.toJson(mapOf("message" to "Terjadi kesalahan pada server.", "detail" to e.toString())).toByteArray(), "application/json; charset=utf-8")
        }
        try {
            ex.responseHeaders.add("Content-Type", mime)
            ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
        } finally {
            ex.close()
        }
    }
}

/** Runs the stand-in alone. Argument: base URL (default http://localhost:18080). */
fun main(args: Array<String>) {
    val stub = StubBackend(args.firstOrNull() ?: "http://localhost:18080").start()
    Runtime.getRuntime().addShutdownHook(Thread { stub.stop() })
    Thread.currentThread().join()
}
