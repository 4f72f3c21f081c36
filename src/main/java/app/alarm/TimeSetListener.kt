/*
 * Applies the picked hour and minute to the Calendar, whose date, seconds and milliseconds stay as
 * they were. Only when MainActivity.addAlarm accepts the time does it reschedule all alarms and
 * save them.
 */
package app.alarm

import android.app.TimePickerDialog
import android.widget.TimePicker

import com.pelmelio.brainwavealarmclock.MainActivity

import java.util.Calendar

class TimeSetListener(
    val activity: MainActivity,
    val calendar: Calendar
) : TimePickerDialog.OnTimeSetListener {
    override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
        calendar.set(Calendar.MINUTE, minute)
        if (MainActivity.addAlarm(activity, calendar.time)) {
            activity.rescheduleAll()
            activity.saveAlarms()
        }
    }
}
