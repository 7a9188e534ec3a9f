/*
 * Covers the splash screen. Launched from the manifest's launch intent, it fills the Constants
 * version and device fields and records the package name in XGPushManager.registered. After its
 * three-second countdown it starts MainActivity and finishes. Back twice closes it, and tearing it
 * down stops the countdown so nothing is started afterwards.
 */
package cn.weldabex.gyoa.activity

import android.os.Build
import android.os.Looper
import cn.weldabex.gyoa.R
import cn.weldabex.gyoa.web
import cn.weldabex.gyoa.common.Constants
import com.tencent.android.tpush.XGPushManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WelcomeActivityTest {

    @Test
    fun launcherCountsDownIntoMainScreen() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java, launch).setup().get()
        assertEquals("1.0", Constants.VERSION_NAME)
        assertEquals(1, Constants.VERSION_CODE)
        // SYSTEM_NAME is the device manufacturer in upper case.
        assertEquals(Build.MANUFACTURER.uppercase(), Constants.SYSTEM_NAME)
        assertEquals(context.packageName, XGPushManager.registered)

        // Three seconds of looper time reaches the countdown's end, which is what starts
        // MainActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(welcome.isFinishing)
        val next = shadowOf(welcome).nextStartedActivity
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        // No url extra is carried over from the splash, so MainActivity loads its fallback
        // address.
        assertEquals("http://127.0.0.1:9/yh/pda/", main.web.url)
    }

    @Test
    fun backTwiceClosesAndLeavingStopsTheCountdown() {
        val controller = Robolectric.buildActivity(WelcomeActivity::class.java).setup()
        val welcome = controller.get()
        welcome.onBackPressed()
        assertEquals("再次点击即可退出", ShadowToast.getTextOfLatestToast())
        assertFalse(welcome.isFinishing)
        welcome.onBackPressed()
        assertTrue(welcome.isFinishing)
        // Destroying the activity before the countdown ends must cancel it; otherwise MainActivity
        // would still be started three seconds later.
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertNull(shadowOf(welcome).nextStartedActivity)
    }
}
