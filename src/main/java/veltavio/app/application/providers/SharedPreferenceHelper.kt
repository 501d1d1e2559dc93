/*
 * Wraps one private SharedPreferences file and keeps a single helper per application object.
 * Writes use apply, and reads return defaults rather than null. getInstance follows the same rule
 * as VolleyController: a different application context builds a new helper, and once one exists a
 * null context reuses it.
 */
package veltavio.app.application.providers

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's stored settings: the token, the signed-in user's profile and the sign-in flags. Once
 * made, getInstance also works with a null context.
 */
class SharedPreferenceHelper private constructor(context: Context) {

    private val preferences: SharedPreferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun put(key: String, value: String) {
        // apply returns before the disk write, yet a read straight after still sees the value,
        // because the in-memory copy is updated first.
        preferences.edit().putString(key, value).apply()
    }

    fun put(key: String, value: Boolean) {
        preferences.edit().putBoolean(key, value).apply()
    }

    /**
     * The stored text, or "" when nothing is stored under key.
     */
    fun getString(key: String): String {
        return preferences.getString(key, "") ?: ""
    }

    /**
     * Without a stored value the caller's default is returned, false when none is given.
     */
    fun getBoolean(key: String, defaultValue: Boolean = false): Boolean {
        return preferences.getBoolean(key, defaultValue)
    }

    /**
     * Removes everything stored, as on log-out.
     */
    fun clear() {
        // apply clears the in-memory copy at once, so a getString right after returns "" even
        // before the file is rewritten.
        preferences.edit().clear().apply()
    }

    companion object {
        private const val PREFERENCES_NAME = "veltavio_preferences"

        private var instance: SharedPreferenceHelper? = null
        private var instanceContext: Context? = null

        /**
         * A new application object (as a test host makes for each test) gets a helper of its own.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context?): SharedPreferenceHelper {
            val appContext = context?.applicationContext
            if (instance == null || (appContext != null && appContext !== instanceContext)) {
                instance = SharedPreferenceHelper(appContext!!)
                instanceContext = appContext
            }
            return instance!!
        }
    }
}
