/*
 * Holds the lookup helpers that the other tests share and checks that the activity starts the site
 * with JavaScript on. webViewOf works because the WebView is set directly as the content view,
 * which makes it the content frame's only child. pageOf finds the interface by the name the page
 * uses.
 */
package app.bellatec.android

import android.app.Activity
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The WebView that MainActivity shows. */
fun webViewOf(activity: Activity) = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

/** The interface that the page calls. */
fun pageOf(activity: Activity) = shadowOf(webViewOf(activity)).getJavascriptInterface("BellaTec") as MainActivity.PageInterface

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsTheSite() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            val webView = webViewOf(controller.get())
            assertEquals(BuildConfig.WEBSITE_URL, shadowOf(webView).lastLoadedUrl)
            assertEquals(true, webView.settings.javaScriptEnabled)
        }
    }
}
