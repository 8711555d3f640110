package h5

import android.app.NotificationManager
import android.content.Context

object NotificationUtils {
    /** Whether the app may post notifications, and the channel (when it exists) is not turned off. */
    @JvmStatic
    fun isNotificationEnable(context: Context, channelId: String): Boolean {
        val manager = context.getSystemService(NotificationManager::class.java)!!
        if (!manager.areNotificationsEnabled()) return false
        val channel = manager.getNotificationChannel(channelId) ?: return true
        return channel.importance != NotificationManager.IMPORTANCE_NONE
    }
}
