/*
 * Drives MainActivity's screen under Robolectric: the expandable list of alarms, the add button
 * and time picker, the per-alarm switch, delete, the brain-wave, label and additional-tone
 * dialogs, the menu info dialogs and the start-up dialogs. Each test seeds the "MainActivity"
 * preferences with a Gson map keyed by alarm id and opens the activity as the launcher does. It
 * then clicks views and dialog buttons and checks three things: the rows shown, the alarms held by
 * the shadow AlarmManager, and the map read back with AlarmMapTypeToken. Flat list positions shift
 * when a group opens, so the helpers find an open group's child row at group + 1. Clicks that post
 * work are followed by idle().
 */
package com.pelmelio.brainwavealarmclock

import android.app.AlarmManager
import android.app.AlertDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import app.alarm.AlarmMapTypeToken
import app.alarm.AlarmSetting
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.Calendar
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private val alarmManager = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    /**
     * Today's date at the given hour and minute; the seconds are left at those of the current
     * time, and the rows show only hours and minutes.
     */
    private fun at(hour: Int, minute: Int): Date {
        val cal = Calendar.getInstance()
        cal.set(Calendar.HOUR_OF_DAY, hour)
        cal.set(Calendar.MINUTE, minute)
        return cal.time
    }

    /**
     * A fixture with levels 1, 2 and 3 in hour, minute and repeatDays, label text "Gym", waveform
     * "sin" and additional tone index volume.
     */
    private fun alarm(id: Int, volume: Int = 0) =
        AlarmSetting(id, at(7, 30), true, "every day", 1, 2, 3, "Gym", volume, "sin", false)

    private fun save(vararg alarms: AlarmSetting) {
        app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
            .putString("KEY_CONNECTIONS", Gson().toJson(HashMap(alarms.associateBy { it.id }))).commit()
    }

    private fun saved(): HashMap<Int, AlarmSetting> = Gson().fromJson(
        app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).getString("KEY_CONNECTIONS", null),
        AlarmMapTypeToken().type
    )

    /** Opens MainActivity as the launcher does. */
    private fun start(): MainActivity {
        // Needs a launcher activity declared in the manifest; the !! fails the test otherwise.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(MainActivity::class.java, launch).setup().get().also { idle() }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The list's row at this flat position: group rows, and the child row under an open group. */
    private fun row(activity: MainActivity, position: Int): View = activity.expandableListView.getChildAt(position)

    private fun open(activity: MainActivity, group: Int): View {
        // Clicking a group row expands it; after idle() its child row sits directly below, which
        // holds only while no earlier group is open.
        activity.expandableListView.performItemClick(row(activity, group), group, group.toLong())
        idle()
        return row(activity, group + 1)
    }

    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()

    private fun click(dialog: AlertDialog, button: Int) {
        // Fails on a hidden button instead of clicking it and passing silently.
        assertEquals(View.VISIBLE, dialog.getButton(button).visibility)
        dialog.getButton(button).performClick()
        idle()
    }

    private fun pickTime(hour: Int, minute: Int) {
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        // Sets the picker's time, then confirms it the way a user does.
        picker.updateTime(hour, minute)
        click(picker, DialogInterface.BUTTON_POSITIVE)
    }

    private fun addAlarm(activity: MainActivity, hour: Int, minute: Int) {
        // Moves the clock past the activity's interval, since a tap within it opens no picker.
        ShadowSystemClock.advanceBy(Duration.ofMillis(activity.interval.toLong()))
        activity.findViewById<ImageView>(R.id.addAlarm).performClick()
        pickTime(hour, minute)
    }

    private fun scheduled() = shadowOf(alarmManager).scheduledAlarms

    /**
     * single() fails unless exactly one alarm is scheduled.
     */
    private fun scheduledExtras() = shadowOf(scheduled().single().operation).savedIntent.extras!!

    @Test
    fun startLoadsSavedAlarmsAndShowsTheFirstStartDialogs() {
        save(alarm(1))
        val activity = start()

        assertEquals("07:30", row(activity, 0).findViewById<TextView>(R.id.Time).text.toString())
        assertEquals("every day", row(activity, 0).findViewById<TextView>(R.id.Repeating).text.toString())
        assertEquals(app.getString(R.string.please_do_not_kill_app), ShadowToast.getTextOfLatestToast())
        // the warning dialog comes last, over the battery-exemption dialog
        val (permission, warning) = ShadowDialog.getShownDialogs().map { it as AlertDialog }
        assertFalse(shadowOf(warning).isCancelable)
        click(warning, DialogInterface.BUTTON_POSITIVE)
        assertFalse(warning.isShowing)
        click(permission, DialogInterface.BUTTON_POSITIVE)
        assertFalse(permission.isShowing)
        // Confirming the exemption dialog opens the system screen for ignoring battery
        // optimizations.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).nextStartedActivity.action)
        // The warning counter goes from 0 to 1 after the first start.
        assertEquals(1, app.getSharedPreferences("", Context.MODE_PRIVATE).getInt("warningShown", 0))
    }

    @Test
    fun warningStopsAfterEightStartsAndExemptAppGetsNoDialog() {
        // With the counter already at 8, the warning is not shown; with the exemption granted, a
        // toast replaces the permission dialog.
        app.getSharedPreferences("", Context.MODE_PRIVATE).edit().putInt("warningShown", 8).commit()
        shadowOf(app.getSystemService(android.os.PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        start()
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())
        assertEquals(app.getString(R.string.permission_OK), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun addAlarmShowsItsRowSchedulesAndSaves() {
        val activity = start()
        // Two adds in a row, each with its own clock advance, so neither tap counts as a quick
        // repeat.
        addAlarm(activity, 6, 45)
        addAlarm(activity, 7, 0)

        assertEquals(2, activity.expandableListView.childCount)
        // Row order is not assumed; the 06:45 row is found by its text.
        val newRow = (0..1).map { row(activity, it) }.single { it.findViewById<TextView>(R.id.Time).text == "06:45" }
        assertEquals("every day", newRow.findViewById<TextView>(R.id.Repeating).text.toString())
        assertTrue(newRow.findViewById<Switch>(R.id.switchActive).isChecked)
        assertEquals(2, scheduled().size)
        val stored = saved().values.single { it.time.hours == 6 }
        // A newly added alarm gets the "square" waveform and levels drawn from 0..3.
        assertEquals("square", stored.label)
        assertTrue(listOf(stored.hour, stored.minute, stored.repeatDays).all { it in 0..3 })
    }

    @Test
    fun quickSecondTapOnAddOpensNoSecondPicker() {
        val activity = start()
        ShadowSystemClock.advanceBy(Duration.ofMillis(activity.interval.toLong()))
        val add = activity.findViewById<ImageView>(R.id.addAlarm)
        add.performClick()
        // The second tap comes without a clock advance, so it opens no second picker.
        add.performClick()
        assertEquals(1, ShadowDialog.getShownDialogs().count { it is TimePickerDialog })
    }

    @Test
    fun changingTheTimeSavesReschedulesAndShowsIt() {
        save(alarm(1))
        val activity = start()
        // Tapping the time on a group row opens the time picker for that alarm.
        row(activity, 0).findViewById<TextView>(R.id.Time).performClick()
        pickTime(9, 15)

        assertEquals("09:15", row(activity, 0).findViewById<TextView>(R.id.Time).text.toString())
        assertEquals(9, saved()[1]!!.time.hours)
        val next = Calendar.getInstance()
        // triggerAtTime is epoch milliseconds, read back here in the local calendar.
        next.timeInMillis = scheduled().single().triggerAtTime
        assertEquals(9, next.get(Calendar.HOUR_OF_DAY))
    }

    @Test
    fun switchCancelsAndSchedulesTheAlarm() {
        // Alarm 2 starts disabled, so binding its row later turns a reused switch off.
        save(alarm(1), alarm(2).apply { enabled = false })
        val activity = start()
        val switch = row(activity, 0).findViewById<Switch>(R.id.switchActive)
        switch.performClick()
        // Switching off cancels the alarm and saves enabled = false at once.
        assertTrue(scheduled().isEmpty())
        assertFalse(saved()[1]!!.enabled)
        switch.performClick()
        assertEquals(1, scheduledExtras().getInt("idToChange"))
        assertTrue(saved()[1]!!.enabled)
        // A recycled row bound to another alarm leaves the first alarm as it was.
        activity.expandableListAdapter.getGroupView(1, false, row(activity, 0), activity.expandableListView)
        assertTrue(activity.expandableListAdapter.alarms[1]!!.enabled)
    }

    @Test
    fun deleteCancelsTheAlarmAndRemovesItsRow() {
        save(alarm(1))
        val activity = start()
        // Scheduled by hand first, so that deleting can be seen to cancel it.
        activity.scheduleAlarm(activity.expandableListAdapter.alarms[1]!!)
        assertEquals(1, scheduled().size)
        open(activity, 0).findViewById<Button>(R.id.deleteBtn).performClick()
        // Lets the removal posted by the delete button reach the list.
        idle()

        assertTrue(scheduled().isEmpty())
        assertEquals(0, activity.expandableListView.childCount)
        assertTrue(activity.expandableListAdapter.alarms.isEmpty())
    }

    @Test
    fun brainWaveSettingsStoreSaveAndRescheduleOnOkOnly() {
        save(alarm(1))
        val activity = start()
        val brainWaves = open(activity, 0).findViewById<Button>(R.id.selectBrainWaves)
        brainWaves.performClick()
        // The first round changes delta and the waveform, then cancels; the hour stays 1, the
        // label stays "sin" and nothing is scheduled.
        dialog().findViewById<SeekBar>(R.id.deltaSeekBar).progress = 0
        dialog().findViewById<Button>(R.id.plus).performClick()
        click(dialog(), DialogInterface.BUTTON_NEGATIVE)
        assertEquals(1, activity.expandableListAdapter.alarms[1]!!.hour)
        assertEquals("sin", activity.expandableListAdapter.alarms[1]!!.label)
        assertTrue(scheduled().isEmpty())

        brainWaves.performClick()
        val settings = dialog()
        // Theta is left untouched, so it keeps 2, and the stored levels become 0, 2 and 3.
        settings.findViewById<SeekBar>(R.id.deltaSeekBar).progress = 0
        settings.findViewById<SeekBar>(R.id.alphaSeekBar).progress = 3
        settings.findViewById<CheckBox>(R.id.automaticCheckBox).isChecked = true
        // sin, triangle, sawtooth, square: minus steps back from sin round to square, plus on to sin and triangle
        val type = settings.findViewById<TextView>(R.id.signalTypeTextView)
        val image = settings.findViewById<ImageView>(R.id.signalTypeImageView)
        assertEquals("sin", type.text.toString())
        settings.findViewById<Button>(R.id.minus).performClick()
        assertEquals("square", type.text.toString())
        // createdFromResId shows that the image was swapped to the square drawable, not just the
        // text.
        assertEquals(R.drawable.square, shadowOf(image.drawable).createdFromResId)
        settings.findViewById<Button>(R.id.plus).performClick()
        settings.findViewById<Button>(R.id.plus).performClick()
        assertEquals("triangle", type.text.toString())
        assertEquals(R.drawable.triangle, shadowOf(image.drawable).createdFromResId)
        // Only OK stores, saves and reschedules the alarm.
        click(settings, DialogInterface.BUTTON_POSITIVE)

        val stored = saved()[1]!!
        assertEquals(listOf(0, 2, 3), listOf(stored.hour, stored.minute, stored.repeatDays))
        // The automatic check box is stored in the vibrate field.
        assertTrue(stored.vibrate)
        assertEquals("triangle", stored.label)
        val extras = scheduledExtras()
        assertEquals(listOf(0, 2, 3), listOf(extras.getInt("delta"), extras.getInt("theta"), extras.getInt("alfa")))
        // The soundType extra carries the chosen waveform.
        assertEquals("triangle", extras.getString("soundType"))
    }

    @Test
    fun labelIsStoredShownAndKeptAfterANewStart() {
        save(alarm(1))
        var activity = start()
        open(activity, 0).findViewById<TextView>(R.id.label).performClick()
        (shadowOf(dialog()).view as EditText).setText("Work")
        click(dialog(), DialogInterface.BUTTON_POSITIVE)
        // Position 1 is the open child row of group 0.
        assertEquals("Work", row(activity, 1).findViewById<TextView>(R.id.label).text.toString())
        assertEquals("Work", saved()[1]!!.labelText)

        // A new start reads the label back from the saved preferences.
        activity = start()
        assertEquals("Work", open(activity, 0).findViewById<TextView>(R.id.label).text.toString())
    }

    @Test
    fun emptyLabelChangesNothing() {
        save(alarm(1))
        val activity = start()
        open(activity, 0).findViewById<TextView>(R.id.label).performClick()
        // OK with nothing typed keeps "Gym".
        click(dialog(), DialogInterface.BUTTON_POSITIVE)
        assertEquals("Gym", row(activity, 1).findViewById<TextView>(R.id.label).text.toString())
        assertEquals("Gym", activity.expandableListAdapter.alarms[1]!!.labelText)
    }

    @Test
    fun additionalToneChoiceIsStoredShownAndSaved() {
        // Index 7 names no tone, so the row shows the no-tone text.
        save(alarm(1, volume = 7))
        val activity = start()
        val tone = open(activity, 0).findViewById<TextView>(R.id.additionalTone)
        // an index that names no tone reads as none
        assertEquals(app.getString(R.string.no_additional_tone), tone.text.toString())
        tone.performClick()
        // Item 2 picks the second mix, and its index is saved as volume.
        shadowOf(dialog()).clickOnItem(2)
        assertEquals(app.getString(R.string.aggresive_mix_2), tone.text.toString())
        assertEquals(2, saved()[1]!!.volume)
    }

    @Test
    fun oneGroupOpenAtATimeAndHideImageClosesIt() {
        save(alarm(1), alarm(2))
        val activity = start()
        val list = activity.expandableListView
        open(activity, 0)
        // group 1's row stands under group 0's open child
        list.performItemClick(row(activity, 2), 2, 1)
        idle()
        assertFalse(list.isGroupExpanded(0))
        assertTrue(list.isGroupExpanded(1))
        // With group 0 closed, group 1 moves up to position 1 and its child row takes position 2;
        // that child's hide image closes the group.
        row(activity, 2).findViewById<ImageView>(R.id.hideImage).performClick()
        assertFalse(list.isGroupExpanded(1))
    }

    @Test
    fun menuInfoDialogsCloseWithTheirButtonAndPermissionCheckAsksForExemption() {
        val activity = start()
        // Each of the four info items opens a dialog whose view is a TextView and which closes
        // with its OK button.
        for (item in listOf(R.id.aboutAutomateTunning, R.id.aboutBrainWaves, R.id.instructions, R.id.wakeupphase)) {
            shadowOf(activity).clickMenuItem(item)
            val info = dialog()
            assertTrue(shadowOf(info).view is TextView)
            click(info, DialogInterface.BUTTON_POSITIVE)
            assertFalse(info.isShowing)
        }
        // The permission check asks again, and OK leads to the battery-exemption settings.
        shadowOf(activity).clickMenuItem(R.id.permissionCheck)
        click(dialog(), DialogInterface.BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun pauseSavesAndANewStartShowsTheSameAlarms() {
        save(alarm(1, volume = 1))
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Changed only in memory; pausing is what writes it to preferences.
        controller.get().expandableListAdapter.alarms[1]!!.enabled = false
        controller.pause()
        assertFalse(saved()[1]!!.enabled)

        // A fresh launch shows the disabled switch, the label and mix 1, read from volume 1.
        val activity = start()
        val group = row(activity, 0)
        assertEquals("07:30", group.findViewById<TextView>(R.id.Time).text.toString())
        assertFalse(group.findViewById<Switch>(R.id.switchActive).isChecked)
        val child = open(activity, 0)
        assertEquals("Gym", child.findViewById<TextView>(R.id.label).text.toString())
        assertEquals(app.getString(R.string.aggresive_mix_1), child.findViewById<TextView>(R.id.additionalTone).text.toString())
        val alarm = activity.expandableListAdapter.alarms[1]!!
        assertEquals(listOf(1, 2, 3), listOf(alarm.hour, alarm.minute, alarm.repeatDays))
        assertEquals("sin", alarm.label)
    }
}
