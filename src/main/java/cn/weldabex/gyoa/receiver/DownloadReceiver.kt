/*
 * Responds to every broadcast it receives by calling Utils.install with the context, without
 * reading the intent.
 */
package cn.weldabex.gyoa.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import cn.weldabex.gyoa.utils.Utils

class DownloadReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        Utils.install(context!!)
    }
}
