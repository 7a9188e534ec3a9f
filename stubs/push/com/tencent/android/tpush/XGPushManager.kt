/*
 * Stand-in for the XG push SDK, which no registry serves: registration and account binding are
 * only recorded here, and messages reach the app as the broadcasts XGPushBaseReceiver reads.
 */
package com.tencent.android.tpush

import android.content.Context

object XGPushConfig {
    var debug = false
        private set

    @JvmStatic
    fun enableDebug(context: Context, debug: Boolean) {
        this.debug = debug
    }
}

object XGPushManager {
    var registered: String? = null
        private set
    var account: String? = null
        private set

    @JvmStatic
    fun registerPush(context: Context) {
        // Only stores the package name; the real SDK contacts its push service to register the
        // device.
        registered = context.packageName
    }

    @JvmStatic
    fun bindAccount(context: Context, account: String) {
        this.account = account
    }
}
