/*
 * Runs the browser sign-in end to end under Robolectric against the AuthServer from stubs. A test
 * starts sign-in through the page interface and reads the URL the app opens in the browser. It
 * requests that URL without following redirects to get the return link, then delivers the link as
 * a new intent. One looper idle does not finish the exchange, so settle keeps polling until the
 * expected reload or toast appears.
 */
package app.bellatec.android

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.CookieManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.AuthServer
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class AndroidLoginTest {
    private lateinit var server: AuthServer
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val activity get() = controller.get()
    /**
     * This is a getter, so each read gives the WebView's current reload count.
     */
    private val reloads get() = shadowOf(webViewOf(activity)).reloadInvocations

    @Before
    fun start() {
        server = AuthServer()
        controller.setup()
    }

    @After
    fun stop() {
        controller.pause().stop().destroy()
        server.close()
    }

    /** The page starts sign-in; returns the URL that the browser is sent to. */
    private fun begin(): Uri {
        pageOf(activity).signIn()
        shadowOf(Looper.getMainLooper()).idle()
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        return browser.data!!
    }

    /** Plays the browser at the stand-in; returns the bellatec://auth URL that it is sent back to. */
    private fun browse(login: Uri): Uri {
        val connection = URL(login.toString()).openConnection() as HttpURLConnection
        // The 302 is read rather than followed, because its Location uses the app's own scheme.
        connection.instanceFollowRedirects = false
        assertEquals(302, connection.responseCode)
        return Uri.parse(connection.getHeaderField("Location"))
    }

    private fun deliver(uri: Uri) {
        controller.newIntent(Intent(Intent.ACTION_VIEW, uri))
    }

    /** Runs the UI work that the exchange posts until [done]. */
    private fun settle(done: () -> Boolean) {
        // The wait is capped at ten seconds, so a stuck exchange fails the asserts after it
        // instead of hanging the test.
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun sessionCookie() = CookieManager.getInstance().getCookie("https://auth.bellatec.example")

    @Test
    fun signsInThroughTheBrowser() {
        // Both rounds share one activity, so after round n the reload count should be n.
        val cookies = (1..2).map { round ->
            val login = begin()
            assertNotNull(login.getQueryParameter("challenge"))
            val back = browse(login)
            assertEquals(login.getQueryParameter("state"), back.getQueryParameter("state"))
            deliver(back)
            settle { reloads == round }
            assertEquals(round, reloads)
            sessionCookie()!!.also { assertTrue(it.startsWith("session_token=")) }
        }
        // Each exchange sets a new random token, so two sign-ins give different cookies.
        assertNotEquals(cookies[0], cookies[1])
    }

    @Test
    fun refusesReturnsThatDoNotMatchTheAttempt() {
        val expired = "This login attempt expired. Sign in again from the app."
        val back = browse(begin())
        // A foreign state is refused as soon as it is delivered; no settle is needed before the
        // toast.
        deliver(back.buildUpon().clearQuery().appendQueryParameter("state", "other").appendQueryParameter("code", back.getQueryParameter("code")).build())
        assertEquals(expired, ShadowToast.getTextOfLatestToast())
        // The right state with the code "short" is refused in the same way.
        deliver(Uri.parse("bellatec://auth?state=${back.getQueryParameter("state")}&code=short"))
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals(expired, ShadowToast.getTextOfLatestToast())

        // The attempt still stands: its own return signs in once, and a second delivery is refused.
        deliver(back)
        settle { reloads == 1 }
        // The first delivery used up the attempt, so repeating it adds a toast and no reload.
        deliver(back)
        assertEquals(3, ShadowToast.shownToastCount())
        assertEquals(expired, ShadowToast.getTextOfLatestToast())
        assertEquals(1, reloads)
    }

    @Test
    fun reportsARefusedExchange() {
        // The first attempt's code comes back with the second attempt's state and verifier.
        val first = browse(begin())
        val second = browse(begin())
        // The state matches the second attempt, so the app goes on to the exchange. The server
        // then tests the second verifier against the first code's challenge and answers 400, and
        // no reload follows.
        deliver(second.buildUpon().clearQuery().appendQueryParameter("state", second.getQueryParameter("state")).appendQueryParameter("code", first.getQueryParameter("code")).build())
        settle { ShadowToast.shownToastCount() > 0 }
        assertEquals("Could not finish Google login. Check your connection and sign in again.", ShadowToast.getTextOfLatestToast())
        assertEquals(0, reloads)
    }

    @Test
    fun asksForABrowser() {
        // Makes startActivity throw when no activity handles the intent, as on a device without a
        // browser.
        shadowOf(activity.application).checkActivities(true)
        pageOf(activity).signIn()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Install a browser to sign in with Google.", ShadowToast.getTextOfLatestToast())
    }
}
