/*
 * Runs MainActivity against an OfficeServer that serves a temp folder. It covers the upgrade check
 * at start, the check the page can trigger, and attachment downloads. serve records each server so
 * stop can close it, and sets gyoa.server before start builds the activity. stop then points the
 * property back at a fixed address for whatever runs next. The Request shadow and the
 * public-folder override in setUp make downloads land under external storage.
 */
package cn.weldabex.gyoa.activity

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.widget.TextView
import cn.weldabex.gyoa.LegacyStorageRequest
import cn.weldabex.gyoa.R
import cn.weldabex.gyoa.dialog.UpgradeDialog
import cn.weldabex.gyoa.dialog.WaitDialog
import cn.weldabex.gyoa.forgetFileProviderRoots
import cn.weldabex.gyoa.idle
import cn.weldabex.gyoa.idleUntil
import cn.weldabex.gyoa.page
import cn.weldabex.gyoa.js.IM
import cn.weldabex.gyoa.net.entity.App
import cn.weldabex.gyoa.server.OfficeServer
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.Files

/** Jobs that talk to the office server, through its stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LegacyStorageRequest::class])
class OfficeTest {

    /**
     * Every server a test opens serves this folder, so files written here are what a URL under the
     * server's address returns.
     */
    private val folder = Files.createTempDirectory("office").toFile()
    private var server: OfficeServer? = null

    private fun serve(vararg versions: Int): OfficeServer {
        // Each release's description is its version, so the dialog text shows which release was
        // chosen; the APK url is only recorded by DownloadManager, never fetched.
        val releases = versions.map { App().apply { version = it; description = "版本$it"; url = "http://127.0.0.1:9/gyoa.apk" } }
        return OfficeServer(folder, releases).also {
            server = it
            System.setProperty("gyoa.server", it.address)
        }
    }

    @Before
    fun setUp() {
        forgetFileProviderRoots()
        // On a device the public folders lie in external storage's root
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
    }

    @After
    fun stop() {
        server?.close()
        System.setProperty("gyoa.server", "http://127.0.0.1:9")
    }

    /**
     * Clearing the started activities drops the permission request fired at setup, so
     * nextStartedActivity later yields only intents from the job under test.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { shadowOf(it).clearNextStartedActivities() }

    /**
     * Calling the page's im object directly does what the page's script would do through the
     * bridge.
     */
    private fun MainActivity.im() = page.getJavascriptInterface("im") as IM

    /**
     * The check runs off the main thread. The idleUntil result is dropped, so if no UpgradeDialog
     * ever shows, the cast throws and fails the test.
     */
    private fun upgradeDialog() = idleUntil { ShadowDialog.getLatestDialog() is UpgradeDialog }.let { ShadowDialog.getLatestDialog() as UpgradeDialog }

    @Test
    fun newerReleaseDownloadsAndInstalls() {
        // With releases 1 and 2 offered and the app at version 1, the dialog must show release 2.
        serve(1, 2)
        val main = start()
        val dialog = upgradeDialog()
        assertEquals("版本2", dialog.findViewById<TextView>(R.id.message).text)
        // Confirming dismisses the dialog and queues one DownloadManager request for the release
        // url into a gyoa folder.
        dialog.findViewById<TextView>(R.id.confirm).performClick()
        assertFalse(dialog.isShowing)
        val manager = shadowOf(main.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        val request = shadowOf(manager.getRequest(0))
        assertEquals("http://127.0.0.1:9/gyoa.apk", request.uri.toString())
        assertTrue(request.destination.path!!.endsWith("/gyoa/gyoa.apk"))

        // A bare completion broadcast is enough for the app to start the installer on the saved
        // APK through its FileProvider; that intent is started from the application, not the
        // activity.
        main.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        idle()
        val install = shadowOf(main.application).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://cn.weldabex.gyoa.fileprovider/external/gyoa/gyoa.apk", install.dataString)
    }

    @Test
    fun cancelledUpgradeDownloadsNothing() {
        serve(2)
        val main = start()
        // Cancelling must leave DownloadManager with no request at all.
        upgradeDialog().findViewById<TextView>(R.id.cancel).performClick()
        assertEquals(0, shadowOf(main.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).requestCount)
    }

    @Test
    fun checkUpdateFromThePageSaysLatestWhenNothingIsNewer() {
        // Both an equal version and an empty release list count as up to date. Each pass opens and
        // closes its own server, and toasts are reset so each pass sees only its own toast.
        for (versions in listOf(intArrayOf(1), intArrayOf())) {
            serve(*versions)
            ShadowToast.reset()
            start().im().checkUpdate()
            assertTrue(idleUntil { ShadowToast.showedToast("你当前已是最新版本") })
            assertFalse(ShadowDialog.getLatestDialog() is UpgradeDialog)
            server!!.close()
        }
    }

    /**
     * Hands the URL to the page's download listener as the web view would, with the user agent and
     * content disposition blank and the length zero.
     */
    private fun download(main: MainActivity, url: String, mimetype: String = "application/msword") =
            main.page.downloadListener
                    .onDownloadStart(url, "", "", mimetype, 0)

    @Test
    fun attachmentDownloadsIntoGyoaThenOpens() {
        // The served name has a prefix ending in an underscore, and the saved file drops it.
        File(folder, "files/2019_报告.docx").apply { parentFile.mkdirs() }.writeText("report")
        val server = serve(1)
        val main = start()
        // The name travels percent-encoded in the URL, is decoded for the saved file, and is
        // encoded again in the content URI that opens it.
        download(main, "${server.address}/files/2019_%E6%8A%A5%E5%91%8A.docx")
        // A wait dialog covers the download and is dismissed when it ends, whether it succeeded or
        // not.
        assertTrue(ShadowDialog.getLatestDialog() is WaitDialog)
        assertTrue(idleUntil { !ShadowDialog.getLatestDialog().isShowing })
        val saved = File(Environment.getExternalStorageDirectory(), "gyoa/报告.docx")
        assertEquals("report", saved.readText())
        val open = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("application/msword", open.type)
        assertEquals("content://cn.weldabex.gyoa.fileprovider/external/gyoa/%E6%8A%A5%E5%91%8A.docx", open.dataString)

        // A missing file toasts the error, saves nothing into gyoa and opens nothing.
        download(main, "${server.address}/files/missing.docx")
        assertTrue(idleUntil { !ShadowDialog.getLatestDialog().isShowing && ShadowToast.shownToastCount() > 0 })
        assertEquals("下载文件异常，请联系管理员", ShadowToast.getTextOfLatestToast())
        assertFalse(File(Environment.getExternalStorageDirectory(), "gyoa/missing.docx").exists())
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun attachmentNameRules() {
        // The files are written first and no server is started, so each open below comes from a
        // file already in gyoa.
        val gyoa = File(Environment.getExternalStorageDirectory(), "gyoa").apply { mkdirs() }
        listOf("a b.pdf", "c.txt", "e.doc").forEach { File(gyoa, it).writeText(it) }
        val main = start()
        // These URLs cover three naming rules. A decoded attachmentName query parameter wins.
        // Failing that, a leading prefix up to an underscore is dropped. Otherwise the last path
        // segment is used as it stands.
        val opened = listOf("/x/1_y.pdf?attachmentName=a%20b.pdf&id=3", "/x/1_c.txt", "/x/e.doc").map {
            download(main, "http://127.0.0.1:9$it", "text/plain")
            // A failed open stays null in the list, so the comparison shows which rule broke.
            shadowOf(main).nextStartedActivity?.data?.lastPathSegment
        }
        assertEquals(listOf("a b.pdf", "c.txt", "e.doc"), opened)

        ShadowToast.reset()
        // A name that climbs out of gyoa with ../ is refused with the same error toast.
        download(main, "http://127.0.0.1:9/x?attachmentName=..%2F..%2Fetc.txt")
        assertEquals("下载文件异常，请联系管理员", ShadowToast.getTextOfLatestToast())
    }
}
