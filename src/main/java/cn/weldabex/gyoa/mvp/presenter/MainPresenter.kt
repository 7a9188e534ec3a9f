/*
 * Connects MainView to MainModel. Each method starts a model call and turns the callbacks into
 * view actions, such as toasts, a progress dialog, opening a downloaded file or reporting a
 * cleared cache. The view is held for the presenter's whole lifetime, and the download and cache
 * callbacks arrive on the main thread as MainModel arranges.
 */
package cn.weldabex.gyoa.mvp.presenter

import android.content.Context
import android.os.Environment

import cn.weldabex.gyoa.mvp.model.MainModel
import cn.weldabex.gyoa.mvp.view.MainView
import cn.weldabex.gyoa.net.callback.SimpleCallback
import cn.weldabex.gyoa.net.entity.App
import cn.weldabex.gyoa.net.entity.Download
import cn.weldabex.gyoa.utils.Utils

import java.io.File

class MainPresenter(private val mainView: MainView) {

    private val mainModel: MainModel

    init {
        mainModel = MainModel()
    }

    fun getLatestApp(tips: Boolean = false) {
        mainModel.getLatestApp(object : SimpleCallback<App>() {
            override fun onSuccess(t: App) {
                mainView.handleApp(t, tips)
            }

            override fun onFailure(code: Int, message: String) {
                super.onFailure(code, message)
                // With tips set, a failure with code 0 is shown as an "already up to date" message
                // and any other code shows the given message. Without tips, the only effect left
                // here is SimpleCallback's own onFailure.
                if (tips) mainView.toast(message = if (code == 0) "你当前已是最新版本" else message)
            }
        })
    }

    fun upgrade(context: Context, url: String?) {
        Utils.download(context, url)
    }

    fun downloadAndOpen(context: Context,
                        url: String,
                        filename: String,
                        extension: String? = null) {
        // For example, the filename report.pdf becomes gyoa/report.pdf under the external storage
        // root. Reusing a name overwrites the earlier download.
        val path = File(File(Environment.getExternalStorageDirectory(), "gyoa"), filename).path
        val download = Download()
        download.path = path
        download.url = url
        mainModel.download(download, object : SimpleCallback<List<File>>() {

            override fun onStart() {
                mainView.showDialog()
            }

            override fun onSuccess(files: List<File>) {
                val file = files.firstOrNull()
                // An empty list means MainModel got an unsuccessful response or caught an
                // exception.
                if (file != null) {
                    Utils.openFile(context, file, extension)
                } else {
                    mainView.toast("下载文件异常，请联系管理员")
                }
            }

            override fun onFailure(code: Int, message: String) {
                // The dialog is dismissed here as well, so that it also closes on the failure
                // path.
                mainView.dismissDialog()
                mainView.toast(message)
            }

            override fun onComplete() {
                mainView.dismissDialog()
            }
        })
    }

    fun clearCache() {
        mainModel.clearCache(object : SimpleCallback<Boolean>() {
            override fun onSuccess(t: Boolean) {
                // Receives false when deleting the home directory threw.
                mainView.handleClearCache(t)
            }
        })
    }
}
