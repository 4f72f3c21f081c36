package app.alarm

import android.content.Context
import android.media.MediaPlayer

import java.util.Timer

object PlaylistPlayer {
    // index of the playlist entry currently playing
    var playIndex = 0
    // timer that starts the next playlist entry
    var timer: Timer? = null

    val player = MediaPlayer()

    /**
     * This does nothing while timer is null. The delay is the current track's duration in
     * milliseconds.
     */
    fun playNext(context: Context, playlist: List<String>, id: Int) {

        // schedule the next entry 100 ms after the current one ends
       timer?.schedule(PlaylistTask(playlist, context, id), player.duration + 100L)
    }
}
