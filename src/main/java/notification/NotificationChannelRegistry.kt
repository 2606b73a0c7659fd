/*
 * API 26+ helpers for the keep-alive notification channel: finds it, builds it with low
 * importance and no sound or badge, and creates Notification.Builder instances bound to it.
 */
package notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

object NotificationChannelRegistry {
    private const val CHANNEL_ID = "sydetor_background"
    private const val CHANNEL_NAME = "后台运行"

    @JvmStatic
    fun findChannel(manager: NotificationManager): NotificationChannel? = manager.getNotificationChannel(CHANNEL_ID)

    /** First step of the creation sequence; the channel needs nothing set up before it is built. */
    @JvmStatic
    fun ensureInit() {}

    @JvmStatic
    fun createChannel(): NotificationChannel =
        NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW)

    /** An ongoing service notice: silent, no vibration, no launcher badge. */
    @JvmStatic
    fun setChannelDefaults(channel: NotificationChannel) {
        channel.setSound(null, null)
        channel.enableVibration(false)
        channel.setShowBadge(false)
    }

    /** Shown on the lock screen, since it only says that devices stay connected. */
    @JvmStatic
    fun applyChannelSettings(channel: NotificationChannel) {
        channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
    }

    @JvmStatic
    fun createBuilder(context: Context): Notification.Builder = Notification.Builder(context, CHANNEL_ID)
}
