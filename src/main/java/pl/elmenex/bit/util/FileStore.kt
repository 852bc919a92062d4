/*
 * Every put goes through edit and apply, so later gets in the process see the value at once while
 * the disk write happens in the background. Int keys use native int entries. List keys use string
 * entries holding JSON text, which is parsed again on each get.
 */
package pl.elmenex.bit.util

import android.content.Context
import org.json.JSONArray

/**
 * Keeps ints and ordered lists of strings or ints in the app's SharedPreferences. Lists are stored
 * as JSON arrays, so any string survives. A key never written gives the default or an empty list.
 */
class FileStore(context: Context) {

    private val prefs = context.getSharedPreferences("pl.elmenex.bit.FileStore", Context.MODE_PRIVATE)

    /**
     * A key written by a list put holds a string, so reading it here throws ClassCastException.
     */
    fun getInt(key: String, default: Int): Int = prefs.getInt(key, default)

    fun putInt(key: String, value: Int) {
        prefs.edit().putInt(key, value).apply()
    }

    fun getStrings(key: String): List<String> {
        val array = readArray(key) ?: return emptyList()
        return List(array.length()) { array.getString(it) }
    }

    fun putStrings(key: String, values: List<String>) {
        prefs.edit().putString(key, JSONArray(values).toString()).apply()
    }

    fun getInts(key: String): List<Int> {
        val array = readArray(key) ?: return emptyList()
        return List(array.length()) { array.getInt(it) }
    }

    fun putInts(key: String, values: List<Int>) {
        prefs.edit().putString(key, JSONArray(values).toString()).apply()
    }

    private fun readArray(key: String): JSONArray? = prefs.getString(key, null)?.let { JSONArray(it) }
}
