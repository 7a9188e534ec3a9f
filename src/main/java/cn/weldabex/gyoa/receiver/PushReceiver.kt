/*
 * Receives push-service callbacks, mostly logging registration, tag and click results. Shown
 * notifications and text messages carry JSON content. One shared Gson instance parses that content
 * into Push, and the values are then passed to BadgeUtils.
 */
package cn.weldabex.gyoa.receiver

import android.content.Context

import cn.weldabex.gyoa.net.entity.Push
import cn.weldabex.gyoa.utils.BadgeUtils
import cn.weldabex.gyoa.utils.LogUtils

import com.google.gson.Gson
import com.tencent.android.tpush.XGPushBaseReceiver
import com.tencent.android.tpush.XGPushClickedResult
import com.tencent.android.tpush.XGPushRegisterResult
import com.tencent.android.tpush.XGPushShowedResult
import com.tencent.android.tpush.XGPushTextMessage

class PushReceiver : XGPushBaseReceiver() {

    private val gson = Gson()

    override fun onSetTagResult(context: Context?, code: Int, s: String?) {
        LogUtils.debug("onSetTagResult", s)
    }

    override fun onNotifactionShowedResult(context: Context?, result: XGPushShowedResult?) {
        LogUtils.debug("onNotifactionShowedResult", result)
        // Content must be JSON shaped like Push; absent fields keep Push's defaults, so a missing
        // count arrives as 0.
        val push = gson.fromJson(result!!.content, Push::class.java)
        BadgeUtils.createBadge(context!!, push.title, push.content, push.count)
    }

    override fun onDeleteTagResult(context: Context?, code: Int, s: String?) {
        LogUtils.debug("onDeleteTagResult", s)
    }

    override fun onUnregisterResult(context: Context?, code: Int) {

    }

    override fun onRegisterResult(context: Context?, code: Int, result: XGPushRegisterResult?) {
        LogUtils.debug("onRegisterResult", result)
    }

    override fun onTextMessage(context: Context?, message: XGPushTextMessage?) {
        LogUtils.debug("onTextMessage")
        val push = gson.fromJson(message!!.content, Push::class.java)
        // A message flagged self uses the count-only overload; any other message also passes its
        // title and content.
        if (!push.self) {
            BadgeUtils.createBadge(context!!, push.title, push.content, push.count)
        } else {
            BadgeUtils.createBadge(context!!, push.count)
        }
    }

    override fun onNotifactionClickedResult(context: Context?, result: XGPushClickedResult?) {
        LogUtils.debug("onNotifactionClickedResult", result)
    }
}
