/*
 * Typed access to one private preferences file. The overload is chosen by the type of the default
 * or value, the file is looked up on every call, and puts apply asynchronously.
 */
package com.sydavik.lzyd.util

import android.content.Context
import android.content.SharedPreferences

/** Int and String values in one SharedPreferences file of the app. */
object PrefsHelper {
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("prefs_helper", Context.MODE_PRIVATE)

    /**
     * Reading a key stored as a String through the Int getter, or the reverse, throws
     * ClassCastException.
     */
    fun get(context: Context, key: String, default: Int): Int = prefs(context).getInt(key, default)

    fun get(context: Context, key: String, default: String): String = prefs(context).getString(key, default) ?: default

    fun put(context: Context, key: String, value: Int) = prefs(context).edit().putInt(key, value).apply()

    fun put(context: Context, key: String, value: String) = prefs(context).edit().putString(key, value).apply()
}
