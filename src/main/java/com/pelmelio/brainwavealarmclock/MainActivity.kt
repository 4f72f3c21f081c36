/*
 * Runs the main alarm screen: it loads a map of alarms stored as JSON in activity-private
 * preferences, shows them in an expandable list through BrainWaveAlarmAdapter, and writes the map
 * back on pause or after each scheduling. Scheduling turns an AlarmSetting into a broadcast
 * PendingIntent for AlarmReceiver whose request code is the alarm id, so the same id always
 * replaces or cancels the same system alarm. addAlarm in the companion takes the activity as a
 * parameter and only edits the in-memory map, while scheduling and resuming rely on the adapter
 * built in onCreate. Menu items and early launches show information dialogs closed by
 * CancelDialogListener, and a playing tone is stopped through ShutdownDialogListener or onPause.
 */
package com.pelmelio.brainwavealarmclock

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.Toast

import app.alarm.AlarmMapTypeToken
import app.alarm.AlarmSetting
import app.alarm.BrainWaveAlarmAdapter
import app.alarm.ExtraTonePlayer
import app.alarm.GroupExpandListener
import app.alarm.OpenTimePickerListener

import com.appodeal.ads.Appodeal
import com.google.gson.Gson

import java.util.Calendar
import java.util.Date
import java.util.HashMap

/**
 * Owns the adapter that holds the alarm map; every method that reads expandableListAdapter must
 * run after onCreate assigns it, or the lateinit access throws.
 */
class MainActivity : Activity() {

    lateinit var expandableListView: ExpandableListView
    lateinit var expandableListAdapter: BrainWaveAlarmAdapter
    lateinit var addAlarmButton: ImageView
    var lastTimestamp: Long = 0
    var lastExpandedGroup = -1
    /**
     * Preferences key under which saveAlarms stores, and onCreate reads, the JSON of the whole
     * alarm map.
     */
    val alarmsKey = "KEY_CONNECTIONS"
    val PREFS_NAME = ""
    var interval = 1500

    /**
     * Always shows the keep-alive toast first. On Android 6.0 (M) and later it asks for exemption
     * from battery optimization unless the package already has it. Earlier versions have no such
     * setting, so they only get the OK toast.
     */
    @SuppressLint("BatteryLife")
    fun requestBatteryExemption() {
        Toast.makeText(this, getString(R.string.please_do_not_kill_app), Toast.LENGTH_LONG).show()
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                val permissionView =
                    LayoutInflater.from(this).inflate(
                        R.layout.permission_dialog,
                        null
                    )
                // Not cancelable, so the user can only leave through OK, which opens the system
                // prompt for this exact package.
                val builder: AlertDialog.Builder =
                    AlertDialog.Builder(this)
                        .setView(permissionView)
                        .setCancelable(false)
                builder.setPositiveButton("OK", object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, id: Int) {
                        val intent = Intent()
                        intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                        intent.data = Uri.parse("package:$packageName")
                        startActivity(intent)
                        dialog.cancel()
                    }
                })
                builder.show()
            } else {
                Toast.makeText(this, getString(R.string.permission_OK), Toast.LENGTH_LONG).show()
            }
        } else {
            Toast.makeText(this, getString(R.string.permission_OK), Toast.LENGTH_LONG).show()
        }
    }

    
    /**
     * Serialises the adapter's whole id-to-AlarmSetting map with Gson and replaces the stored
     * string. apply writes in the background, so the call returns before the disk write finishes.
     */
    fun saveAlarms() {
        val sharedPref = getPreferences(Context.MODE_PRIVATE)
        val editor = sharedPref.edit()

        editor.putString(alarmsKey, Gson().toJson(expandableListAdapter.alarms))
        editor.apply()
    }

    /**
     * Re-registers every alarm in the adapter map with AlarmManager using the same steps as
     * scheduleAlarm, but shows no ad and does not save.
     */
    fun rescheduleAll() {
        for (entry in expandableListAdapter.alarms) {
            // For example, an alarm stored for 07:00 three days ago and checked at 09:00 today
            // gets four one-day steps and lands on 07:00 tomorrow. A time already in the future is
            // left unchanged.
            val calAlarm = Calendar.getInstance()
            calAlarm.time = entry.value.time
            // move the alarm forward day by day until it lies in the future
            while (Calendar.getInstance().timeInMillis > calAlarm.timeInMillis) {
                calAlarm.add(Calendar.DATE, 1)
            }

            val alarmMgr = getSystemService(Context.ALARM_SERVICE) as AlarmManager

            val alarmIntent = Intent(this, AlarmReceiver::class.java)
            alarmIntent.putExtra("delta", entry.value.hour)
            alarmIntent.putExtra("theta", entry.value.minute)
            alarmIntent.putExtra("alfa", entry.value.repeatDays)
            alarmIntent.putExtra("soundType", entry.value.label)
            alarmIntent.putExtra("additionalRingtone", entry.value.volume)
            alarmIntent.putExtra("idToChange", entry.value.id)
            // The request code is the alarm id, and extras do not count toward PendingIntent
            // identity. Rebuilding this intent for the same id therefore yields the same
            // PendingIntent: FLAG_UPDATE_CURRENT swaps in the new extras, and cancel below removes
            // the earlier registration. FLAG_IMMUTABLE is required from Android 12.
            val alarmPendingIntent = PendingIntent.getBroadcast(applicationContext, entry.value.id, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val receiver = ComponentName(this, AlarmReceiver::class.java)
            if(entry.value.enabled) {
                // Makes sure the AlarmReceiver component is enabled before the broadcast is due.
                // DONT_KILL_APP stops the package manager from killing the running app for this
                // change.
                packageManager.setComponentEnabledSetting(
                    receiver,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP
                )
                // From M on, this registers one exact alarm that may fire even in Doze and does
                // not repeat. Older versions get an alarm repeating every INTERVAL_DAY from the
                // same start, which the system may deliver inexactly from KitKat on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    alarmMgr.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        calAlarm.timeInMillis,
                        alarmPendingIntent
                    )
                } else {
                    alarmMgr.setRepeating(
                        AlarmManager.RTC_WAKEUP,
                        calAlarm.timeInMillis,
                        AlarmManager.INTERVAL_DAY,
                        alarmPendingIntent
                    )
                }
            } else {
                // Disabled alarms are cancelled rather than skipped, so one registered earlier
                // under this id stops firing.
                alarmMgr.cancel(alarmPendingIntent)
            }
        }
    }

    /**
     * Schedules one alarm the same way rescheduleAll does for each entry, after showing an
     * interstitial ad if one is already loaded. It then saves the whole map so the change survives
     * a restart.
     */
    fun scheduleAlarm(alarm: AlarmSetting) {

        if (Appodeal.isLoaded(Appodeal.INTERSTITIAL)) {
            Appodeal.show(this, Appodeal.INTERSTITIAL)
        }
        val alarmMgr = getSystemService(Context.ALARM_SERVICE) as AlarmManager

        val calAlarm = Calendar.getInstance()
        calAlarm.time = alarm.time
        // move the alarm forward day by day until it lies in the future
        while (Calendar.getInstance().timeInMillis > calAlarm.timeInMillis) {
            calAlarm.add(Calendar.DATE, 1)
        }

        val alarmIntent = Intent(this, AlarmReceiver::class.java)
        alarmIntent.putExtra("delta", alarm.hour)
        alarmIntent.putExtra("theta", alarm.minute)
        alarmIntent.putExtra("alfa", alarm.repeatDays)
        alarmIntent.putExtra("soundType", alarm.label)
        alarmIntent.putExtra("additionalRingtone", alarm.volume)
        alarmIntent.putExtra("idToChange", alarm.id)
        val alarmPendingIntent = PendingIntent.getBroadcast(applicationContext, alarm.id, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val receiver = ComponentName(this, AlarmReceiver::class.java)
        if(alarm.enabled) {
            packageManager.setComponentEnabledSetting(
                receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP
            )
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmMgr.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    calAlarm.timeInMillis,
                    alarmPendingIntent
                )
            } else {
                alarmMgr.setRepeating(
                    AlarmManager.RTC_WAKEUP,
                    calAlarm.timeInMillis,
                    AlarmManager.INTERVAL_DAY,
                    alarmPendingIntent
                )
            }
        } else {
            alarmMgr.cancel(alarmPendingIntent)
        }

        saveAlarms()
    }




    companion object {
        /**
         * Adds a new enabled alarm to the adapter's id list and map and redraws the list. It
         * neither schedules nor saves, so the map reaches storage on the next saveAlarms call, for
         * example from onPause. Returns false if any step throws.
         */
        fun  addAlarm(activity: MainActivity, time: Date): Boolean {
            if (Appodeal.isLoaded(Appodeal.INTERSTITIAL)) {
                Appodeal.show(activity, Appodeal.INTERSTITIAL)
            }
            try {
                // Each of the three values is drawn uniformly from 0 to 3 inclusive, giving four
                // possible values each.
                val delta = (0..3).random()
                val theta = (0..3).random()
                val alfa = (0..3).random()
                // Keeps only the low 32 bits of the current time, so the id can be negative. It
                // serves as map key, list group id and PendingIntent request code.
                val id = System.currentTimeMillis().toInt()
                activity.expandableListAdapter.alarmIds.add(id)

                val repeatText =
                    activity.getString(R.string.every_day)
                val soundType = "square"
                activity.expandableListAdapter.alarms[id] = (
                        AlarmSetting(
                            id,
                            time,
                            true,
                            repeatText,
                            delta,
                            theta,
                            alfa,
                            "",
                            0,
                            soundType,
                            true
                        ))
                // Makes the list redraw its rows from the adapter's updated data.
                activity.expandableListView.invalidateViews()
                return true
            } catch (ex: Exception) {

                return false
            }
        }

    }

    /**
     * Builds the view and the adapter from stored alarms and starts ads. It then shows the battery
     * request and, on early launches, a warning dialog.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        expandableListView = findViewById(R.id.expandableListView)

        // Starts empty, so if reading or parsing the stored JSON throws, the list opens with no
        // alarms instead of crashing.
        var savedAlarms = HashMap<Int, AlarmSetting>()
        try {
            val sharedPref = getPreferences(Context.MODE_PRIVATE)
            val alarmsJson = sharedPref.getString(alarmsKey, null)
            // Supplies the full generic map type, so Gson can rebuild Int keys and AlarmSetting
            // values even though JSON object keys are strings.
            val type = AlarmMapTypeToken().type
            savedAlarms = Gson().fromJson(alarmsJson, type)
        } catch (ex: Exception) {
            Log.d("loadAlarms", "error")
        }

        // Group ids follow the HashMap's iteration order, which is not the order the alarms were
        // added.
        val groupList = mutableListOf<Int>()
        for (entry in savedAlarms) {
            groupList.add(entry.value.id)
        }

        expandableListAdapter = BrainWaveAlarmAdapter(this, groupList, savedAlarms, this)
        expandableListView.setAdapter(expandableListAdapter)
        expandableListView.setOnGroupExpandListener(GroupExpandListener(this))

        addAlarmButton = findViewById(R.id.addAlarm)


        addAlarmButton.setOnClickListener(OpenTimePickerListener(this))

        // Initialisation has to happen before the banner is shown on the next line.
        Appodeal.initialize(this, "", 7, false)

        Appodeal.show(this, Appodeal.BANNER_BOTTOM)


        val settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Counts how many times the warning dialog has been shown across launches. It is shown
        // while the count is below 8, so on the first eight creations of this activity (stored
        // values 0 to 7), then never again.
        val warningShown  = settings.getInt("warningShown", 0)
        // Runs on every creation, so on early launches this dialog and the warning dialog below
        // can be stacked.
        requestBatteryExemption()
        if(warningShown < 8) {
            Toast.makeText(this, getString(R.string.please_do_not_kill_app), Toast.LENGTH_LONG).show()
            val permissionView = LayoutInflater.from(this)
                .inflate(R.layout.warning_dialog, null)
            val builder: AlertDialog.Builder = AlertDialog.Builder(this)
                .setView(permissionView)
                .setCancelable(false)
            builder.setPositiveButton("OK", CancelDialogListener.INSTANCE)
            builder.show()
            val editor = settings.edit()
            editor.putInt("warningShown", warningShown+1)
            editor.apply()
        }
    }



    /**
     * Returning true makes the inflated menu visible.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        val inflater: MenuInflater = menuInflater
        inflater.inflate(R.menu.main_menu, menu)
        return true
    }

    /**
     * Each information item shows its layout in a dialog that, unlike the battery one, stays
     * cancelable, and the shared CancelDialogListener closes it on OK. Returning true marks the
     * item as handled; unknown ids fall through to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.aboutAutomateTunning -> {
                val permissionView =
                    LayoutInflater.from(this).inflate(
                        R.layout.about_automatic_tunning,
                        null
                    )
                val builder: AlertDialog.Builder =
                    AlertDialog.Builder(this)
                        .setView(permissionView)
                builder.setPositiveButton("OK", CancelDialogListener.INSTANCE)
                builder.show()
                true
            }
            R.id.aboutBrainWaves -> {
                val permissionView =
                    LayoutInflater.from(this).inflate(
                        R.layout.about_brain_waves_dialog,
                        null
                    )
                val builder: AlertDialog.Builder =
                    AlertDialog.Builder(this)
                        .setView(permissionView)
                builder.setPositiveButton("OK", CancelDialogListener.INSTANCE)
                builder.show()
                true
            }
            R.id.instructions -> {
                val permissionView =
                    LayoutInflater.from(this).inflate(
                        R.layout.instruction,
                        null
                    )
                val builder: AlertDialog.Builder =
                    AlertDialog.Builder(this)
                        .setView(permissionView)
                builder.setPositiveButton("OK", CancelDialogListener.INSTANCE)
                builder.show()
                true
            }
            // Lets the user rerun the battery-optimization check at any time.
            R.id.permissionCheck -> {
                requestBatteryExemption()
                true
            }
            R.id.wakeupphase -> {
                val permissionView =
                    LayoutInflater.from(this).inflate(
                        R.layout.wakeup_phases,
                        null
                    )
                val builder: AlertDialog.Builder =
                    AlertDialog.Builder(this)
                        .setView(permissionView)
                builder.setPositiveButton("OK", CancelDialogListener.INSTANCE)
                builder.show()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }




    /**
     * Persists the map every time the activity leaves the foreground, after which the system may
     * kill the process. It also stops a playing tone so it does not continue behind other apps.
     */
    override fun onPause() {
        super.onPause()

        saveAlarms()
        if(ExtraTonePlayer.player.isPlaying) {
            ExtraTonePlayer.stopPlayback()
        }

    }

    override fun onResume() {
        super.onResume()


        // -1 marks an absent extra. The intent read here is the one that started the activity.
        val idToChange = intent.getIntExtra("idToChange", -1)
        if(idToChange != -1) {
            ExtraTonePlayer.stopPlayback()
            val alarm: AlarmSetting? = expandableListAdapter.alarms[idToChange]
            // Only an alarm found in the map with vibrate set gets new random values from 0 to 3
            // for hour, minute and repeatDays. It is then scheduled again, which also saves the
            // map; any other alarm is left as it is.
            if (alarm != null && alarm.vibrate) {
                val delta = (0..3).random()
                val theta = (0..3).random()
                val alfa = (0..3).random()
                alarm.hour = delta
                alarm.minute = theta
                alarm.repeatDays = alfa
                scheduleAlarm(alarm)
            }
            intent.removeExtra("idToChange")   // Handled once, not again on a later resume.
        }

        // If a tone is still playing on resume, a dialog that back or an outside touch cannot
        // dismiss offers only the shutdown button, which stops playback.
        if(ExtraTonePlayer.player.isPlaying) {
            val builder: AlertDialog.Builder = AlertDialog.Builder(this).setCancelable(false)
            builder.setPositiveButton(
                R.string.shutdown_alarm,
                ShutdownDialogListener.INSTANCE
            )
            builder.create()
            builder.show()
        }
    }
}
