/*
 * Writes debug logs under the tag "gyoa", serializing objects to JSON with one shared Gson
 * instance.
 */
package cn.weldabex.gyoa.utils

import android.util.Log

import com.google.gson.Gson

object LogUtils {
    private val gson = Gson()

    fun debug(message: String?) {
        Log.d("gyoa", message ?: "null")
    }

    fun debug(o: Any?) {
        Log.d("gyoa", gson.toJson(o))
    }

    fun debug(method: String, o: Any?) {
        Log.d("gyoa", "method:$method,data:${gson.toJson(o)}")
    }
}
