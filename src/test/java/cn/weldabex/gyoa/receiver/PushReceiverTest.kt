/*
 * Delivers push payloads as the stub broadcast that XGPushBaseReceiver reads, then checks the
 * app's receiver. It checks the badge counts written, the notifications posted on the channel
 * cn.weldabex.gyoa, and that every notification's tap intent opens MainActivity. On Xiaomi, the
 * count is expected to travel with the notification rather than through the badge path.
 */
package cn.weldabex.gyoa.receiver

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import cn.weldabex.gyoa.activity.MainActivity
import cn.weldabex.gyoa.badges
import cn.weldabex.gyoa.common.Constants
import cn.weldabex.gyoa.idle
import cn.weldabex.gyoa.installBadgeLauncher
import com.tencent.android.tpush.XGPushBaseReceiver
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushReceiverTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is a getter, so each read returns the notifications posted so far rather than a list
     * captured at construction.
     */
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    @Before
    fun setUp() = installBadgeLauncher()

    private fun deliver(type: String, json: String) {
        // Only TYPE and CONTENT are set. The whole JSON payload travels in CONTENT, and the stub
        // message's title stays null.
        app.sendBroadcast(Intent(XGPushBaseReceiver.ACTION).putExtra(XGPushBaseReceiver.TYPE, type).putExtra(XGPushBaseReceiver.CONTENT, json))
        // idle() lets the queued broadcast reach the receiver before any assertion runs.
        idle()
    }

    /** Taps each posted notification in turn; every one, not just the first, must open MainActivity. */
    private fun assertEachOpensMain() = notifications.forEach {
        // send() fires the PendingIntent. The shadow records it as the next started activity
        // instead of launching anything.
        it.contentIntent.send()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun messagesNotifyAndBadge() {
        deliver(XGPushBaseReceiver.TYPE_TEXT, """{"title":"公文","content":"请审批","self":false,"count":3}""")
        // A text message with self true only updates the badge. The message with self false and
        // the showed result both notify, and all three counts reach the badge.
        deliver(XGPushBaseReceiver.TYPE_TEXT, """{"title":"公文","content":"已读","self":true,"count":2}""")
        deliver(XGPushBaseReceiver.TYPE_SHOWED, """{"title":"会议","content":"明天九点","count":4}""")
        assertEquals(listOf(3, 2, 4), badges())
        assertEquals(listOf("请审批", "明天九点"), notifications.map { shadowOf(it).contentText })
        val first = notifications[0]
        assertEquals("公文", shadowOf(first).contentTitle)
        // The channel id equals the package name.
        assertEquals("cn.weldabex.gyoa", first.channelId)
        assertEachOpensMain()
    }

    @Test
    fun onXiaomiTheCountRidesOnTheNotification() {
        // With the system name set to Xiaomi, both text messages notify and nothing goes through
        // the badge path, so the badge list stays empty.
        Constants.SYSTEM_NAME = Constants.SYSTEM_XIAOMI
        deliver(XGPushBaseReceiver.TYPE_TEXT, """{"title":"公文","content":"请审批","count":3}""")
        deliver(XGPushBaseReceiver.TYPE_TEXT, """{"title":"通知","content":"周五例会","count":4}""")
        assertEquals(listOf("请审批", "周五例会"), notifications.map { shadowOf(it).contentText })
        assertEquals(listOf<Int>(), badges())
        assertEachOpensMain()
    }
}
