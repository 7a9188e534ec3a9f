/*
 * Wraps Android runtime permission checks. It exposes manifest permission names as constants along
 * with API level checks. getDenyPermissions returns the requested permissions that are currently
 * denied, or null below API 23, where permissions are granted at install. requestPermissions uses
 * that result only to decide whether to show the system request at all, and then asks for the full
 * list.
 */
package cn.weldabex.gyoa.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat

import org.apache.commons.collections4.CollectionUtils
import org.apache.commons.lang3.ArrayUtils

object PermissionUtils {

    /**
     * These alias the Manifest.permission strings so callers can pass them into getDenyPermissions
     * and requestPermissions.
     */
    val ACCESS_COARSE_LOCATION = Manifest.permission.ACCESS_COARSE_LOCATION
    val ACCESS_FINE_LOCATION = Manifest.permission.ACCESS_FINE_LOCATION
    val ADD_VOICEMAIL = Manifest.permission.ADD_VOICEMAIL
    val READ_SMS = Manifest.permission.READ_SMS
    val READ_EXTERNAL_STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE
    val READ_PHONE_STATE = Manifest.permission.READ_PHONE_STATE
    val READ_CALL_LOG = Manifest.permission.READ_CALL_LOG
    val READ_CONTACTS = Manifest.permission.READ_CONTACTS
    val READ_CALENDAR = Manifest.permission.READ_CALENDAR
    val RECEIVE_MMS = Manifest.permission.RECEIVE_MMS
    val RECEIVE_SMS = Manifest.permission.RECEIVE_SMS
    val RECEIVE_WAP_PUSH = Manifest.permission.RECEIVE_WAP_PUSH
    val RECORD_AUDIO = Manifest.permission.RECORD_AUDIO
    val CALL_PHONE = Manifest.permission.CALL_PHONE
    val PROCESS_OUTGOING_CALLS = Manifest.permission.PROCESS_OUTGOING_CALLS
    val USE_SIP = Manifest.permission.USE_SIP
    val WRITE_CALL_LOG = Manifest.permission.WRITE_CALL_LOG
    val WRITE_CONTACTS = Manifest.permission.WRITE_CONTACTS
    val WRITE_CALENDAR = Manifest.permission.WRITE_CALENDAR
    val GET_ACCOUNTS = Manifest.permission.GET_ACCOUNTS
    val SEND_SMS = Manifest.permission.SEND_SMS
    val CAMERA = Manifest.permission.CAMERA
    val WRITE_EXTERNAL_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE
    val REQUEST_INSTALL_PACKAGES = Manifest.permission.REQUEST_INSTALL_PACKAGES

    /**
     * True from API 23, the level where runtime permission checks start.
     */
    val isOverM: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M

    val isOverO: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

    /**
     * Returns null below API 23, and an empty array when everything is granted; for example,
     * asking for CAMERA and RECORD_AUDIO with only CAMERA granted returns [RECORD_AUDIO].
     */
    fun getDenyPermissions(context: Context, vararg permissions: String): Array<String?>? {
        if (!isOverM) {
            return null
        }
        val denyPermissions = arrayListOf<String?>()
        for (permission in permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED) {
                denyPermissions.add(permission)
            }
        }
        // Copies the list into an array of the same size; the entries are never null, despite the
        // nullable element type.
        val results = arrayOfNulls<String>(CollectionUtils.size(denyPermissions))
        for (i in 0 until results.size) {
            results[i] = denyPermissions[i]
        }
        return results
    }

    fun requestPermissions(activity: Activity, permissions: Array<String>, requestCode: Int) {
        // isNotEmpty is false for both null and an empty array, so nothing is requested below API
        // 23 or when all are granted; otherwise the whole array is requested, already granted
        // permissions included, under requestCode.
        if (ArrayUtils.isNotEmpty(getDenyPermissions(activity, *permissions))) {
            ActivityCompat.requestPermissions(activity, permissions, requestCode)
        }
    }
}
