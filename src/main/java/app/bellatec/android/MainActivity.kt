/*
 * Shows the site in a JavaScript-enabled WebView and connects the page to native sign-in, update
 * downloads and a media session. onCreate builds the WebView first and then the helpers that use
 * it. It registers PageInterface for the page, sends link clicks through ApkDownloads, loads the
 * site, and passes the launching intent's data to the sign-in return handler. Later intents reach
 * the same handler through onNewIntent. Page calls move to the UI thread before they touch the
 * helpers, and onDestroy closes the helpers and releases the session.
 */
package app.bellatec.android

import android.app.Activity
import android.content.Intent
import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class MainActivity : Activity() {
    private lateinit var webView: WebView
    private lateinit var login: AndroidLogin
    private lateinit var apkDownloads: ApkDownloads
    private lateinit var mediaSession: MediaSession

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        // The callback reloads the page, and the sign-in tests count one reload for each finished
        // sign-in.
        login = AndroidLogin(this) { webView.reload() }
        apkDownloads = ApkDownloads(this)
        mediaSession = MediaSession(this, "BellaTec")
        webView.settings.javaScriptEnabled = true
        // This name must match what the page calls and what the tests look up.
        webView.addJavascriptInterface(PageInterface(), "BellaTec")
        // A link that ApkDownloads takes is downloaded; any other loads in the WebView.
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) = apkDownloads.start(request.url)
        }
        setContentView(webView)
        webView.loadUrl(BuildConfig.WEBSITE_URL)
        // intent.data is null on a plain launch; a launch from a return link carries the link
        // here.
        login.handleReturn(intent.data)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        login.handleReturn(intent.data)
    }

    override fun onResume() {
        super.onResume()
        apkDownloads.onResume()
    }

    override fun onPause() {
        apkDownloads.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        login.close()
        apkDownloads.close()
        mediaSession.release()
        super.onDestroy()
    }

    /** What the page calls as window.BellaTec; on a device these methods run on another thread. */
    inner class PageInterface {
        @JavascriptInterface
        fun signIn() = runOnUiThread { login.begin() }

        /**
         * When parse rejects a payload it gives null, and the session keeps its previous metadata
         * and state.
         */
        @JavascriptInterface
        fun mediaState(payload: String) = runOnUiThread { MediaState.parse(payload)?.let(::showMedia) }
    }

    private fun showMedia(state: MediaState) {
        mediaSession.setMetadata(
            MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, state.id)
                .putString(MediaMetadata.METADATA_KEY_TITLE, state.title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, state.artist)
                .putString(MediaMetadata.METADATA_KEY_ALBUM, state.album)
                .putString(MediaMetadata.METADATA_KEY_ART_URI, state.artwork)
                .putLong(MediaMetadata.METADATA_KEY_DURATION, state.duration)
                .build(),
        )
        // Play/pause is always offered; canNext alone, for example, gives ACTION_PLAY_PAUSE or
        // ACTION_SKIP_TO_NEXT.
        var actions = PlaybackState.ACTION_PLAY_PAUSE
        if (state.canPrevious) actions = actions or PlaybackState.ACTION_SKIP_TO_PREVIOUS
        if (state.canNext) actions = actions or PlaybackState.ACTION_SKIP_TO_NEXT
        if (state.canSeek) actions = actions or PlaybackState.ACTION_SEEK_TO
        // Buffering outranks playing, so a state with both flags set still reports
        // STATE_BUFFERING.
        val playback = when {
            state.buffering -> PlaybackState.STATE_BUFFERING
            state.playing -> PlaybackState.STATE_PLAYING
            else -> PlaybackState.STATE_PAUSED
        }
        mediaSession.setPlaybackState(PlaybackState.Builder().setActions(actions).setState(playback, state.position, 1f).build())
        mediaSession.isActive = true
    }
}
