/*
 * Timer task that plays the next entry of a tone playlist. Each run advances
 * PlaylistPlayer.playIndex, maps the tone name to a raw resource through ToneResolver and builds
 * an android.resource URI for it. The two mix tones play on ExtraTonePlayer.player with alarm
 * audio attributes and then raise the alarm alert. Every other tone plays on PlaylistPlayer.player
 * and, while entries remain, schedules the next run through PlaylistPlayer.playNext.
 */
package app.alarm

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.net.Uri
import android.os.Build

import java.util.TimerTask

class PlaylistTask(
    private val list: List<String>,
    private val context: Context,
    private val alarmId: Int
) : TimerTask(){
        override fun run() {
                // Pre-increment: with playIndex 0, this run plays list[1].
                val tone = list[++PlaylistPlayer.playIndex]
                // The resource id as text, used below as the name given to getIdentifier; an
                // unknown tone yields "0".
                val trackNumber = ToneResolver.getRawResourceId(tone).toString()
                // A mix ends the chain, because this branch schedules no further entry.
                if (tone == "agresive_mix1" || tone == "agresive_mix2") {
                    try {
                        // Set before setDataSource and prepare so the alarm usage applies to this
                        // playback.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            val usageAlarmBuilder = AudioAttributes.Builder()
                                .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                                .setLegacyStreamType(AudioManager.STREAM_ALARM)
                                .setUsage(AudioAttributes.USAGE_ALARM)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            ExtraTonePlayer.player.setAudioAttributes(usageAlarmBuilder.build())
                        }
                        val resID = context.resources.getIdentifier(
                            ToneResolver.getRawResourceId(tone).toString(),
                            "raw", context.packageName
                        )
                        ExtraTonePlayer.player.setDataSource(
                            context,
                            Uri.Builder().scheme("android.resource").authority(
                                context.resources.getResourcePackageName(resID)
                            ).appendPath(
                                context.resources
                                    .getResourceTypeName(resID)
                            ).appendPath(
                                context.resources
                                    .getResourceEntryName(resID)
                            )
                                .build()
                        )
                        // prepare is synchronous and blocks the Timer thread until the file is
                        // ready.
                        ExtraTonePlayer.player.prepare()
                        ExtraTonePlayer.player.start()
                        // Reached only if playback started; any exception above skips the alert
                        // and is only printed.
                        ExtraTonePlayer.showAlarmAlert(context, alarmId)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else {
                    // reset returns the reused player to idle, which setDataSource requires after
                    // a previous entry.
                    PlaylistPlayer.player.reset()
                    val resID = context.resources.getIdentifier(trackNumber, "raw", context.packageName)
                    PlaylistPlayer.player.setDataSource(
                        context,
                        Uri.Builder().scheme("android.resource").authority(
                            context.resources.getResourcePackageName(resID)
                        ).appendPath(context.resources.getResourceTypeName(resID)).appendPath(
                            context.resources.getResourceEntryName(resID)
                        )
                            .build()
                    )

                    PlaylistPlayer.player.prepare()
                    PlaylistPlayer.player.start()

                    // With 3 entries, playIndex 1 gives 3 > 2 and schedules list[2]; at playIndex
                    // 2, 3 > 3 fails and the chain stops.
                    if (list.size > PlaylistPlayer.playIndex + 1) {
                        PlaylistPlayer.playNext(context, list, alarmId)
                    }

                }

        }

}
