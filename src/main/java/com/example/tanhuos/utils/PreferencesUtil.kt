/*
 * App-wide preferences, set in App.onCreate; absent float keys read 0.
 */
package com.example.tanhuos.utils

import android.content.SharedPreferences

object PreferencesUtil {
    lateinit var preferences: SharedPreferences

    fun getFloat(key: String): Float = preferences.getFloat(key, 0f)
}
