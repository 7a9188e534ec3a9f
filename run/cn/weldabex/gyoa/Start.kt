/*
 * Walks the whole launch path and prints what each screen shows, with no assertions. It fills an
 * OfficeServer in a temp folder with one release of version 2 and puts the server's address in the
 * gyoa.server system property before any activity is built. It opens WelcomeActivity from the
 * manifest's launch intent, lets the splash countdown run out, then builds MainActivity from the
 * intent the splash fired. After that it prints the loaded page, any dialog message and the last
 * toast.
 */
package cn.weldabex.gyoa

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import cn.weldabex.gyoa.activity.MainActivity
import cn.weldabex.gyoa.activity.WelcomeActivity
import cn.weldabex.gyoa.net.entity.App
import cn.weldabex.gyoa.server.OfficeServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.nio.file.Files
import java.time.Duration

/**
 * Starts the app under Robolectric from the manifest's launcher, with the office server's
 * stand-in offering a newer release, and prints what each screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        val folder = Files.createTempDirectory("office").toFile()
        val release = App()
        // Version 2 is above the app's version code of 1, which WelcomeActivityTest asserts, so
        // the upgrade check has a newer release to offer.
        release.version = 2
        release.versionName = "1.1"
        release.description = "新版本：修复了若干问题"
        OfficeServer(folder, listOf(release)).use { server ->
            System.setProperty("gyoa.server", server.address)
            // The url can only be set here because the server's address is known only once it is
            // open.
            release.url = "${server.address}/gyoa.apk"
            val app = RuntimeEnvironment.getApplication()
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            val welcome = Robolectric.buildActivity(WelcomeActivity::class.java, launch).setup().get()
            show(welcome)
            // Three seconds of looper time lets the splash's three-second countdown finish, so the
            // second show prints it as closing.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            show(welcome)
            // Robolectric records the splash's started intent without starting it, so MainActivity
            // is built from that intent by hand.
            val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(welcome).nextStartedActivity).setup().get()
            show(main)
            println("page: ${main.web.url}")
            // The upgrade check finishes in the background; if no dialog appears within
            // idleUntil's rounds, the next line prints nothing.
            idleUntil { ShadowDialog.getLatestDialog() != null }
            ShadowDialog.getLatestDialog()?.let { println("dialog: ${it.findViewById<TextView>(R.id.message).text}") }
            if (ShadowToast.shownToastCount() > 0) println("toast: ${ShadowToast.getTextOfLatestToast()}")
        }
    }

    private fun show(activity: Activity) {
        println("screen: ${activity.javaClass.simpleName}${if (activity.isFinishing) " (closing)" else ""}")
    }
}
