/*
 * Translates a tone name into its raw resource id through a fixed table. Any other name, including
 * a different case or extra spaces, falls through to 0, which is never a valid resource id.
 */
package app.alarm

import com.pelmelio.brainwavealarmclock.R

/**
 * Holds no state; PlaylistTask calls it from its Timer thread.
 */
object ToneResolver {

    /**
     * PlaylistTask turns the result into text and passes it to getIdentifier, so an unknown name
     * sends "0" to that lookup.
     */
    fun getRawResourceId(filename: String): Int {
        // Each name matches a file in res/raw, since R.raw fields take the file name without its
        // extension, so a new tone needs both the file and a branch here. PlaylistTask singles out
        // agresive_mix1 and agresive_mix2 by name, so renaming either one stops it from taking the
        // mix path.
        return when (filename) {
            "square1" -> R.raw.square1
            "square2" -> R.raw.square2
            "square3" -> R.raw.square3
            "square4" -> R.raw.square4
            "square5" -> R.raw.square5
            "square6" -> R.raw.square6
            "square7" -> R.raw.square7
            "square8" -> R.raw.square8
            "square9" -> R.raw.square9
            "triangle13_40" -> R.raw.triangle13_40
            "sin100" -> R.raw.sin100
            "triangle40_100" -> R.raw.triangle40_100
            "triangle100" -> R.raw.triangle100
            "sawtooth13_40" -> R.raw.sawtooth13_40
            "sawtooth40_100" -> R.raw.sawtooth40_100
            "square13_40" -> R.raw.square13_40
            "sin13_40" -> R.raw.sin13_40
            "sawtooth100" -> R.raw.sawtooth100
            "sin40_100" -> R.raw.sin40_100
            "square100" -> R.raw.square100
            "square40_100" -> R.raw.square40_100
            "triangle1" -> R.raw.triangle1
            "triangle2" -> R.raw.triangle2
            "triangle3" -> R.raw.triangle3
            "triangle4" -> R.raw.triangle4
            "triangle5" -> R.raw.triangle5
            "triangle6" -> R.raw.triangle6
            "triangle7" -> R.raw.triangle7
            "triangle8" -> R.raw.triangle8
            "triangle9" -> R.raw.triangle9
            "square10" -> R.raw.square10
            "square11" -> R.raw.square11
            "square12" -> R.raw.square12
            "sawtooth10" -> R.raw.sawtooth10
            "sawtooth11" -> R.raw.sawtooth11
            "sawtooth12" -> R.raw.sawtooth12
            "sin1" -> R.raw.sin1
            "sin2" -> R.raw.sin2
            "sin3" -> R.raw.sin3
            "sin4" -> R.raw.sin4
            "sin5" -> R.raw.sin5
            "sin6" -> R.raw.sin6
            "sin7" -> R.raw.sin7
            "sin8" -> R.raw.sin8
            "sin9" -> R.raw.sin9
            "sin10" -> R.raw.sin10
            "sin11" -> R.raw.sin11
            "sin12" -> R.raw.sin12
            "triangle10" -> R.raw.triangle10
            "triangle11" -> R.raw.triangle11
            "triangle12" -> R.raw.triangle12
            "sawtooth1" -> R.raw.sawtooth1
            "sawtooth2" -> R.raw.sawtooth2
            "sawtooth3" -> R.raw.sawtooth3
            "sawtooth4" -> R.raw.sawtooth4
            "sawtooth5" -> R.raw.sawtooth5
            "sawtooth6" -> R.raw.sawtooth6
            "sawtooth7" -> R.raw.sawtooth7
            "sawtooth8" -> R.raw.sawtooth8
            "sawtooth9" -> R.raw.sawtooth9
            "agresive_mix1" -> R.raw.agresive_mix1
            "agresive_mix2" -> R.raw.agresive_mix2
            else -> 0
        }
    }
}
