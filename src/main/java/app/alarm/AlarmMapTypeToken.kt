/*
 * Captures the generic type HashMap<Int, AlarmSetting> at runtime so Gson can deserialize into it.
 */
package app.alarm

import com.google.gson.reflect.TypeToken

class AlarmMapTypeToken : TypeToken<HashMap<Int, AlarmSetting>>()
