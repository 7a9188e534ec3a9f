/*
 * Screen-side callbacks for app results, cache-clear outcome, toasts, and showing or hiding a
 * dialog.
 */
package cn.weldabex.gyoa.mvp.view

import cn.weldabex.gyoa.net.entity.App

interface MainView {
    fun handleApp(app: App, tips: Boolean)
    fun handleClearCache(success: Boolean)

    fun toast(message: String?)
    fun showDialog()
    fun dismissDialog()
}
