/*
 * Reads once, at construction, the boolean stored under SimilarLettersPreferenceKey.key,
 * defaulting to true when it is absent.
 */
package dralalio.launcher.savesystem

import android.content.SharedPreferences

class WeatherProvider(prefs: SharedPreferences) {
    val enabled: Boolean = prefs.getBoolean(SimilarLettersPreferenceKey.key, true)
}
