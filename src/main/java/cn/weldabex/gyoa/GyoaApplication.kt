/*
 * Sets up process-wide state at app start: it records the device manufacturer and the app version
 * in Constants, registers for push, starts crash reporting and initializes the X5 web environment.
 */
package cn.weldabex.gyoa

import android.os.Build
import android.support.multidex.MultiDexApplication

import cn.weldabex.gyoa.common.Constants

import com.tencent.android.tpush.XGPushConfig
import com.tencent.android.tpush.XGPushManager
import com.tencent.bugly.crashreport.CrashReport
import com.tencent.smtt.sdk.QbSdk

class GyoaApplication : MultiDexApplication() {

    override fun onCreate() {
        super.onCreate()
        // Trimmed and upper-cased, so " acme " is stored as "ACME".
        Constants.SYSTEM_NAME = Build.MANUFACTURER.trim().toUpperCase()

        XGPushConfig.enableDebug(this, true)
        XGPushManager.registerPush(this)

        CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", false)

        QbSdk.initX5Environment(this, null)

        getAppVersion()
    }

    fun getAppVersion() {
        try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)

            Constants.VERSION_CODE = packageInfo.versionCode
            Constants.VERSION_NAME = packageInfo.versionName
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
