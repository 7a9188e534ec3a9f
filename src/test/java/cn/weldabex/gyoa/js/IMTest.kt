/*
 * Builds a MainActivity under Robolectric and takes the object its page exposes under the name
 * "im". The tests call that object's methods directly and check the effects on preferences, the
 * push account, notifications, badge counts, started activities and external storage. JUnit
 * creates a new instance for each test method, so every test gets a fresh activity.
 */
package cn.weldabex.gyoa.js

import android.app.NotificationManager
import android.content.Context
import android.os.Environment
import cn.weldabex.gyoa.activity.IndexActivity
import cn.weldabex.gyoa.activity.MainActivity
import cn.weldabex.gyoa.R
import cn.weldabex.gyoa.badges
import cn.weldabex.gyoa.idleUntil
import cn.weldabex.gyoa.installBadgeLauncher
import cn.weldabex.gyoa.page
import cn.weldabex.gyoa.web
import com.tencent.android.tpush.XGPushManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class IMTest {

    private val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * The object comes from the page instead of being constructed, so its methods act on the same
     * activity whose web client, preferences and intents the tests inspect.
     */
    private val im = main.page.getJavascriptInterface("im") as IM

    @Test
    fun accountVersionAndAddress() {
        assertEquals("", im.getUsername())
        assertEquals("", im.getPassword())
        im.setAccount("zhang", "secret")
        assertEquals("zhang", im.getUsername())
        // The password is not readable right after setAccount. It is expected only while a page
        // under /yh/pda/login.jsp is starting, and it is empty again once another URL starts.
        assertEquals("", im.getPassword())
        // The web client callback is called directly, so no request is ever made to this address.
        main.web.webViewClient.onPageStarted(main.web, "http://127.0.0.1:9/yh/pda/login.jsp", null)
        assertEquals("secret", im.getPassword())
        main.web.webViewClient.onPageStarted(main.web, "http://example.com/", null)
        assertEquals("", im.getPassword())
        // setAccount is expected to save the username under USERNAME in the gyoa preferences and
        // to bind it as the push account.
        assertEquals("zhang", main.getSharedPreferences("gyoa", Context.MODE_PRIVATE).getString("USERNAME", null))
        assertEquals("zhang", XGPushManager.account)
        assertEquals("1.0", im.getVersionName())
        // The shadow records started intents, so nextStartedActivity shows the IndexActivity
        // request without launching it.
        im.changeUrl()
        assertEquals(IndexActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun badgesAndNotifications() {
        installBadgeLauncher()
        val notifications = shadowOf(main.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // push with count 5, then updateBadge(6), should leave one notification. clearBadge should
        // then write 0 and remove it, so the counts read back are 5, 6, 0 in that order.
        im.push("通知", "开会", 5)
        im.updateBadge(6)
        assertEquals(1, notifications.allNotifications.size)
        im.clearBadge()
        assertEquals(listOf(5, 6, 0), badges())
        assertEquals(0, notifications.allNotifications.size)
    }

    @Test
    fun clearCacheEmptiesTheGyoaFolder() {
        val home = File(Environment.getExternalStorageDirectory(), "gyoa")
        // parentFile.mkdirs() creates gyoa/media first, so writeText has a folder to write into.
        File(home, "media/a.jpg").apply { parentFile.mkdirs() }.writeText("a")
        im.clearCache()
        // The assertion waits for the success toast before checking the folder. The whole gyoa
        // folder must be gone, not just its contents.
        assertTrue(idleUntil { ShadowToast.showedToast("清空本地缓存数据成功") })
        assertFalse(home.exists())
    }
}
