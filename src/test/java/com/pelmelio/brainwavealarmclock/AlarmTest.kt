/*
 * Exercises the path from a scheduled alarm to sound and notifications under Robolectric:
 * MainActivity schedules an alarm, ring() fires its PendingIntent from the shadow AlarmManager,
 * and the tests then watch the shared PlaylistPlayer and ExtraTonePlayer objects and the
 * notifications that were posted. Stored alarms are written straight into the "MainActivity"
 * preferences as a Gson map from id to AlarmSetting before the activity starts. awaitEntry waits
 * on wall-clock time and never idles the main looper, so these tests rely on the playlist
 * advancing by itself. The other tests cover the boot broadcast, a handled alarm, and the two ways
 * the extra tone is stopped.
 */
package com.pelmelio.brainwavealarmclock

import android.app.AlarmManager
import android.app.TimePickerDialog
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.widget.ImageView
import app.alarm.AlarmSetting
import app.alarm.ExtraTonePlayer
import app.alarm.PlaylistPlayer
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.util.DataSource
import java.time.Duration
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class AlarmTest {
    private val app = RuntimeEnvironment.getApplication()
    private val alarmManager = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    /**
     * Shadowed by Robolectric, so tests can read a posted notification back by its tag and id.
     */
    private val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private fun uri(tone: String) = Uri.parse("android.resource://${app.packageName}/raw/$tone")

    /** Every raw tone decodes as the device would, each lasting 10 ms. */
    @Before
    fun registerTones() {
        // Each field of R.raw is named after a raw resource, so every tone the app could pick gets
        // registered.
        for (tone in R.raw::class.java.fields) {
            // MediaInfo takes a duration and a preparation delay, so each tone lasts 10 ms and
            // prepares at once.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri(tone.name)), ShadowMediaPlayer.MediaInfo(10, 0))
        }
    }

    /**
     * Runs the work posted to the main looper, which Robolectric holds until it is idled.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * setup() takes the activity through create, start and resume; idling afterwards lets the work
     * posted during start-up run before any assertion.
     */
    private fun start(intent: Intent) = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { idle() }

    private fun save(alarm: AlarmSetting) {
        // Replaces the whole stored map with this one alarm; commit() writes synchronously, so the
        // activity started next reads it.
        app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
            .putString("KEY_CONNECTIONS", Gson().toJson(hashMapOf(alarm.id to alarm))).commit()
    }

    /** Delivers the next alarm that MainActivity scheduled, as AlarmManager does when it goes off. */
    private fun ring(): Intent {
        // The earliest scheduled alarm; the !! fails the test when nothing was scheduled.
        val operation = shadowOf(alarmManager).peekNextScheduledAlarm()!!.operation!!
        operation.send()
        idle()
        // Returns the wrapped intent so the test can read the extras the alarm carried.
        return shadowOf(operation).savedIntent
    }

    private fun dataSource(player: MediaPlayer) = shadowOf(player).dataSource

    /** Waits until the playlist reaches this entry, then a little longer, so that an entry past it would show. */
    private fun awaitEntry(index: Int) {
        // Polls every 20 ms for up to 5 s, then sleeps 300 ms so an overshoot past the index shows
        // up; the exact equality fails both when the entry is never reached and when it is passed.
        val end = System.currentTimeMillis() + 5000
        while (PlaylistPlayer.playIndex < index && System.currentTimeMillis() < end) Thread.sleep(20)
        Thread.sleep(300)
        assertEquals(index, PlaylistPlayer.playIndex)
    }

    @Test
    fun alarmAddedAsAUserAddsOnePlaysItsWholePlaylist() {
        val activity = start(Intent(app, MainActivity::class.java))
        // Moves the clock past the activity's interval first; MainScreenTest shows that a tap
        // within it opens no picker.
        ShadowSystemClock.advanceBy(Duration.ofMillis(activity.interval.toLong()))
        activity.findViewById<ImageView>(R.id.addAlarm).performClick()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val extras = ring()

        // The first entry is "square" plus the delta level plus one, for example delta 2 gives
        // square3, and a missing extra reads as 0 and gives square1.
        assertEquals(DataSource.toDataSource(app, uri("square" + (extras.getIntExtra("delta", 0) + 1))), dataSource(PlaylistPlayer.player))
        // three band tones, then 13_40, 40_100 and 100
        awaitEntry(5)
        assertEquals(DataSource.toDataSource(app, uri("square100")), dataSource(PlaylistPlayer.player))
    }

    @Test
    fun twoAlarmsWithAnAdditionalTonePlayTheirMixAndRaiseTheAlert() {
        for (mix in 1..2) {
            // as on a device, a player refuses a call in the wrong state
            for (player in listOf(PlaylistPlayer.player, ExtraTonePlayer.player)) {
                // Set on every round, because both players are shared and outlive each activity.
                shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE)
            }
            // Levels 0, 1 and 3 go into the hour, minute and repeatDays fields, which travel as
            // the delta, theta and alfa extras; volume holds the additional-tone choice, here the
            // mix, and "triangle" is the waveform.
            val alarm = AlarmSetting(1, Date(), true, "every day", 0, 1, 3, "", mix, "triangle", false)
            save(alarm)
            start(Intent(app, MainActivity::class.java)).scheduleAlarm(alarm)
            ring()
            // Delta 0 gives triangle1, by the same rule as in the first test.
            assertEquals(DataSource.toDataSource(app, uri("triangle1")), dataSource(PlaylistPlayer.player))
            // the six tones, one more 100 tone, then the mix
            awaitEntry(7)
            assertEquals(DataSource.toDataSource(app, uri("triangle100")), dataSource(PlaylistPlayer.player))
            assertEquals(DataSource.toDataSource(app, uri("agresive_mix$mix")), dataSource(ExtraTonePlayer.player))
            assertTrue(ExtraTonePlayer.player.isPlaying)

            // The alarm alert is posted with tag "NOTIFICATION_MESSAGE" and id 111111.
            val alert = shadowOf(notifications).getNotification("NOTIFICATION_MESSAGE", 111111)
            assertEquals("channel_1111", alert.channelId)
            val opens = shadowOf(alert.fullScreenIntent).savedIntent
            assertEquals(MainActivity::class.java.name, opens.component!!.className)
            // The full-screen intent names the alarm that rang through idToChange.
            assertEquals(1, opens.getIntExtra("idToChange", -1))
            start(opens)
            // Opening the screen from the alert stops the mix.
            assertFalse(ExtraTonePlayer.player.isPlaying)
        }
    }

    @Test
    fun bootPostsTheRestartNotificationAndPlaysNothing() {
        // Holds on to the playlist timer so the test can check that the boot broadcast does not
        // replace it.
        val timer = PlaylistPlayer.timer
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        val restart = shadowOf(notifications).getNotification("NOTIFICATION_MESSAGE", 222222)
        assertEquals("channel_22222", restart.channelId)
        assertEquals(MainActivity::class.java.name, shadowOf(restart.contentIntent).savedIntent.component!!.className)
        assertSame(timer, PlaylistPlayer.timer)
    }

    @Test
    fun handledAlarmWithAutomaticTuningDrawsNewLevelsAndReschedules() {
        // Levels 9, 9 and 9 lie outside 0..3, so the check on the new extras proves fresh levels
        // were drawn; the last argument, stored as vibrate, is the automatic-tuning flag that the
        // settings dialog's automatic check box sets.
        val alarm = AlarmSetting(5, Date(), true, "every day", 9, 9, 9, "", 0, "sin", true)
        save(alarm)
        start(Intent(app, MainActivity::class.java).putExtra("idToChange", 5))
        // After the handled alarm, the scheduled operation's intent carries the new levels.
        val extras = shadowOf(shadowOf(alarmManager).peekNextScheduledAlarm()!!.operation).savedIntent
        assertTrue(listOf("delta", "theta", "alfa").all { extras.getIntExtra(it, -1) in 0..3 })
        assertEquals(5, extras.getIntExtra("idToChange", -1))
        // An alarm deleted since it rang leaves nothing to change.
        start(Intent(app, MainActivity::class.java).putExtra("idToChange", 6))
    }

    /**
     * Starts the mix directly, without any alarm.
     */
    private fun playExtraTone() {
        ExtraTonePlayer.player.setDataSource(app, uri("agresive_mix1"))
        ExtraTonePlayer.player.prepare()
        ExtraTonePlayer.player.start()
    }

    @Test
    fun leavingTheScreenStopsThePlayingExtraTone() {
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        playExtraTone()
        screen.pause()
        assertFalse(ExtraTonePlayer.player.isPlaying)
    }

    @Test
    fun shutdownDialogStopsThePlayingExtraTone() {
        playExtraTone()
        start(Intent(app, MainActivity::class.java))
        // The latest alert dialog after start-up is the non-cancelable warning that MainScreenTest
        // also checks.
        val shutdown = ShadowAlertDialog.getLatestAlertDialog()
        assertFalse(shadowOf(shutdown).isCancelable)
        shutdown.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertFalse(ExtraTonePlayer.player.isPlaying)
    }
}
