package app.bellatec.android

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.webkit.CookieManager
import android.widget.Toast
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URI
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.Executors

class AndroidLogin(
    private val activity: Activity,
    private val onSignedIn: () -> Unit,
) {
    /**
     * Holds one pending attempt only: each begin overwrites the verifier, state and expiry, so
     * only the latest browser return can match.
     */
    private val pending = activity.getSharedPreferences("pending-android-login", Context.MODE_PRIVATE)
    /**
     * With a single thread, exchanges run one at a time, and close can interrupt the one in
     * progress.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private var closed = false

    fun begin() {
        // randomProof gives 32 random bytes as unpadded URL-safe Base64, which is 43 characters,
        // the same length required of the returned code.
        val verifier = randomProof()
        val state = randomProof()
        // commit() writes synchronously before the browser opens, so the verifier and state are
        // stored even if the process is killed while the user is away. They expire in ten minutes.
        pending.edit()
            .putString("verifier", verifier)
            .putString("state", state)
            .putLong("expires", System.currentTimeMillis() + 10 * 60 * 1000L)
            .commit()

        // PKCE: S256 challenge derived from the stored verifier
        val challenge = encode(
            MessageDigest.getInstance("SHA-256")
                .digest(verifier.toByteArray(Charsets.US_ASCII)),
        )
        // Only the challenge and state leave the device here, and the verifier is sent later, in
        // the exchange body.
        val loginUrl = Uri.parse("https://bellatec.example/android-login")
            .buildUpon()
            .appendQueryParameter("challenge", challenge)
            .appendQueryParameter("state", state)
            .build()

        try {
            // CATEGORY_BROWSABLE limits the match to activities that accept browser links, and if
            // none resolves the catch below shows a toast instead of crashing.
            activity.startActivity(
                Intent(Intent.ACTION_VIEW, loginUrl)
                    .addCategory(Intent.CATEGORY_BROWSABLE),
            )
        } catch (_: ActivityNotFoundException) {
            showError("Install a browser to sign in with Google.")
        }
    }

    fun handleReturn(uri: Uri?): Boolean {
        // False tells the caller the URI is not a login return, while true means it was consumed,
        // even when the attempt failed.
        if (uri?.scheme != "bellatec" || uri.host != "auth") return false
        val expectedState = pending.getString("state", null)
        val verifier = pending.getString("verifier", null)
        val returnedState = uri.getQueryParameter("state")
        val code = uri.getQueryParameter("code")
        // The code must be exactly 43 characters of letters, digits, '_' or '-', so a 42-character
        // code or one containing '+' is rejected, and missing stored values are reported as
        // expired too.
        if (expectedState == null || verifier == null || returnedState == null || code?.matches(Regex("^[A-Za-z0-9_-]{43}$")) != true) {
            showError("This login attempt expired. Sign in again from the app.")
            return true
        }
        // MessageDigest.isEqual compares without stopping at the first differing byte, and a
        // missing expiry reads as 0, which always counts as expired.
        if (
            !MessageDigest.isEqual(
                expectedState.toByteArray(Charsets.UTF_8),
                returnedState.toByteArray(Charsets.UTF_8),
            ) ||
            pending.getLong("expires", 0) < System.currentTimeMillis()
        ) {
            showError("This login attempt expired. Sign in again from the app.")
            return true
        }
        // Clearing before the exchange makes the verifier single-use, so a repeated redirect finds
        // no stored state and fails at the null check.
        pending.edit().clear().commit()

        executor.execute {
            try {
                val connection = URI("$AUTH_ORIGIN/api/auth/android/exchange").toURL().openConnection() as HttpURLConnection
                val sessionCookies = try {
                    connection.apply {
                        requestMethod = "POST"
                        // Redirects are not followed, so any 3xx answer fails the status check
                        // below.
                        instanceFollowRedirects = false
                        connectTimeout = 15_000
                        readTimeout = 15_000
                        doOutput = true
                        setRequestProperty("Content-Type", "application/json")
                        setRequestProperty("Origin", "https://bellatec.example")
                    }
                    val body = JSONObject()
                        .put("code", code)
                        .put("verifier", verifier)
                        .toString()
                        .toByteArray(Charsets.UTF_8)
                    // Sends a Content-Length equal to the encoded body size instead of chunking.
                    connection.setFixedLengthStreamingMode(body.size)
                    connection.outputStream.use { stream ->
                        stream.write(body)
                    }
                    if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                        throw IllegalStateException("Login could not be completed. Start again from the app.")
                    }
                    val setCookies = connection.headerFields
                        .filterKeys { it.equals("Set-Cookie", ignoreCase = true) }
                        .values
                        .flatten()
                    // At least one cookie must carry session_token= and HttpOnly, yet every
                    // Set-Cookie value is stored afterwards.
                    if (setCookies.none { it.contains("session_token=") && it.contains("HttpOnly", ignoreCase = true) }) {
                        throw IllegalStateException("The server did not create an app session. Please try again.")
                    }
                    setCookies
                } finally {
                    // Runs on success and when an exception is thrown.
                    connection.disconnect()
                }

                activity.runOnUiThread {
                    if (closed) return@runOnUiThread
                    val cookies = CookieManager.getInstance()
                    // Counts the outstanding asynchronous setCookie callbacks, and the last one
                    // flushes and decides. With three cookies where the second is refused, saved
                    // turns false and the error appears when remaining reaches 0. The list is
                    // never empty, because of the check above.
                    var remaining = sessionCookies.size
                    var saved = true
                    sessionCookies.forEach { cookie ->
                        cookies.setCookie(AUTH_ORIGIN, cookie) { accepted ->
                            saved = saved && accepted
                            remaining -= 1
                            if (remaining == 0 && !closed) {
                                cookies.flush()
                                if (saved) onSignedIn() else showError("Could not save your login. Please try again.")
                            }
                        }
                    }
                }
            } catch (_: Exception) {
                // Every failure, including the specific IllegalStateException messages, ends in
                // this one generic toast.
                activity.runOnUiThread {
                    if (!closed) {
                        showError("Could not finish Google login. Check your connection and sign in again.")
                    }
                }
            }
        }
        return true
    }

    fun close() {
        closed = true
        // shutdownNow interrupts the worker, but a callback already posted to the UI thread still
        // runs and returns early on closed.
        executor.shutdownNow()
    }

    private fun showError(message: String) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
    }

    companion object {
        private const val AUTH_ORIGIN = "https://auth.bellatec.example"

        private fun randomProof(): String {
            val bytes = ByteArray(32)
            SecureRandom().nextBytes(bytes)
            return encode(bytes)
        }

        private fun encode(bytes: ByteArray) =
            Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }
}
