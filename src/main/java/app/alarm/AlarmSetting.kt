package app.alarm

import java.util.Date

/**
 * Alarm record; label holds the sound type.
 */
class AlarmSetting(
    var id: Int,
    var time: Date,
    var enabled: Boolean,
    var tone: String?,
    var hour: Int,
    var minute: Int,
    var repeatDays: Int,
    var labelText: String?,
    var volume: Int,
    var label: String,
    var vibrate: Boolean
)
