/*
 * On click, opens a 24-hour TimePickerDialog preset to the current hour and minute.
 * TimeSetListener gets the same Calendar, so the picked time is applied to today's date.
 */
package app.alarm

import android.app.TimePickerDialog
import android.os.SystemClock
import android.view.View

import com.pelmelio.brainwavealarmclock.MainActivity

import java.util.Calendar

class OpenTimePickerListener constructor(val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        // ignore clicks that come faster than the activity's debounce delay
        if (SystemClock.elapsedRealtime() - activity.lastTimestamp >= activity.interval) {
            // Recorded before the dialog opens, so a quick second tap is dropped.
            activity.lastTimestamp = SystemClock.elapsedRealtime()
            val cal = Calendar.getInstance()
            val listener = TimeSetListener(activity, cal)
            TimePickerDialog(
                activity, listener,
                cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true
            ).show()
        }
    }
}
