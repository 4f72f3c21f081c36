/*
 * Handles two kinds of broadcast. On boot completion it either posts a high-priority notification
 * asking the user to open the app (above API 28) or launches MainActivity directly. For any other
 * intent it builds an ordered list of tone names from the intent's extras, resolves the first name
 * to a raw resource URI and starts it on the shared PlaylistPlayer.player. It then gives
 * PlaylistPlayer a fresh Timer and resets playIndex to 0 before calling playNext with the whole
 * list and the id. Exceptions on either path are logged or printed, not rethrown.
 */
package com.pelmelio.brainwavealarmclock

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat

import app.alarm.PlaylistPlayer
import app.alarm.ToneResolver

import java.util.Timer

class AlarmReceiver : BroadcastReceiver() {
    val NOTIFICATION_TAG = "NOTIFICATION_MESSAGE"
    val CHANNEL_ID = "channel_22222"
    val NOTIFICATION_ID = 222222
    val logTag = "AlarmReceiver"

    /**
     * Tapping the notification opens MainActivity and auto-cancels it; the notification is posted
     * under NOTIFICATION_TAG plus the given id, so repeated calls with the same id replace it.
     */
    fun showRestartNotification(context: Context, id: Int) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val mainIntent = Intent(context, MainActivity::class.java)
        val pendingMainIntent = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
        builder.setSmallIcon(android.R.drawable.ic_lock_silent_mode_off)
        builder.setContentTitle(context.getText(R.string.restart_detected))
        builder.setContentText(context.getText(R.string.please_open_application))
        builder.setPriority(NotificationCompat.PRIORITY_HIGH)
        builder.setCategory(NotificationCompat.CATEGORY_ALARM)
        builder.setContentIntent(pendingMainIntent)
        builder.mNotification.flags = builder.mNotification.flags or Notification.FLAG_HIGH_PRIORITY
        builder.setAutoCancel(true)
        // On Android O and later the channel must exist before notify, so it is created here on
        // every call, ahead of the notify below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, "Activity Opening Notification", NotificationManager.IMPORTANCE_HIGH)
            channel.enableLights(true)
            channel.enableVibration(true)
            channel.description = "Activity opening notification"
            notificationManager.createNotificationChannel(channel)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            notificationManager.notify(NOTIFICATION_TAG, id, builder.build())
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        if (action == Intent.ACTION_BOOT_COMPLETED) {
            try {
                // From API 29 onward, starting an activity from the background is restricted, so a
                // notification is shown instead of calling startActivity.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    showRestartNotification(context, NOTIFICATION_ID)
                } else {
                    val mainIntent = Intent(context, MainActivity::class.java)
                    // A receiver's context is not an activity, so NEW_TASK is required for
                    // startActivity to succeed.
                    mainIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    context.startActivity(mainIntent)
                }
            } catch (ex: Exception) {
                Log.d(logTag, "" + ex.message)
            }
            return
        }
        // Each band extra defaults to 1 and becomes a tone number through offsets: delta+1,
        // theta+5 and alfa+9. For example, delta=1, theta=2 and alfa=0 with "sin" give sin2, sin7
        // and sin9.
        val delta = intent.getIntExtra("delta", 1)
        val theta = intent.getIntExtra("theta", 1)
        val alfa = intent.getIntExtra("alfa", 1)
        val sound = intent.getStringExtra("soundType")
        val additionalRingtone = intent.getIntExtra("additionalRingtone", 0)
        val id = intent.getIntExtra("idToChange", -1)
        // A missing or empty soundType falls back to "square".
        val soundType = if (sound.isNullOrEmpty()) "square" else sound

        val sounds = mutableListOf<String>()
        sounds.add(soundType + (delta + 1))
        sounds.add(soundType + (theta + 1 + 4))
        sounds.add(soundType + (alfa + 1 + 8))

        // Three fixed tones of the same wave family follow the band tones. An unrecognised type
        // gets the sin tones here, while its band tones keep the unrecognised prefix.
        when (soundType) {
            "sin" -> {
                sounds.add("sin13_40")
                sounds.add("sin40_100")
                sounds.add("sin100")
            }
            "sawtooth" -> {
                sounds.add("sawtooth13_40")
                sounds.add("sawtooth40_100")
                sounds.add("sawtooth100")
            }
            "triangle" -> {
                sounds.add("triangle13_40")
                sounds.add("triangle40_100")
                sounds.add("triangle100")
            }
            "square" -> {
                sounds.add("square13_40")
                sounds.add("square40_100")
                sounds.add("square100")
            }
            else -> {
                sounds.add("sin13_40")
                sounds.add("sin40_100")
                sounds.add("sin100")
            }
        }

        // Values 1 and 2 repeat the family's 100 tone and then add a mix, giving 8 entries. Any
        // other value leaves the list at 6 entries.
        if (additionalRingtone == 1 || additionalRingtone == 2) {
            when (soundType) {
                "sin" -> {
                    sounds.add("sin100")
                }
                "sawtooth" -> {
                    sounds.add("sawtooth100")
                }
                "triangle" -> {
                    sounds.add("triangle100")
                }
                "square" -> {
                    sounds.add("square100")
                }
                else -> {
                    sounds.add("sin100")
                }
            }
        }

        if (additionalRingtone == 1) {
            sounds.add("agresive_mix1")
        } else if (additionalRingtone == 2) {
            sounds.add("agresive_mix2")
        }

        try {
            // An earlier alarm may have left the shared player playing or completed.
            PlaylistPlayer.player.reset()
            // Audio attributes are applied before setDataSource and prepare, so playback goes
            // through the alarm stream and usage.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                PlaylistPlayer.player.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                        .setLegacyStreamType(AudioManager.STREAM_ALARM)
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
            }

            // The value from ToneResolver is turned into a string and looked up as a raw resource
            // name. Only sounds[0] is played directly here. If no resource matches, getIdentifier
            // returns 0, and the name lookups below throw; the catch then handles it.
            val resID = context.resources.getIdentifier(ToneResolver.getRawResourceId(sounds[0]).toString(), "raw", context.packageName)
            val resources = context.resources
            val uri = Uri.Builder()
                .scheme("android.resource")
                .authority(resources.getResourcePackageName(resID))
                .appendPath(resources.getResourceTypeName(resID))
                .appendPath(resources.getResourceEntryName(resID))
                .build()

            PlaylistPlayer.player.setDataSource(context, uri)
            // prepare blocks the broadcast thread until the first tone is ready to play.
            PlaylistPlayer.player.prepare()
            PlaylistPlayer.player.start()

            // A new Timer and index are assigned before playNext so each alarm starts afresh.
            PlaylistPlayer.timer = Timer()
            PlaylistPlayer.playIndex = 0
            if (sounds.size > 1) {
                PlaylistPlayer.playNext(context, sounds, id)
            }
        } catch (ex: Exception) {
            // A failure at any step after reset leaves the shared player in whatever state it
            // reached. The stack trace is printed and the receiver returns normally.
            ex.printStackTrace()
        }
    }
}
