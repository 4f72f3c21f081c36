package app.alarm

import java.util.Date

/**
 * Alarm record; label is a constructor parameter only and is not kept as a property.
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
    label: String,
    var vibrate: Boolean
)
