// Stand-in for the Fenviro web app's server (which can't be had here), and for its Google sign-in
// service, which is not rebuilt: a plain in-memory HTTP server on a free loopback port. Tests and
// the README's start command start it in-process and point Api at it with -Dfenviro.api=<origin>.
package com.fenviro.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

class StubServer {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val origin: String get() = "http://127.0.0.1:${server.address.port}"

    /** Sign-in code to the PKCE challenge it was issued for. */
    private val challenges = ConcurrentHashMap<String, String>()
    /** Session token to the user it signed in. */
    private val sessions = ConcurrentHashMap<String, String>()
    /** Health Connect sessions by uid. */
    val healthSessions = ConcurrentHashMap<String, JSONObject>()
    /** Recordings by the id given back. */
    val records = ConcurrentHashMap<Long, JSONObject>()
    val pushTokens = CopyOnWriteArrayList<String>()
    /** The health-connect request bodies, in order. */
    val imports = CopyOnWriteArrayList<JSONObject>()
    private val ids = AtomicLong(1000)

    init {
        server.createContext("/") { ex ->
            try { route(ex) } catch (e: Exception) { send(ex, 500, JSONObject().put("error", e.toString())) }
        }
    }

    fun start(): StubServer = apply { server.start() }
    fun stop() = server.stop(0)

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path
        when ("${ex.requestMethod} $path") {
            "GET /dashboard" -> sendText(ex, 200, "text/html", "<!doctype html><title>Fenviro</title><h1>Dashboard</h1>")
            "GET /api/mobile/start" -> start(ex)
            "POST /api/mobile/exchange" -> exchange(ex)
            "POST /api/import/health-connect" -> authed(ex) { importHealth(it) }
            "POST /api/record" -> authed(ex) { record(it) }
            "POST /api/mobile/push" -> authed(ex) { pushTokens += it.getString("token"); JSONObject().put("ok", true) }
            else -> send(ex, 404, JSONObject().put("error", "Not found."))
        }
    }

    private fun query(s: String?): Map<String, String> = (s ?: "").split("&").filter { "=" in it }
        .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    /** Sign-in stand-in: remembers the challenge and hands back a code at once. */
    private fun start(ex: HttpExchange) {
        val challenge = query(ex.requestURI.rawQuery)["challenge"] ?: return send(ex, 400, JSONObject().put("error", "No challenge."))
        val code = UUID.randomUUID().toString()
        challenges[code] = challenge
        redirect(ex, "fenviro://auth?code=$code")
    }

    /** Signs in when the verifier's S256 matches the code's challenge. */
    private fun exchange(ex: HttpExchange) {
        val form = query(ex.requestBody.readBytes().toString(Charsets.UTF_8))
        val challenge = form["code"]?.let { challenges.remove(it) }
        val verifier = form["verifier"]
        val s256 = verifier?.let {
            Base64.getUrlEncoder().withoutPadding()
                .encodeToString(MessageDigest.getInstance("SHA-256").digest(it.toByteArray(Charsets.US_ASCII)))
        }
        if (challenge == null || s256 != challenge) return redirect(ex, "/dashboard?app_signin=failed")
        val token = UUID.randomUUID().toString()
        sessions[token] = "user-${sessions.size + 1}"
        ex.responseHeaders.add("Set-Cookie", "$SESSION_COOKIE=$token; Path=/; HttpOnly")
        redirect(ex, "/dashboard")
    }

    private fun authed(ex: HttpExchange, handle: (JSONObject) -> JSONObject?) {
        val cookie = ex.requestHeaders.getFirst("Cookie") ?: ""
        val token = cookie.split(";").map { it.trim() }.firstOrNull { it.startsWith("$SESSION_COOKIE=") }?.substringAfter("=")
        if (token == null || !sessions.containsKey(token)) return send(ex, 401, JSONObject().put("error", "Sign in again."))
        val body = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))
        handle(body)?.let { send(ex, 200, it) } ?: send(ex, 422, JSONObject().put("error", "Too short to save."))
    }

    /** Keeps new sessions by uid; one already held counts as skipped. */
    private fun importHealth(body: JSONObject): JSONObject {
        imports += body
        val list = body.optJSONArray("sessions") ?: JSONArray()
        var added = 0; var skipped = 0
        for (i in 0 until list.length()) {
            val s = list.getJSONObject(i)
            if (healthSessions.putIfAbsent(s.getString("uid"), s) == null) added++ else skipped++
        }
        return JSONObject().put("counts", JSONObject().put("sessions", added)
            .put("days", body.optJSONArray("days")?.length() ?: 0)
            .put("nights", body.optJSONArray("nights")?.length() ?: 0)
            .put("hrv", body.optJSONArray("hrv")?.length() ?: 0)
            .put("skipped", skipped))
    }

    /** Keeps a recording of at least 60 s and 100 m; a shorter one is refused (null, 422). */
    private fun record(body: JSONObject): JSONObject? {
        if (body.optDouble("dur_s", 0.0) < 60 || body.optDouble("dist_m", 0.0) < 100) return null
        val id = ids.incrementAndGet()
        records[id] = body
        return JSONObject().put("id", id)
    }

    private fun redirect(ex: HttpExchange, location: String) {
        ex.responseHeaders.add("Location", location)
        ex.sendResponseHeaders(302, -1)
        ex.close()
    }

    private fun send(ex: HttpExchange, status: Int, json: JSONObject) =
        sendText(ex, status, "application/json", json.toString())

    private fun sendText(ex: HttpExchange, status: Int, type: String, text: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        const val SESSION_COOKIE = "fenviro_session"
    }
}
