/*
 * Raises the visible alarm alert and owns the MediaPlayer that PlaylistTask uses for the two mix
 * tones. showAlarmAlert picks its route by API level: a full-screen notification built by
 * showAlarmNotification, or a direct start of MainActivity. Both routes carry the alarm id as the
 * "idToChange" extra. stopPlayback ends the current tone and swaps in a fresh player for the next
 * one.
 */
package app.alarm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat

import com.pelmelio.brainwavealarmclock.MainActivity
import com.pelmelio.brainwavealarmclock.R

object ExtraTonePlayer {



    fun  showAlarmAlert(context: Context, alarmID : Int) {

        try {
            // API 29 and above take the notification route; because the tag and the id 111111
            // never change, each new alert replaces the one already shown.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                showAlarmNotification(context, 111111, alarmID)
            } else {
                val intent = Intent(context, MainActivity::class.java)
                intent.putExtra("idToChange", alarmID)
                // Android requires this flag when an activity is started from a context that is
                // not an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            }
        } catch (e: Exception) {
            Log.d("ExtraTonePlayer", "" + e.message)
        }
    }


    fun showAlarmNotification(
        context: Context,
        notificationId: Int,
        id: Int
    ) {
        val manager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val intent = Intent(context, MainActivity::class.java)
        intent.putExtra("idToChange", id)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and overwrites its
        // extra, so the notification opens the latest alarm id; FLAG_IMMUTABLE is mandatory from
        // API 31.
        val pendingIntent =
            PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)


        val builder = NotificationCompat.Builder(context, "channel_1111")
        builder.setSmallIcon(android.R.drawable.ic_lock_silent_mode_off)
        builder.setContentTitle(context.getText(R.string.alarm))
        builder.setContentText(context.getText(R.string.shutdown_alarm))
        builder.setPriority(NotificationCompat.PRIORITY_HIGH)
        builder.setCategory(NotificationCompat.CATEGORY_ALARM)
        builder.setFullScreenIntent(pendingIntent, true)
        builder.setAutoCancel(true)


        // Channels exist from API 26; the id must match the builder's "channel_1111", and creating
        // an existing channel again is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId = "channel_1111"
            val channel = NotificationChannel(
                channelId,
                "Activity Opening Notification",
                NotificationManager.IMPORTANCE_HIGH
            )
            channel.enableLights(true)
            channel.enableVibration(true)
            channel.description = "Activity opening notification"
            manager.createNotificationChannel(channel)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            manager.notify("NOTIFICATION_MESSAGE", notificationId, builder.build())
        }

    }

    /**
     * Shared player: PlaylistTask sets attributes and data on it directly.
     */
    var player = MediaPlayer()

    /**
     * A new player replaces the released one, so the next alarm's tone can play on it.
     */
    fun stopPlayback() {
        player.stop()
        player.release()
        player = MediaPlayer()
    }

}
