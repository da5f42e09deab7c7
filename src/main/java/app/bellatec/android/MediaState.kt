/*
 * Turns a JSON playback-state payload into an immutable snapshot. It returns null when the payload
 * is too long, malformed or lacks required fields, and it bounds the length of every string and
 * the range of every time.
 */
package app.bellatec.android

import org.json.JSONObject

data class MediaState(
    val id: String,
    val title: String,
    val artist: String,
    val album: String,
    val artwork: String,
    val playing: Boolean,
    val buffering: Boolean,
    val position: Long,
    val duration: Long,
    val canPrevious: Boolean,
    val canNext: Boolean,
    val canSeek: Boolean,
) {
    companion object {
        /**
         * runCatching turns JSON exceptions into null. These come from a missing or mistyped id,
         * title or playing. The explicit returns leave parse directly.
         */
        fun parse(payload: String): MediaState? = runCatching {
            if (payload.length > 16_384) return null
            val json = JSONObject(payload)
            // Reads seconds as a double, clamps them to one day and converts to milliseconds: 12.5
            // becomes 12500, 100000 becomes 86400000, and a missing value, NaN or infinity becomes
            // 0.
            fun millis(name: String): Long {
                val value = json.optDouble(name, 0.0)
                if (!value.isFinite()) return 0
                return (value.coerceIn(0.0, 86_400.0) * 1000).toLong()
            }
            val id = json.getString("id").take(256)
            // An id that is empty or only whitespace after truncation rejects the whole payload.
            if (id.isBlank()) return null
            MediaState(
                id,
                json.getString("title").take(512),
                json.optString("artist").take(512),
                json.optString("album").take(512),
                json.optString("artwork").take(2_048),
                json.getBoolean("playing"),
                json.optBoolean("buffering"),
                millis("position"),
                millis("duration"),
                json.optBoolean("canPrevious"),
                json.optBoolean("canNext"),
                json.optBoolean("canSeek"),
            )
        }.getOrNull()
    }
}
