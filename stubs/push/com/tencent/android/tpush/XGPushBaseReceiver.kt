/*
 * Stand-in for the XG push SDK's receiver: the push service is not rebuilt. A message is
 * delivered as a broadcast with ACTION and the extras TYPE (one of the TYPE_ values), TITLE,
 * CONTENT, CODE and TAG; onReceive hands it to the matching callback.
 */
package com.tencent.android.tpush

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

abstract class XGPushBaseReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val title = intent.getStringExtra(TITLE)
        val content = intent.getStringExtra(CONTENT)
        val code = intent.getIntExtra(CODE, 0)
        when (intent.getStringExtra(TYPE)) {
            TYPE_TEXT -> onTextMessage(context, XGPushTextMessage(title, content))
            TYPE_SHOWED -> onNotifactionShowedResult(context, XGPushShowedResult(title, content))
            TYPE_CLICKED -> onNotifactionClickedResult(context, XGPushClickedResult(title, content))
            TYPE_REGISTER -> onRegisterResult(context, code, XGPushRegisterResult(content))
            TYPE_UNREGISTER -> onUnregisterResult(context, code)
            TYPE_SET_TAG -> onSetTagResult(context, code, intent.getStringExtra(TAG))
            TYPE_DELETE_TAG -> onDeleteTagResult(context, code, intent.getStringExtra(TAG))
        }
    }

    abstract fun onRegisterResult(context: Context?, code: Int, result: XGPushRegisterResult?)
    abstract fun onUnregisterResult(context: Context?, code: Int)
    abstract fun onSetTagResult(context: Context?, code: Int, s: String?)
    abstract fun onDeleteTagResult(context: Context?, code: Int, s: String?)
    abstract fun onTextMessage(context: Context?, message: XGPushTextMessage?)
    abstract fun onNotifactionClickedResult(context: Context?, result: XGPushClickedResult?)
    abstract fun onNotifactionShowedResult(context: Context?, result: XGPushShowedResult?)

    companion object {
        const val ACTION = "com.tencent.android.tpush.stub.DELIVER"
        const val TYPE = "type"
        const val TITLE = "title"
        const val CONTENT = "content"
        const val CODE = "code"
        const val TAG = "tag"
        const val TYPE_TEXT = "text"
        const val TYPE_SHOWED = "showed"
        const val TYPE_CLICKED = "clicked"
        const val TYPE_REGISTER = "register"
        const val TYPE_UNREGISTER = "unregister"
        const val TYPE_SET_TAG = "setTag"
        const val TYPE_DELETE_TAG = "deleteTag"
    }
}

/**
 * Carries only a title and content; the real SDK's text message also has custom content.
 */
class XGPushTextMessage(val title: String?, val content: String?)

class XGPushShowedResult(val title: String?, val content: String?)

class XGPushClickedResult(val title: String?, val content: String?)

/**
 * Holds only a token; the real SDK's registration result also carries more details, such as the
 * access id.
 */
class XGPushRegisterResult(val token: String?)
