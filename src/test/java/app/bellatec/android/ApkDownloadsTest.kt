/*
 * Checks how the activity's link handling downloads and installs an update APK through the system
 * DownloadManager under Robolectric. open passes a URL to the WebView client's
 * shouldOverrideUrlLoading as a main-frame GET request. finish marks a request done in the shadow
 * manager and broadcasts the completion, and click presses a button on the newest dialog. Both
 * idle the main looper so that posted work runs before the asserts. The init enqueue fixes the
 * app's downloads at ids 1 and 2. Only the one exact update URL is taken; a change of scheme,
 * host, port, user info, fragment or path gets it refused.
 */
package app.bellatec.android

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.webkit.WebResourceRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ApkDownloadsTest {
    /**
     * JUnit makes a new instance for each test, so every test gets a new activity.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    private val manager = activity.getSystemService(DownloadManager::class.java)!!
    private val update = "https://appsite.example/bellatec.apk"

    init {
        // Robolectric numbers downloads from 0, a device from 1: the app's download gets id 1.
        manager.enqueue(DownloadManager.Request(Uri.parse("https://other.example/file")))
    }

    /** The page opens [url]; true when the app takes the link. */
    private fun open(url: String): Boolean {
        val webView = webViewOf(activity)
        // The Boolean returned is the activity's own answer for the link.
        return shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
    }

    /** The download manager finishes download [id] with [status] and says so. */
    private fun finish(status: Int, id: Long = 1) {
        shadowOf(shadowOf(manager).getRequest(id)).setStatus(status)
        // The app's completion handling runs when the looper is idled below.
        activity.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun click(button: Int) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun downloadsAndInstallsTheUpdate() {
        // With install permission granted, a finished download goes straight to the installer
        // instead of the permission dialog.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        assertTrue(open(update))
        assertEquals("application/vnd.android.package-archive", shadowOf(shadowOf(manager).getRequest(1)).mimeType)
        assertEquals(activity.getString(R.string.apk_download_started), ShadowToast.getTextOfLatestToast())
        finish(DownloadManager.STATUS_SUCCESSFUL)
        val installer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        // Lets the installer read the downloaded file through the intent's URI.
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun refusesOtherLinks() {
        listOf(
            "http://appsite.example/bellatec.apk", "https://other.example/bellatec.apk", "https://appsite.example:8443/bellatec.apk",
            "https://user@appsite.example/bellatec.apk", "https://appsite.example/bellatec.apk#x", "https://appsite.example/other.apk",
        ).forEach { assertFalse(it, open(it)) }
        // The one request is the init enqueue; none of these links enqueued anything.
        assertEquals(1, shadowOf(manager).requestCount)
    }

    @Test
    fun reportsARunningAndAFailedDownload() {
        open(update)
        shadowOf(shadowOf(manager).getRequest(1)).setStatus(DownloadManager.STATUS_RUNNING)
        assertTrue(open(update))
        // The count is the init request plus the first app download, so the second tap did not
        // enqueue again and only reported the running download.
        assertEquals(2, shadowOf(manager).requestCount)
        assertEquals(activity.getString(R.string.apk_download_running), ShadowToast.getTextOfLatestToast())
        finish(DownloadManager.STATUS_FAILED)
        assertEquals(activity.getString(R.string.apk_download_failed), ShadowToast.getTextOfLatestToast())
        // The pending install has ended: another completion shows nothing.
        finish(DownloadManager.STATUS_SUCCESSFUL)
        // The three toasts are started, running and failed; the late success adds none and starts
        // nothing.
        assertEquals(3, ShadowToast.shownToastCount())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun asksForInstallPermission() {
        open(update)
        // Install permission is not granted here, so a successful download asks for it in a
        // dialog.
        finish(DownloadManager.STATUS_SUCCESSFUL)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(activity.getString(R.string.apk_install_permission_title), shadowOf(dialog).title)
        click(AlertDialog.BUTTON_NEGATIVE)
        finish(DownloadManager.STATUS_SUCCESSFUL)
        // After the negative button, another completion of download 1 opens no new dialog.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog())

        // The file can't be read back here, so the next tap downloads again.
        open(update)
        // The second app download gets id 2.
        finish(DownloadManager.STATUS_SUCCESSFUL, 2)
        click(AlertDialog.BUTTON_POSITIVE)
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:${activity.packageName}", settings.dataString)
        val asked = ShadowAlertDialog.getLatestAlertDialog()
        // Returns from the settings screen with permission still not granted, so another
        // completion shows no new dialog and starts no installer.
        controller.pause().resume()
        finish(DownloadManager.STATUS_SUCCESSFUL, 2)
        assertSame(asked, ShadowAlertDialog.getLatestAlertDialog())
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}
