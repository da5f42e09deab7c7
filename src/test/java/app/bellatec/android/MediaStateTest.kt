/*
 * Tests the path from the page to the media session. MediaState.parse turns a JSON payload into a
 * state or null, and the activity copies an accepted state into its MediaSession. Through @Config,
 * RecordingMediaSession replaces Robolectric's shadow and keeps each setter's value in fields. Its
 * setMetadata also publishes the shadow in latest so the test can reach the session the activity
 * created. The parse tests show that times are seconds turned into clamped milliseconds, and that
 * long fields are cut while a very long payload is refused.
 */
package app.bellatec.android

import android.media.MediaMetadata
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaSession

/** Keeps what the app hands to its media session, which Robolectric's MediaSession does not. */
@Implements(MediaSession::class)
class RecordingMediaSession : ShadowMediaSession() {
    var shown: MediaMetadata? = null
    var playback: PlaybackState? = null
    var activated = false

    @Implementation
    fun setMetadata(value: MediaMetadata?) {
        shown = value
        // latest is set on the first metadata call, so the test reads it only after a report.
        latest = this
    }

    @Implementation
    fun setPlaybackState(value: PlaybackState?) {
        playback = value
    }

    @Implementation
    fun setActive(value: Boolean) {
        activated = value
    }

    companion object {
        var latest: RecordingMediaSession? = null
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingMediaSession::class])
class MediaStateTest {
    @Test
    fun handsThePageStateToTheMediaSession() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fun report(payload: String) {
            pageOf(activity).mediaState(payload)
            // mediaState posts to the UI thread, so idling runs showMedia before the asserts.
            shadowOf(Looper.getMainLooper()).idle()
        }
        report("""{"id":"1","title":"Song","artist":"Band","playing":true,"position":3,"duration":200.5,"canNext":true}""")
        val session = RecordingMediaSession.latest!!
        assertEquals("Song", session.shown!!.getString(MediaMetadata.METADATA_KEY_TITLE))
        assertEquals("Band", session.shown!!.getString(MediaMetadata.METADATA_KEY_ARTIST))
        // Times arrive in seconds: a duration of 200.5 becomes 200_500 ms, and position 3 becomes
        // 3_000.
        assertEquals(200_500, session.shown!!.getLong(MediaMetadata.METADATA_KEY_DURATION))
        assertEquals(PlaybackState.STATE_PLAYING, session.playback!!.state)
        assertEquals(3_000, session.playback!!.position)
        // canPrevious and canSeek are absent, so only skip-to-next joins play/pause.
        assertEquals(PlaybackState.ACTION_PLAY_PAUSE or PlaybackState.ACTION_SKIP_TO_NEXT, session.playback!!.actions)
        assertTrue(session.activated)

        // Unparseable JSON gives null, so the session keeps Song.
        report("{")
        assertEquals("Song", session.shown!!.getString(MediaMetadata.METADATA_KEY_TITLE))
        report("""{"id":"2","title":"Next","playing":false,"buffering":true,"canPrevious":true,"canSeek":true}""")
        assertEquals("Next", session.shown!!.getString(MediaMetadata.METADATA_KEY_TITLE))
        // Buffering outranks playing false.
        assertEquals(PlaybackState.STATE_BUFFERING, session.playback!!.state)
        assertEquals(
            PlaybackState.ACTION_PLAY_PAUSE or PlaybackState.ACTION_SKIP_TO_PREVIOUS or PlaybackState.ACTION_SEEK_TO,
            session.playback!!.actions,
        )
    }

    @Test
    fun refusesPayloadsItCannotUse() {
        // Each payload is refused: an oversized title, cut-off JSON, no title, no playing flag,
        // and a blank id. The failure message shows only the first 40 characters.
        listOf(
            """{"id":"1","title":"${"x".repeat(16_384)}","playing":true}""",
            """{"id":"1","title":""",
            """{"id":"1","playing":true}""",
            """{"id":"1","title":"Song"}""",
            """{"id":" ","title":"Song","playing":true}""",
        ).forEach { assertNull(it.take(40), MediaState.parse(it)) }
    }

    @Test
    fun clampsTimesAndCutsLongFields() {
        fun millis(value: String) = MediaState.parse("""{"id":"1","title":"Song","playing":true,"position":$value}""")!!.position
        assertEquals(12_500, millis("12.5"))
        // 100000 s is 100_000_000 ms, which is clamped to 86_400_000; -3 and the string NaN both
        // become 0.
        assertEquals(86_400_000, millis("100000"))
        assertEquals(0, millis("-3"))
        assertEquals(0, millis("\"NaN\""))
        val long = MediaState.parse("""{"id":"${"i".repeat(300)}","title":"${"t".repeat(600)}","playing":true,"artwork":"${"a".repeat(3000)}"}""")!!
        // Fields longer than their caps are cut: 300, 600 and 3000 characters become 256, 512 and
        // 2048.
        assertEquals(listOf(256, 512, 2_048), listOf(long.id.length, long.title.length, long.artwork.length))
    }
}
