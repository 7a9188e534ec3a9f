/*
 * Hosts a web page in a WebView and connects it to the phone: downloads, tel and sms links, file
 * pickers and camera capture are handled natively. It also implements the presenter's view
 * callbacks for the wait dialog, toasts, upgrade prompts and cache clearing. When the page opens a
 * file chooser, the callback is stored and a picker or the camera is launched. onActivityResult
 * then turns the result into a Uri, which onReceiveValue hands back to the page. Back navigation
 * uses its own stack of URLs: onPageFinished records or trims the stack, and onBackPressed pops it
 * and reloads the new top with the pop flag set. A second back press with an empty stack exits
 * only while the countdown timer keeps exit true.
 */
package cn.weldabex.gyoa.activity

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v7.app.AppCompatActivity
import android.view.Window
import android.view.WindowManager
import android.widget.Toast

import cn.weldabex.gyoa.R
import cn.weldabex.gyoa.common.Constants
import cn.weldabex.gyoa.common.RequestCode
import cn.weldabex.gyoa.common.ResultCode
import cn.weldabex.gyoa.dialog.UpgradeDialog
import cn.weldabex.gyoa.dialog.WaitDialog
import cn.weldabex.gyoa.js.IM
import cn.weldabex.gyoa.mvp.presenter.MainPresenter
import cn.weldabex.gyoa.mvp.view.MainView
import cn.weldabex.gyoa.net.RetrofitManager
import cn.weldabex.gyoa.net.entity.App
import cn.weldabex.gyoa.utils.CountDownTimer
import cn.weldabex.gyoa.utils.FileUtil
import cn.weldabex.gyoa.utils.LogUtils
import cn.weldabex.gyoa.utils.PermissionUtils
import cn.weldabex.gyoa.utils.Utils

import com.google.gson.Gson
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.sdk.DownloadListener
import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.PermissionListener

import java.io.File
import java.net.URLDecoder
import java.util.Stack
import java.util.regex.Pattern

import kotlinx.android.synthetic.main.activity_main.*

import org.apache.commons.io.FileUtils
import org.apache.commons.lang3.StringUtils

class MainActivity : AppCompatActivity(), MainView {
    /**
     * Starting address; its host decides each page's trusted flag, and it is never pushed onto
     * urls.
     */
    private var url: String? = null
    /**
     * Single-Uri callback from the older openFileChooser path; used only when filePathCallback is
     * null.
     */
    private var valueCallback: ValueCallback<Uri>? = null
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * File the camera is told to write into; read back when the capture result carries no data
     * Uri.
     */
    private var takePicturePath: File? = null
    private lateinit var mainPresenter: MainPresenter
    private lateinit var im: IM
    private var waitDialog: WaitDialog? = null

    /**
     * 需要动态申请的权限
     */
    private lateinit var permissions: Array<String>

    /**
     * 是否点击了退出按钮
     */
    private var exit: Boolean = false
    /**
     * 计时器
     */
    private lateinit var countDownTimer: CountDownTimer

    /**
     * Pages visited after the start page, with the current page on top; this replaces the
     * WebView's own history for back presses.
     */
    private val urls = Stack<String>()
    /**
     * Set by onBackPressed so the reload it triggers is neither recorded nor used to trim urls;
     * cleared after every finished load.
     */
    private var pop = false

    /**
     * One WaitDialog is created lazily and reused for every show.
     */
    override fun showDialog() {
        if (waitDialog == null) {
            waitDialog = WaitDialog(this)
        }
        waitDialog!!.show()
    }

    override fun dismissDialog() {
        if (waitDialog != null) {
            waitDialog!!.dismiss()
        }
    }

    override fun toast(message: String?) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    /**
     * For example, a server version of 12 against a local VERSION_CODE of 11 shows the upgrade
     * dialog, and confirming passes app.url to the presenter. A version that is equal or lower
     * only shows a toast, and only when tips is true.
     */
    override fun handleApp(app: App, tips: Boolean) {
        if (app.version > Constants.VERSION_CODE) {
            val upgradeDialog = UpgradeDialog(this)
            upgradeDialog.show(app.description, object : UpgradeDialog.OnClickListener {
                override fun onClick(upgradeDialog: UpgradeDialog, confirm: Boolean) {
                    if (confirm) {
                        mainPresenter.upgrade(this@MainActivity, app.url)
                    }
                }
            })
        } else if (tips) {
            toast("你当前已是最新版本")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The presenter must exist before init(), which hands it to IM; the result of getLatestApp
        // comes back through handleApp.
        mainPresenter = MainPresenter(this)
        mainPresenter.getLatestApp()

        countDownTimer = CountDownTimer()
        // While the countdown runs, exit stays true, and onFinish clears it, so onBackPressed
        // finishes the activity only if the second press comes inside that window.
        countDownTimer.setOnCountDownListener(object : CountDownTimer.OnCountDownListener {
            override fun onTick(remain: Long) {
                exit = true
            }

            override fun onFinish() {
                exit = false
            }
        })

        // requestFeature has to run before setContentView; this progress feature is what
        // setProgress in onProgressChanged drives.
        window.requestFeature(Window.FEATURE_PROGRESS)
        setContentView(R.layout.activity_main)
        init()

        // Runtime permissions are requested only on Android 6.0 and later; denials are reported by
        // MainPermissionListener.
        if (PermissionUtils.isOverM) {
            if (PermissionUtils.isOverO) {
                permissions = arrayOf(PermissionUtils.WRITE_EXTERNAL_STORAGE, PermissionUtils.CAMERA, PermissionUtils.CALL_PHONE, PermissionUtils.SEND_SMS, PermissionUtils.READ_CONTACTS,PermissionUtils.READ_EXTERNAL_STORAGE)
            } else if (PermissionUtils.isOverM) {
                // 6.0 权限
                permissions = arrayOf(PermissionUtils.WRITE_EXTERNAL_STORAGE, PermissionUtils.CAMERA, PermissionUtils.CALL_PHONE, PermissionUtils.SEND_SMS, PermissionUtils.READ_CONTACTS,PermissionUtils.READ_EXTERNAL_STORAGE)
            }

            AndPermission.with(this).requestCode(RequestCode.MAIN).permission(permissions).callback(
                    MainPermissionListener()
            ).start()
        }
    }

    /**
     * Without a "url" extra, the page falls back to RetrofitManager.HOST followed by "pda/".
     */
    fun init() {
        url = intent.getStringExtra("url")
        if (url == null) {
            url = RetrofitManager.HOST + "pda/"
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED)

        web.setDownloadListener(WebViewDownloadListener())
        val webSettings = web.settings
        webSettings.defaultTextEncodingName = "UTF-8"
        webSettings.javaScriptEnabled = true
        // Pages loaded from file URLs cannot read other files or other origins, while general file
        // and content access stay enabled.
        webSettings.setAllowFileAccessFromFileURLs(false)
        webSettings.setAllowUniversalAccessFromFileURLs(false)
        webSettings.setAllowFileAccess(true)
        webSettings.setAllowContentAccess(true)
        webSettings.databaseEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.setAppCacheEnabled(true)
        webSettings.savePassword = true
        webSettings.saveFormData = true
        webSettings.useWideViewPort = true
        webSettings.loadsImagesAutomatically = true
        webSettings.setSupportZoom(true)
        webSettings.builtInZoomControls = true
        webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        webSettings.loadWithOverviewMode = true
        im = IM(this, mainPresenter)
        web.addJavascriptInterface(im, "im")
        web.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                im.trusted = StringUtils.equals(Uri.parse(url).host, Uri.parse(this@MainActivity.url).host)
            }

            // The stack is trimmed back to an earlier page when that page loads again. For
            // example, with [A, B, C], finishing A again finds index 0 and removes B and C,
            // leaving [A].
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                if (!pop) {
                    if (!StringUtils.equals(url, this@MainActivity.url)) {
                        if (!urls.contains(url)) {
                            urls.add(url)
                        } else {
                            val index = urls.indexOf(url)
                            val temp = ArrayList<String>()
                            for (i in (index + 1) until urls.size) {
                                temp.add(urls[i])
                            }
                            urls.removeAll(temp)
                        }
                    }
                }
                pop = false
                LogUtils.debug(Gson().toJson(urls))
            }

            // The request-based overload delegates to the string overload below.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    shouldOverrideUrlLoading(view, request!!.url.toString())
                } else {
                    shouldOverrideUrlLoading(view, request!!.toString())
                }
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (url!!.matches("^tel://\\d+$".toRegex())) {
                    val pattern = Pattern.compile("\\d+")
                    val matcher = pattern.matcher(url)
                    if (matcher.find()) {
                        val phone = matcher.group()
                        Utils.call(this@MainActivity, phone)
                    }
                    return true
                }
                if (url.matches("^sms://\\d+$".toRegex())) {
                    val pattern = Pattern.compile("\\d+")
                    val matcher = pattern.matcher(url)
                    if (matcher.find()) {
                        val phone = matcher.group()
                        Utils.sendSMS(this@MainActivity, phone)
                    }
                    return true
                }
                return super.shouldOverrideUrlLoading(view, url)
            }
        }
        web.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // newProgress runs from 0 to 100, while window progress runs from 0 to 10000,
                // hence the factor of 100.
                setProgress(newProgress * 100)
            }

            // Returning true commits to answering filePathCallback later through onActivityResult.
            // Capture mode opens the camera, and otherwise the first accept type is used when it
            // is not blank.
            override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?): Boolean {
                this@MainActivity.filePathCallback = filePathCallback!!
                if (fileChooserParams != null) {
                    if (fileChooserParams.isCaptureEnabled) {
                        takePicture()
                    } else if (StringUtils.isNotBlank(fileChooserParams.acceptTypes[0])) {
                        chooseFile(fileChooserParams.acceptTypes[0])
                    } else {
                        chooseFile()
                    }
                } else {
                    chooseFile()
                }
                return true
            }

            // The older chooser signature opens the camera only when both acceptType and capture
            // are non-blank.
            override fun openFileChooser(valueCallback: ValueCallback<Uri>, acceptType: String, capture: String) {
                this@MainActivity.valueCallback = valueCallback
                if (StringUtils.isNotBlank(acceptType) && StringUtils.isNotBlank(capture)) {
                    takePicture()
                } else if (StringUtils.isNotBlank(acceptType)) {
                    chooseFile(acceptType)
                } else {
                    chooseFile()
                }
            }
        }
        web.loadUrl(url)
    }

    /**
     * The photo gets a timestamped .jpg name in FileUtil.mediaDirectory, and its Uri is passed as
     * EXTRA_OUTPUT so the camera writes there.
     */
    fun takePicture() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        takePicturePath = File(FileUtil.mediaDirectory, "${System.currentTimeMillis()}.jpg")
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Utils.createUri(this, takePicturePath!!))
        startActivityForResult(intent, RequestCode.TAKE_PICTURE)
    }

    fun chooseFile(acceptType: String = "*/*") {
        val intent: Intent
        if (acceptType == "image/*") {
            intent = Intent(this@MainActivity, ChooseImageActivity::class.java)
        } else {
            intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = acceptType
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
        }
        startActivityForResult(intent, RequestCode.FILE)
    }

    /**
     * FILE requests are answered whatever the result code: the custom CHOOSE_FILE and CHOOSE_IMAGE
     * codes carry a path under Constants.PATH, and any other code uses data.data or Uri.EMPTY. A
     * camera result counts only with RESULT_OK.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RequestCode.FILE) {
            if (resultCode == ResultCode.CHOOSE_FILE) {
                val path = data!!.getStringExtra(Constants.PATH)
                onReceiveValue(Utils.createUri(this, File(path)))
            } else if (resultCode == ResultCode.CHOOSE_IMAGE) {
                val path = data!!.getStringExtra(Constants.PATH)
                onReceiveValue(Utils.createUri(this, File(path)))
            } else {
                val uri = if (data == null) {
                    Uri.EMPTY
                } else {
                    getUri(data.data)
                }
                onReceiveValue(uri)
            }
        } else if (resultCode == android.app.Activity.RESULT_OK) {
            if (requestCode == RequestCode.TAKE_PICTURE) {
                val uri = if (data?.data != null) {
                    getUri(data.data)
                } else {
                    Utils.createUri(this, takePicturePath!!)
                }
                onReceiveValue(uri)
            }
        } else {
            // Any non-OK result outside FILE answers the page with Uri.EMPTY, so the pending
            // chooser callback is still completed.
            onReceiveValue(Uri.EMPTY)
        }
    }

    private fun getUri(uri: Uri): Uri {
        val fileUri: Uri
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val contentPath = Utils.getContentPath(this@MainActivity, uri) ?: return uri
            fileUri = Uri.fromFile(File(contentPath))
        } else {
            val path = Utils.getDataColumn(this@MainActivity, uri) ?: return uri
            val file = File(path)
            fileUri = Utils.createUri(this@MainActivity, file)
        }
        return fileUri
    }

    /**
     * filePathCallback takes priority whenever it has been set, and the single Uri is wrapped in a
     * one-element array.
     */
    private fun onReceiveValue(uri: Uri) {
        if (this.filePathCallback != null) {
            /**
             * 选完之后点击确定才执行
             */
            this.filePathCallback!!.onReceiveValue(arrayOf(uri))
        } else {
            this.valueCallback!!.onReceiveValue(uri)
        }
    }

    /**
     * Clears the WebView's cache, form data, history, search matches and SSL choices, then shows
     * the success toast.
     */
    override fun handleClearCache(success: Boolean) {
        web.clearFocus()
        web.clearCache(true)
        web.clearFormData()
        web.clearHistory()
        web.clearMatches()
        web.clearSslPreferences()
        web.clearAnimation()
        toast("清空本地缓存数据成功")
    }

    /**
     * The current page is popped, then the new top is reloaded with pop set: [A, B] becomes [A]
     * and A loads. With only [A], the stack empties and the exit prompt appears instead, and the
     * start page is not reloaded.
     */
    override fun onBackPressed() {
        if (!urls.empty()) {
            urls.pop()
        }
        if (!urls.empty()) {
            pop = true
            web.loadUrl(urls.peek())
        } else {
            if (!exit) {
                exit = true
                toast("再次点击即可退出")
                countDownTimer.start()
            } else {
                finish()
            }
        }
    }

    /**
     * Cancelling the timer stops its listener from firing after the activity is gone.
     */
    override fun onDestroy() {
        countDownTimer.cancel()
        super.onDestroy()
    }

    inner class WebViewDownloadListener : DownloadListener {
        override fun onDownloadStart(url: String, userAgent: String, contentDisposition: String, mimetype: String, contentLength: Long) {
            try {
                val file = File(Environment.getExternalStorageDirectory(), "gyoa")
                FileUtils.forceMkdir(file)
                // The file name comes from the attachmentName query parameter:
                // "...?id=7&attachmentName=report%20v1.pdf" yields "report%20v1.pdf", which
                // decodes to "report v1.pdf". A URL without "?" is scanned whole.
                val suffix = url.substring(url.lastIndexOf("?") + 1)
                val segments = suffix.split("&")
                var name: String? = null
                for (segment in segments) {
                    if (segment.contains("attachmentName")) {
                        name = segment.split("=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[1]
                        break
                    }
                }
                if (StringUtils.isBlank(name)) {
                    try {
                        // The fallback uses the part after the first underscore of the last path
                        // segment, so ".../123_plan.doc" gives "plan.doc". With no underscore, the
                        // index error is caught and the whole segment is used.
                        name = url.substring(url.lastIndexOf("/") + 1).split("_")[1]
                    } catch (e: Exception) {
                        name = url.substring(url.lastIndexOf("/") + 1)
                    }
                    if (StringUtils.isBlank(name)) {
                        throw NullPointerException()
                    }
                }
                val title = URLDecoder.decode(name, "UTF-8")
                val path = File(file, title)
                // Canonical paths keep the decoded name inside the gyoa directory, so a name such
                // as "../x" throws and ends in the error toast.
                if (!path.canonicalPath.startsWith(file.canonicalPath + File.separator)) {
                    throw IllegalArgumentException(title)
                }
                // A file already on disk is opened directly; otherwise the presenter downloads it
                // and then opens it.
                if (path.exists()) {
                    Utils.openFile(this@MainActivity, path, mimetype)
                } else {
                    mainPresenter.downloadAndOpen(this@MainActivity, url, title, mimetype)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(this@MainActivity, "下载文件异常，请联系管理员", Toast.LENGTH_LONG).show()
            }

        }
    }

    /**
     * Only denials are acted on, with one toast per denied permission.
     */
    inner class MainPermissionListener : PermissionListener {
        override fun onSucceed(requestCode: Int, grantPermissions: List<String>) {

        }

        override fun onFailed(requestCode: Int, deniedPermissions: List<String>) {
            for (deniedPermission in deniedPermissions) {
                toast(getDeniedPermissionTips(deniedPermission))
            }
        }

        /**
         * A permission with no matching entry returns null, so its toast has no text.
         */
        fun getDeniedPermissionTips(deniedPermission: String): String? {
            var result: String? = null
            if (deniedPermission == PermissionUtils.WRITE_EXTERNAL_STORAGE) {
                result = "您已拒绝了文件写入的权限"
            } else if (deniedPermission == PermissionUtils.READ_EXTERNAL_STORAGE) {
                result = "您已拒绝了文件读取的权限"
            } else if (deniedPermission == PermissionUtils.CALL_PHONE) {
                result = "您已拒绝了拨号的权限"
            } else if (deniedPermission == PermissionUtils.READ_CONTACTS) {
                result = "您已拒绝了读取联系人的权限"
            } else if (deniedPermission == PermissionUtils.CAMERA) {
                result = "您已拒绝了相机的权限"
            } else if (deniedPermission == PermissionUtils.SEND_SMS) {
                result = "您已拒绝了发送短信的权限"
            } else if (deniedPermission == PermissionUtils.REQUEST_INSTALL_PACKAGES) {
                result = "您已拒绝自动安装的权限"
            }
            return result
        }
    }
}
