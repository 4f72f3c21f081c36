/*
 * Backs the main screen's expandable alarm list. Each group row shows one alarm's time, enabled
 * switch and repeat text, and its single child row holds delete, label, additional-tone and
 * brain-wave controls. Rows are resolved by position through alarmIds and then looked up by id in
 * the alarms map, so both collections must stay in step. Each edit writes into the AlarmSetting,
 * calls the activity's saveAlarms, and edits that affect timing also call scheduleAlarm or
 * rescheduleAll. The brain-wave dialog keeps its in-progress sound type in the adapter-wide
 * selectedSoundType field until OK copies it into the alarm.
 */
package app.alarm

import android.app.AlarmManager
import android.app.AlertDialog
import android.app.PendingIntent
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.database.DataSetObserver
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import com.pelmelio.brainwavealarmclock.AlarmReceiver
import com.pelmelio.brainwavealarmclock.MainActivity
import com.pelmelio.brainwavealarmclock.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.concurrent.ConcurrentLinkedQueue

/** ExpandableListAdapter showing one group row per alarm, each with a single settings row as its child. */
class BrainWaveAlarmAdapter(val context: Context, val alarmIds: MutableList<Int>,
                            val alarms : HashMap<Int, AlarmSetting>,
                            val activity: MainActivity) : ExpandableListAdapter {

    /**
     * The order here is the cycle the plus and minus buttons step through, and each name matches a
     * case in applyToneIcon.
     */
    val soundTypes = listOf("sin", "triangle", "sawtooth", "square")
    /**
     * Holds the sound type of the open brain-wave dialog: seeded from alarm.label when the dialog
     * opens, changed by SoundTypeStepListener and read by SaveSettingsListener, so it carries one
     * value per adapter at a time.
     */
    var selectedSoundType = ""

    override fun areAllItemsEnabled(): Boolean {
        return true
    }

    override fun getChild(groupPosition: Int, childPosition: Int): Any {
        // Maps the row position to an alarm id and then to its setting; childPosition is ignored
        // because every group has exactly one child, and the !! throws if the id has no entry in
        // the map.
        return alarms.get(alarmIds[groupPosition])!!
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        // Ids are plain positions, which matches hasStableIds returning false.
        return childPosition.toLong()
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup?): View {
        val alarm = getChild(groupPosition, childPosition) as AlarmSetting

        var view = convertView
        // A recycled row is reused without inflating; the listeners below are reassigned on every
        // call, so a reused row acts on the alarm now bound to it.
        if (view == null) {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            view = inflater.inflate(R.layout.list_item, null)
        }

        // destroy the alarm
        view?.findViewById<Button>(R.id.deleteBtn)?.setOnClickListener { v ->
            var alarmId = alarm.id
            // Refreshes the activity's list view reference before the adapter on it is replaced
            // below.
            val listView = activity.findViewById<ExpandableListView>(R.id.expandableListView)

            activity.expandableListView = listView
            // Works on the collections held by the activity's current adapter, reached through the
            // activity rather than through this instance.
            var adapter : BrainWaveAlarmAdapter = activity.expandableListAdapter
            val alarms = adapter.alarms
            val alarmIds = adapter.alarmIds

            // AlarmManager.cancel matches a PendingIntent by request code and an equal intent
            // (same receiver, extras ignored), so the alarm id is used as the request code here.
            val intent = Intent(activity, AlarmReceiver::class.java)
            // Cancel the broadcast scheduled for this alarm
            val pending = PendingIntent.getBroadcast(activity.applicationContext, alarmId, intent, android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE)
            val alarmManager = activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.cancel(pending)

            // Removes the map entry by key.
            alarms.remove(alarmId)
            // With an Int argument on a MutableList<Int> this is Kotlin's remove(element), so it
            // drops the value equal to the id (first occurrence), not the entry at that index.
            alarmIds.remove(alarmId)

            // A new adapter over the same collections makes the list redraw without the deleted
            // row; the expand listener is set again on the list alongside it.
            adapter = BrainWaveAlarmAdapter(activity, alarmIds, alarms, activity)
            activity.expandableListAdapter = adapter
            activity.expandableListView.setAdapter(adapter)
            activity.expandableListView.setOnGroupExpandListener(ExclusiveGroupExpandListener(activity)
            )

        }

        // open the brain-wave settings dialog
        view?.findViewById<Button>(R.id.selectBrainWaves)?.setOnClickListener(BrainWaveSettingsClick(this, alarm))

        // show the alarm's label
        view?.findViewById<TextView>(R.id.label)?.text = alarm.labelText

        // when the label is clicked, prompt user to update
        view?.findViewById<TextView>(R.id.label)?.setOnClickListener(LabelEditClick(this, alarm, view?.findViewById<TextView>(R.id.label)!!))

        // when the image is clicked, collapse the group
        view?.findViewById<ImageView>(R.id.hideImage)?.setOnClickListener({v ->
            activity.expandableListView.collapseGroup(groupPosition)
        })

        // Show what selection for additional tone
        view?.findViewById<TextView>(R.id.additionalTone)?.text = alarms.get(alarm.id)?.let { getToneLabel(it.volume) }

        // Prompt user to make selection
        view?.findViewById<TextView>(R.id.additionalTone)?.setOnClickListener(ToneSelectClick(this, alarm, view?.findViewById<TextView>(R.id.additionalTone)!!))

        // The view is non-null here, either the recycled row or the one just inflated.
        return view!!
    }

    /** Return label for the additional tone index; unknown indexes fall back to no additional tone. */
    fun getToneLabel(toneIndex: Int) : String {
        return when (toneIndex) {
            0 -> context.getString(R.string.no_additional_tone)
            1 -> context.getString(R.string.aggresive_mix_1)
            2 -> context.getString(R.string.aggresive_mix_2)
            else -> context.getString(R.string.no_additional_tone)
        }
    }

    // Starts a dialog to choose an additional tone and stores it on the alarm.
    private class ToneSelectClick(val adapter: BrainWaveAlarmAdapter, val alarm: AlarmSetting, val additionalToneView: TextView) : View.OnClickListener {

        override fun onClick(v: View?) {
            // A new dialog is built on every click, so nothing carries over from an earlier pick.
            val alert = AlertDialog.Builder(adapter.context)

            alert.setTitle(adapter.context.getString(R.string.select_additional_tone))

            // Items are added in the same order as getToneLabel's indexes 0, 1 and 2, but the
            // chosen item is mapped back by comparing its text, not its position.
            val arrayAdapter = ArrayAdapter<String>(adapter.context, android.R.layout.select_dialog_singlechoice)

            arrayAdapter.add(adapter.context.getString(R.string.no_additional_tone))
            arrayAdapter.add(adapter.context.getString(R.string.aggresive_mix_1))
            arrayAdapter.add(adapter.context.getString(R.string.aggresive_mix_2))

            alert.setNegativeButton(adapter.context.getString(com.tapjoy.android.R.string.cancel), DialogInterface.OnClickListener { dialog, which ->
                dialog.dismiss()
            })

            // With setAdapter, tapping an item fires the listener and closes the dialog; only
            // Cancel is a button.
            alert.setAdapter(arrayAdapter, ToneSelectListener(adapter, alarm, additionalToneView, arrayAdapter))

            alert.show()
        }

        private class ToneSelectListener(val adapter: BrainWaveAlarmAdapter, val alarm: AlarmSetting, val additionalToneView: TextView, val arrayAdapter: ArrayAdapter<String>) : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                 // which is the tapped position in arrayAdapter, so this is the label the user
                 // saw.
                 val strName = arrayAdapter.getItem(which).toString()

                // Map the chosen label back to its tone index; anything unrecognized counts as no additional tone
                adapter.alarms.get(alarm.id)?.volume =
                        if (strName == adapter.context.getString(R.string.no_additional_tone))
                            0
                        else
                            if (strName == adapter.context.getString(R.string.aggresive_mix_1))
                                1
                            else
                                if (strName == adapter.context.getString(R.string.aggresive_mix_2))
                                    2
                                else
                                    0

                // The row text is rebuilt from the stored volume rather than from the tapped
                // label; if the id has left the map, nothing is stored and the text becomes null.
                additionalToneView.text = adapter.alarms.get(alarm.id)?.let { adapter.getToneLabel(it.volume) }

                // Persists the changed volume at once, since the dialog has no separate confirm
                // step.
                adapter.activity.saveAlarms()
            }

        }
    }

    // Starts a dialog to edit label
    private class LabelEditClick(val adapter: BrainWaveAlarmAdapter, val alarm: AlarmSetting, val labelView: TextView) : View.OnClickListener {

        override fun onClick(v: View?) {
            val alert = AlertDialog.Builder(adapter.context)

            alert.setTitle(adapter.context.getString(R.string.new_label))

            // The input starts empty rather than holding the current label; the hint is the only
            // prompt.
            val input = EditText(adapter.context)
            input.setInputType(InputType.TYPE_CLASS_TEXT)
            input.setHint(adapter.context.getString(R.string.label))
            alert.setView(input)

            alert.setPositiveButton("OK", SaveLabelListener(adapter, this.alarm, this.labelView, input))

            alert.setNegativeButton(adapter.context.getString(com.tapjoy.android.R.string.cancel), CancelLabelListener)

            alert.show()
        }

        private class SaveLabelListener(val adapter: BrainWaveAlarmAdapter, val alarm: AlarmSetting, val labelView: TextView, val editText: EditText) : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                // Empty input leaves the label unchanged and skips saving; a single space still
                // counts as a label.
                if (editText.text.length >= 1) {
                    // The !! throws if the alarm was removed from the map while the dialog was
                    // open.
                    adapter.alarms.get(alarm.id)!!.labelText = editText.text.toString()
                    labelView.text = editText.text.toString()

                    adapter.activity.saveAlarms()
                }
            }
        }

        /**
         * Declared as an object, so one instance serves every label dialog.
         */
        private object CancelLabelListener : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                dialog?.cancel()
            }

        }
    }

    /** Start dialog to modify brain-waves. */
    private class BrainWaveSettingsClick(val adapter: BrainWaveAlarmAdapter, val alarm: AlarmSetting) : View.OnClickListener {

        override fun onClick(v: View?) {

            // Seeds the shared field from the alarm, so stepping starts from the alarm's current
            // sound type.
            adapter.selectedSoundType = alarm.label

            val inflater = LayoutInflater.from(adapter.context)
            val subView = inflater.inflate(R.layout.brain_wave_setting_dialog, null)

            val brainWaveSettingsDialog = AlertDialog.Builder(adapter.context)
                    .setView(subView)

                val automaticCheckBox = subView.findViewById<CheckBox>(R.id.automaticCheckBox)
                // The automatic-tuning checkbox is backed by the alarm's vibrate field.
                automaticCheckBox.isChecked = alarm.vibrate

                val deltaSeekBar = subView.findViewById<SeekBar>(R.id.deltaSeekBar)
                // Progress is set before max; SeekBar clamps progress when max shrinks, so a
                // stored 5 is set against the default max of 100 and then shown as 3 once max
                // becomes 3.
                deltaSeekBar.progress = alarm.hour
                deltaSeekBar.max  = 3

                val thetaSeekBar = subView.findViewById<SeekBar>(R.id.thetaSeekBar)
                thetaSeekBar.progress = alarm.minute
                thetaSeekBar.max  = 3

                val alphaSeekBar = subView.findViewById<SeekBar>(R.id.alphaSeekBar)
                alphaSeekBar.progress = alarm.repeatDays
                alphaSeekBar.max  = 3

                // Show and set image for current signal type
                val signalTypeIW = subView.findViewById<ImageView>(R.id.signalTypeImageView)
                // A sound type that matches none of the four names leaves the layout's default
                // image in place.
                applyToneIcon(adapter, adapter.selectedSoundType, signalTypeIW)

                // Show and set text for current signal type
            val signalTypeTW = subView.findViewById<TextView>(R.id.signalTypeTextView)
            // The raw sound type name is shown as is, e.g. "sawtooth".
            signalTypeTW.text = adapter.selectedSoundType

            /* Plus steps forward through the sound types, minus steps back. */
            subView.findViewById<Button>(R.id.plus).setOnClickListener(SoundTypeStepListener(0, adapter, signalTypeTW, signalTypeIW))
            // Step code 0 moves forward through soundTypes and 1 moves back; SoundTypeStepListener
            // handles only these two codes.
            subView.findViewById<Button>(R.id.minus).setOnClickListener(SoundTypeStepListener(1, adapter, signalTypeTW, signalTypeIW))

                // The seek bars and checkbox are passed by reference and read when OK is pressed,
                // not when the dialog opens.
                brainWaveSettingsDialog.setPositiveButton("OK", SaveSettingsListener(adapter, alarm, deltaSeekBar, thetaSeekBar, alphaSeekBar, automaticCheckBox))
                brainWaveSettingsDialog.setNegativeButton(adapter.context.getString(com.tapjoy.android.R.string.cancel), CancelDialogListener)
                brainWaveSettingsDialog.show()

        }

        // Save settings selected in dialog to BrainWave
        private class SaveSettingsListener(val adapter: BrainWaveAlarmAdapter, val alarm: AlarmSetting, val deltaSeekBar: SeekBar, val thetaSeekBar: SeekBar, val alphaSeekBar: SeekBar, val automaticCheckBox: CheckBox) : DialogInterface.OnClickListener {

            override fun onClick(dialog: DialogInterface?, which: Int) {
                // Each write looks the alarm up again by id; a missing id makes these writes
                // no-ops, but the !! in the reschedule below then throws.
                adapter.alarms.get(alarm.id)?.hour = deltaSeekBar.progress // delta
                adapter.alarms.get(alarm.id)?.minute = thetaSeekBar.progress // theta
                adapter.alarms.get(alarm.id)?.repeatDays = alphaSeekBar.progress // alpha
                adapter.alarms.get(alarm.id)?.vibrate = automaticCheckBox.isChecked // automatic tuning

                // Copies the sound type left in the shared field by the plus and minus buttons.
                adapter.alarms.get(alarm.id)?.label = adapter.selectedSoundType // selected sound type

                // Saves first and then reschedules with the updated setting.
                adapter.activity.saveAlarms()
                adapter.activity.scheduleAlarm(adapter.alarms.get(alarm.id)!!) // reschedule with the changed settings
            }
        }

        /** Cancel brain-wave change. */
        private object CancelDialogListener : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                dialog?.cancel()
            }

        }
    }

    /** Button listener to toggle which sound is being used. */
    private class SoundTypeStepListener(private val step: Int, val adapter: BrainWaveAlarmAdapter, private val soundTypeTextView: TextView, private val soundTypeIW: ImageView) : View.OnClickListener {

        override fun onClick(v: View?) {
            when (step) {
                0 -> {
                    /* Get array index of next sound, making sure to cycle back to the first if the list is
                       overstepped. */
                    var nextIndex = adapter.soundTypes.indexOf(adapter.selectedSoundType) + 1
                    // Wraps around: "square" is at index 3, 3 + 1 = 4 reaches the size of 4, so
                    // the cycle returns to "sin".
                    if (nextIndex >= adapter.soundTypes.size) {
                        nextIndex = 0
                    }

                    adapter.selectedSoundType = adapter.soundTypes[nextIndex]

                    soundTypeTextView.text = adapter.soundTypes[nextIndex]
                    applyToneIcon(adapter, adapter.selectedSoundType, soundTypeIW)
                }
                1 -> {
                    // Same as above but cycles backwards.
                    var previousIndex = adapter.soundTypes.indexOf(adapter.selectedSoundType) - 1
                    // Both cases fall to size - 1 = 3, so the choice becomes "square".
                    if (previousIndex <= -1) {
                        previousIndex = adapter.soundTypes.size - 1
                    }

                    adapter.selectedSoundType = adapter.soundTypes[previousIndex]

                    soundTypeTextView.text = adapter.soundTypes[previousIndex]
                    applyToneIcon(adapter, adapter.selectedSoundType, soundTypeIW)
                }
                else -> throw NullPointerException()
            }
        }
    }

    /**
     * Kept in the companion so the nested listener classes, which have no outer instance, can call
     * it directly.
     */
    companion object {
        /* Shows the waveform image from res/drawable that matches the given sound type;
           unknown types leave the image unchanged. */
        fun applyToneIcon(adapter: BrainWaveAlarmAdapter, soundType: String, signalTypeIW: ImageView) {
            // Matching is on exact lowercase names, the same strings held in soundTypes.
            when (soundType) {
                "sawtooth" -> signalTypeIW.setImageResource(R.drawable.sawtooth)
                "square" -> signalTypeIW.setImageResource(R.drawable.square)
                "sin" -> signalTypeIW.setImageResource(R.drawable.sin)
                "triangle" -> signalTypeIW.setImageResource(R.drawable.triangle)
            }
        }
    }

    override fun getGroup(groupPosition: Int): Any {
        // The group object is the alarm id itself, not the setting.
        return alarmIds[groupPosition]
    }

    override fun getGroupCount(): Int {
        return alarmIds.size
    }

    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup?): View {
        // The group row reads its data from the single child, position 0.
        val alarm = getChild(groupPosition, 0) as AlarmSetting  // get the one child

        var view = convertView
        if (view == null) {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            view = inflater.inflate(R.layout.list_group, null)
        }

        // when the time is clicked, show the time picker dialog
        val timeTW = view!!.findViewById<TextView>(R.id.Time)
        // HH:mm formats in 24-hour time with the default time zone, so 7:05 pm shows as "19:05".
        timeTW.text = SimpleDateFormat("HH:mm").format(alarm.time)
        timeTW.setOnClickListener { v ->
            val cal = Calendar.getInstance()
            // The picker opens at the alarm's current hour and minute.
            cal.setTime(alarm.time)
            val listener = TimePickerDialog.OnTimeSetListener { view, hourOfDay, minute ->
                val newAlarmTime = Calendar.getInstance();
                // Starting from the old time keeps its date, seconds and milliseconds; only hour
                // and minute change, so 06:30 edited to 07:15 stays on the same day.
                newAlarmTime.setTime(alarm.time);   // Set to current alarm time.
                newAlarmTime.set(Calendar.HOUR_OF_DAY, hourOfDay)
                newAlarmTime.set(Calendar.MINUTE, minute)
                alarm.time = newAlarmTime.time       // Set new alarm time.

                // persist changes and reschedule all alarms
                activity.saveAlarms()
                // All alarms are rescheduled here, while the switch and settings paths schedule
                // only the one alarm.
                activity.rescheduleAll()

                // update display
                activity.expandableListView.invalidateViews()   // Refresh listview after modifying alarm.
            }
            // The final true makes the picker use a 24-hour clock, matching the HH:mm display.
            TimePickerDialog(activity, listener, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true).show()
        }

        // when the switcher is toggled, set the active state
        val switcher = view.findViewById<Switch>(R.id.switchActive)
        switcher.setOnCheckedChangeListener(null)   // A recycled row still holds the previous alarm's listener.
        // Setting the checked state while no listener is attached keeps binding a row from
        // triggering a schedule and save.
        switcher.isChecked = alarm.enabled
        switcher.setOnCheckedChangeListener { buttonView, isChecked ->
            alarm.enabled = isChecked

            // Schedules with the new enabled state before saving it.
            activity.scheduleAlarm(alarm)

            // persist changes
            activity.saveAlarms()
        }

        // show the alarm's repeat text
        val repeatingTW = view.findViewById<TextView>(R.id.Repeating)
        // The repeat row's text is taken from the alarm's tone field.
        repeatingTW.setText(alarm.tone)

        return view
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        return 1  // alarms have only one child
    }

    override fun getCombinedChildId(groupId: Long, childId: Long): Long {
        // The combined child id equals the group id, so a child and its group share one id.
        return groupId;
    }

    override fun getCombinedGroupId(groupId: Long): Long {
        return groupId
    }

    override fun onGroupCollapsed(groupPosition: Int) {
        // Only prints; collapsing changes no adapter state.
        print("Collapsed")
    }

    override fun onGroupExpanded(groupPosition: Int) {
        // Only prints; the activity's expand listener handles expansion.
        print("Expanded")
    }

    override fun isEmpty(): Boolean {
        // Reports non-empty even when alarmIds has no entries.
        return false
    }

    override fun registerDataSetObserver(observer: DataSetObserver?) {
        val myDataSetObservers = ConcurrentLinkedQueue<DataSetObserver>()
        if (observer != null)
             myDataSetObservers.add(observer)

    }

    override fun unregisterDataSetObserver(observer: DataSetObserver?) {
        val myDataSetObservers = ConcurrentLinkedQueue<DataSetObserver>()
        if (observer != null)
            myDataSetObservers.remove(observer)
     }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }

    override fun hasStableIds(): Boolean {
        // Ids are positions that shift after a deletion, so they are declared unstable.
        return false
    }

}
