/*
 * Drives MainActivity through its web view's clients instead of real page loads. The tests cover
 * the URL extra it loads, the permission request fired at start, back-press history and the exit
 * window, tel and sms links, and the routes by which file-chooser results reach the page. The
 * tests report page events by calling onPageFinished themselves, so nothing waits on a network
 * load.
 */
package cn.weldabex.gyoa.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.support.v7.app.AlertDialog
import cn.weldabex.gyoa.DataProvider
import cn.weldabex.gyoa.R
import cn.weldabex.gyoa.forgetFileProviderRoots
import cn.weldabex.gyoa.idle
import cn.weldabex.gyoa.page
import cn.weldabex.gyoa.web
import cn.weldabex.gyoa.common.Constants
import cn.weldabex.gyoa.common.ResultCode
import cn.weldabex.gyoa.js.IM
import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.sdk.WebChromeClient
import com.yanzhenjie.permission.PermissionActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun setUp() = forgetFileProviderRoots()

    /**
     * Passing null leaves the url extra empty, which exercises the address MainActivity falls back
     * to.
     */
    private fun start(url: String? = "http://127.0.0.1:9/yh/pda/index.jsp") =
            Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("url", url)).setup().get()

    @Test
    fun loadsGivenPageWithSettingsAndBridge() {
        val main = start()
        assertEquals("http://127.0.0.1:9/yh/pda/index.jsp", main.web.url)
        assertTrue(main.web.settings.javaScriptEnabled)
        assertEquals("UTF-8", main.web.settings.defaultTextEncodingName)
        // The bridge is read from the system WebView underneath, where the page's "im" interface
        // is registered.
        assertTrue(main.page.getJavascriptInterface("im") is IM)
        assertEquals("http://127.0.0.1:9/yh/pda/", start(null).web.url)
    }

    @Test
    fun deniedPermissionsToastTheirTips() {
        val main = start()
        // setup alone fires the permission request, so the first started activity is the
        // permission library's screen.
        val request = shadowOf(main).nextStartedActivity
        assertEquals(PermissionActivity::class.java.name, request.component!!.className)
        val permissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.SEND_SMS)
        // create is enough to get an instance; -1 is PERMISSION_DENIED for both entries, and each
        // denial must raise its own toast.
        Robolectric.buildActivity(PermissionActivity::class.java, request).create().get()
                .onRequestPermissionsResult(0, permissions, intArrayOf(-1, -1))
        assertTrue(ShadowToast.showedToast("您已拒绝了相机的权限"))
        assertTrue(ShadowToast.showedToast("您已拒绝了发送短信的权限"))
    }

    @Test
    fun historyGoesBackThenExitsWithinTheWindow() {
        val main = start()
        val client = main.web.webViewClient
        // Five finished pages are reported in the order a, b, c, b, d; going back from d lands on
        // b.
        for (page in listOf("a", "b", "c", "b", "d")) client.onPageFinished(main.web, "http://127.0.0.1:9/$page")
        main.onBackPressed()
        assertEquals("http://127.0.0.1:9/b", main.web.url)
        client.onPageFinished(main.web, "http://127.0.0.1:9/b")
        main.onBackPressed()
        // Landing on a rather than c shows that reaching b again dropped the entries recorded
        // after its first visit.
        assertEquals("http://127.0.0.1:9/a", main.web.url)
        // On the first page, back no longer navigates; it shows the exit prompt and opens the
        // three-second window.
        main.onBackPressed()
        assertEquals("再次点击即可退出", ShadowToast.getTextOfLatestToast())
        // Four seconds outlasts the window, so the next back only reopens it, and the one after
        // that finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        main.onBackPressed()
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun telAndSmsLinks() {
        val main = start()
        val client = main.web.webViewClient
        // Ordinary http URLs return false, leaving them to the web view.
        assertFalse(client.shouldOverrideUrlLoading(main.web, "http://127.0.0.1:9/a"))
        // tel links are taken over and first ask for confirmation in a dialog.
        assertTrue(client.shouldOverrideUrlLoading(main.web, "tel://10086"))
        val call = ShadowDialog.getLatestDialog() as AlertDialog
        call.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // idle runs the posted permission check; without CALL_PHONE granted, confirming only
        // toasts the missing-permission message.
        idle()
        assertEquals("您还没有授权\"手机拨号\"权限", ShadowToast.getTextOfLatestToast())
        shadowOf(main.application).grantPermissions(Manifest.permission.CALL_PHONE)
        // This drops the earlier permission request, so nextStartedActivity returns the dial
        // intent.
        shadowOf(main).clearNextStartedActivities()
        client.shouldOverrideUrlLoading(main.web, "tel://10086")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val dial = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, dial.action)
        assertEquals("tel:10086", dial.dataString)
        assertTrue(client.shouldOverrideUrlLoading(main.web, "sms://10086"))
        val sms = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, sms.action)
        assertEquals("smsto:10086", sms.dataString)
    }

    /**
     * Only the accept type and capture flag vary, and those two pick the chooser route the
     * activity takes.
     */
    private class Params(private val accept: String, private val capture: Boolean) : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf(accept)
        override fun isCaptureEnabled() = capture
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = null
    }

    /**
     * received is a one-slot holder the callback writes into, so results delivered later through
     * receiveResult show up in the returned array. Clearing the started activities first makes the
     * returned intent the chooser's own.
     */
    private fun choose(main: MainActivity, params: Params): Pair<Intent, Array<Array<Uri>>> {
        val received = arrayOf(arrayOf<Uri>())
        shadowOf(main).clearNextStartedActivities()
        main.web.webChromeClient.onShowFileChooser(main.web, ValueCallback { received[0] = it }, params)
        return shadowOf(main).nextStartedActivity to received
    }

    @Test
    fun fileChooserResultsReachThePage() {
        val main = start()
        // Images with capture on go straight to the camera, with an output content URI under the
        // app's FileProvider authority.
        val (camera, photo) = choose(main, Params("image/*", true))
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        val output = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertTrue(output.toString().startsWith("content://cn.weldabex.gyoa.fileprovider/"))
        // The page gets the output URI whether the camera returns a null intent or an empty one.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null)
        assertEquals(output, photo[0][0])
        // The slot is emptied so the second answer is seen fresh rather than left over from the
        // first.
        photo[0] = arrayOf()
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, Intent())
        assertEquals(output, photo[0][0])

        // Without capture, images go to ChooseImageActivity, which replies with CHOOSE_IMAGE and a
        // file path. The path is mapped under the external root, so <external>/DCIM/a.jpg becomes
        // the .../external/DCIM/a.jpg content URI.
        val (images, image) = choose(main, Params("image/*", false))
        assertEquals(ChooseImageActivity::class.java.name, images.component!!.className)
        val picked = File(Environment.getExternalStorageDirectory(), "DCIM/a.jpg")
        shadowOf(main).receiveResult(images, ResultCode.CHOOSE_IMAGE, Intent().putExtra(Constants.PATH, picked.path))
        assertEquals("content://cn.weldabex.gyoa.fileprovider/external/DCIM/a.jpg", image[0][0].toString())

        // Any other type goes out as GET_CONTENT with the accept type as its MIME type, and the
        // app's own ChooseFileActivity is what resolves it.
        val (picker, file) = choose(main, Params("application/pdf", false))
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        assertEquals("application/pdf", picker.type)
        val handler = main.packageManager.resolveActivity(picker, 0)!!.activityInfo.name
        assertEquals(ChooseFileActivity::class.java.name, handler)
        shadowOf(main).receiveResult(picker, ResultCode.CHOOSE_FILE, Intent().putExtra(Constants.PATH, picked.path))
        assertEquals("content://cn.weldabex.gyoa.fileprovider/external/DCIM/a.jpg", file[0][0].toString())
        // A RESULT_OK content URI is looked up through MediaStore; the registered provider answers
        // /sdcard/b.pdf, so the page gets a file URI.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, DataProvider("/sdcard/b.pdf"))
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.parse("content://media/external/file/7")))
        assertEquals(Uri.fromFile(File("/sdcard/b.pdf")), file[0][0])
        val cloud = Uri.parse("content://cloud.documents/document/8")
        // This authority has no registered provider, so the lookup yields no path and the URI is
        // passed on as it came.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, Intent().setData(cloud))
        assertEquals(cloud, file[0][0])
        // Cancel still calls back, with Uri.EMPTY.
        shadowOf(main).receiveResult(picker, Activity.RESULT_CANCELED, null)
        assertEquals(Uri.EMPTY, file[0][0])

        // The older single-URI openFileChooser route is checked on a fresh activity; its cancel
        // also reports Uri.EMPTY.
        val old = start()
        var value: Uri? = null
        old.web.webChromeClient.openFileChooser(ValueCallback { value = it }, "", "")
        shadowOf(old).receiveResult(shadowOf(old).nextStartedActivity, Activity.RESULT_CANCELED, null)
        assertEquals(Uri.EMPTY, value)
    }
}
