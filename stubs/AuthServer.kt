// Stand-in for the BellaTec sign-in server, which can't be had here. It serves the two URLs that
// AndroidLogin names over HTTPS on 127.0.0.1:443: the browser's login page, which hands back a
// one-time code for the PKCE challenge, and the app's exchange of that code for a session cookie.
// The test JVM maps both host names here (stubs/hosts) and trusts stubs/auth.p12.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class AuthServer : AutoCloseable {
    /** Challenge of each code that has not been exchanged yet. */
    private val challenges = ConcurrentHashMap<String, String>()
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)

    init {
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        File("stubs/auth.p12").inputStream().use { keys.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys, password) }.keyManagers
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) })
        server.createContext("/android-login") { exchange -> try { login(exchange) } finally { exchange.close() } }
        server.createContext("/api/auth/android/exchange") { exchange -> try { redeem(exchange) } finally { exchange.close() } }
        server.start()
    }

    private fun login(exchange: HttpExchange) {
        val query = (exchange.requestURI.rawQuery ?: "").split('&').associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
        }
        val challenge = query["challenge"]
        val state = query["state"]
        if (exchange.requestMethod != "GET" || challenge.isNullOrEmpty() || state == null) return exchange.sendResponseHeaders(400, -1)
        val code = random()
        challenges[code] = challenge
        exchange.responseHeaders.add("Location", "bellatec://auth?state=${URLEncoder.encode(state, Charsets.UTF_8)}&code=$code")
        exchange.sendResponseHeaders(302, -1)
    }

    private fun redeem(exchange: HttpExchange) {
        val body = runCatching { JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8)) }.getOrNull()
        // remove() makes each code good once, whether or not its verifier matches.
        val challenge = body?.optString("code")?.let { challenges.remove(it) }
        val verifier = body?.optString("verifier").orEmpty()
        val proof = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)))
        if (exchange.requestMethod != "POST" || challenge == null || proof != challenge) return exchange.sendResponseHeaders(400, -1)
        exchange.responseHeaders.add("Set-Cookie", "session_token=${random()}; Path=/; Secure; HttpOnly")
        exchange.sendResponseHeaders(200, -1)
    }

    override fun close() = server.stop(0)

    companion object {
        /** 32 random bytes as 43 URL-safe Base64 characters. */
        fun random(): String {
            val bytes = ByteArray(32)
            SecureRandom().nextBytes(bytes)
            return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        }
    }
}
