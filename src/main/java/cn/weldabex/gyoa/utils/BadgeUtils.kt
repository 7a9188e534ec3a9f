/*
 * Sets the launcher icon badge count through ShortcutBadger and, in the overload that takes a
 * title and message, also posts a notification that opens MainActivity when tapped.
 * Constants.SYSTEM_NAME picks the route: for SYSTEM_XIAOMI the count is attached to a Notification
 * through applyNotification, and otherwise applyCount sets it directly. Both notification paths
 * share notificationId as the PendingIntent request code and as the notification id. removeBadge
 * clears the count and then cancels every notification this app has posted.
 */
package cn.weldabex.gyoa.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.v4.app.NotificationCompat

import cn.weldabex.gyoa.R
import cn.weldabex.gyoa.activity.MainActivity
import cn.weldabex.gyoa.common.Constants

import me.leolin.shortcutbadger.ShortcutBadgeException
import me.leolin.shortcutbadger.ShortcutBadger

object BadgeUtils {
    /**
     * Shared by createMIBadge and createShortcutBadge and incremented after each post, so every
     * notification gets a new id and does not replace the previous one; it starts again at 0
     * whenever the process restarts.
     */
    private var notificationId = 0

    fun createBadge(context: Context, count: Int) {
        when (Constants.SYSTEM_NAME) {
            // On Xiaomi the badge count is attached to a notification
            Constants.SYSTEM_XIAOMI -> {
                // The notification built here has no title or icon and is never passed to
                // NotificationManager; it only carries the count into applyNotification.
                val notification = NotificationCompat.Builder(context, "cn.weldabex.gyoa")
                        .build()
                ShortcutBadger.applyNotification(context, notification, count)
            }
            else -> ShortcutBadger.applyCount(context, count)
        }
    }

    fun createBadge(context: Context, title: String?, message: String?, count: Int) {
        when (Constants.SYSTEM_NAME) {
            Constants.SYSTEM_XIAOMI -> createMIBadge(context, title, message, count)
            else -> createShortcutBadge(context, title, message, count)
        }
    }

    /**
     * removeCountOrThrow throws ShortcutBadgeException when the badge cannot be cleared; in that
     * case cancelAll is skipped and posted notifications remain.
     */
    @Throws(ShortcutBadgeException::class)
    fun removeBadge(context: Context) {
        ShortcutBadger.removeCountOrThrow(context)
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
    }

    private fun createMIBadge(context: Context, title: String?, message: String?, count: Int) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = NotificationCompat.Builder(context, "cn.weldabex.gyoa")
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.mipmap.logo)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .build()
        val intent = Intent(context, MainActivity::class.java)
        // REORDER_TO_FRONT brings an existing MainActivity instance to the front instead of
        // stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        // Using notificationId as the request code keeps each PendingIntent distinct, and
        // FLAG_ONE_SHOT lets it fire only once.
        notification.contentIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_ONE_SHOT)
        ShortcutBadger.applyNotification(context, notification, count)
        // Post-increment: the first call posts id 0, matching request code 0, and leaves the
        // counter at 1 for the next call.
        manager.notify(notificationId++, notification)
    }

    private fun createShortcutBadge(context: Context, title: String?, message: String?, count: Int) {
        // The badge count is applied before the notification is built, so it is set even if
        // posting fails afterwards.
        ShortcutBadger.applyCount(context, count)
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from API 26; creating a channel id that already exists
        // does not create a second one, so repeating this on every call is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel("cn.weldabex.gyoa", context.resources.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH)
            manager.createNotificationChannel(channel)
        }
        val notification = NotificationCompat.Builder(context, "cn.weldabex.gyoa")
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.mipmap.logo)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .build()
        val intent = Intent(context, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        notification.contentIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_ONE_SHOT)
        manager.notify(notificationId++, notification)
    }
}
