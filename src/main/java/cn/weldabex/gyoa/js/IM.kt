/*
 * Exposes native app functions to JavaScript running in a WebView. Each @JavascriptInterface
 * method either stores or reads login details in the private "gyoa" SharedPreferences, updates the
 * launcher badge through BadgeUtils, starts IndexActivity, or hands work to the shared
 * MainPresenter. The account written by setAccount is what getUsername and getPassword read back
 * later.
 */
package cn.weldabex.gyoa.js

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.webkit.JavascriptInterface

import cn.weldabex.gyoa.activity.IndexActivity
import cn.weldabex.gyoa.common.Constants
import cn.weldabex.gyoa.mvp.presenter.MainPresenter
import cn.weldabex.gyoa.utils.BadgeUtils

import com.tencent.android.tpush.XGPushManager

import me.leolin.shortcutbadger.ShortcutBadgeException

class IM {

    private val context: Context
    val mainPresenter: MainPresenter
    private val preferences: SharedPreferences

    /**
     * Whether the page now loading is on the host that MainActivity was opened at; only such a page gets the password back.
     */
    @Volatile
    var trusted = false

    constructor(context: Context, mainPresenter: MainPresenter) {
        this.context = context
        this.mainPresenter = mainPresenter
        // All account methods share this one preferences file, so the getters return only the
        // empty default until setAccount has run.
        this.preferences = this.context.getSharedPreferences("gyoa", Context.MODE_PRIVATE)
    }

    @JavascriptInterface
    fun push(title: String, message: String, count: Int) {
        BadgeUtils.createBadge(this.context, title, message, count)
    }

    @JavascriptInterface
    fun setAccount(username: String, password: String) {
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // a getter called right afterwards already sees the new values.
        val editor = this.preferences.edit()
        editor.putString(Constants.USERNAME, username)
        editor.putString(Constants.PASSWORD, password)
        editor.apply()
        // The username is also bound as the XG push account, so pushes can target this user.
        XGPushManager.bindAccount(this.context, username)
    }

    @JavascriptInterface
    fun getUsername(): String {
        return this.preferences.getString(Constants.USERNAME, "")
    }

    @JavascriptInterface
    fun getPassword(): String {
        // While the flag is false, an empty string comes back, so the page cannot tell a withheld
        // password from one that was never stored.
        return if (trusted) this.preferences.getString(Constants.PASSWORD, "") else ""
    }

    @JavascriptInterface
    @Throws(ShortcutBadgeException::class)
    fun clearBadge() {
        BadgeUtils.removeBadge(this.context)
    }

    @JavascriptInterface
    fun updateBadge(count: Int) {
        BadgeUtils.createBadge(this.context, count)
    }

    @JavascriptInterface
    fun changeUrl() {
        val intent = Intent(this.context, IndexActivity::class.java)
        this.context.startActivity(intent)
    }

    @JavascriptInterface
    fun checkUpdate() {
        // Passing true makes the presenter show a toast when the check fails or the app is already
        // current.
        mainPresenter.getLatestApp(true)
    }

    @JavascriptInterface
    fun getVersionName(): String {
        return Constants.VERSION_NAME
    }

    @JavascriptInterface
    fun clearCache() {
        mainPresenter.clearCache()
    }
}
