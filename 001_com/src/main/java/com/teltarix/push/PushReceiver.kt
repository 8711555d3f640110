/*
 * Turns a push payload into a visible notification: PushMessageFactory takes "title" and "message"
 * from the Bundle, and PushReceiver.onReceive posts the result, creating the channel only if it is
 * missing. A Notification already carried by the message is posted as it is. Otherwise a default
 * one is built that opens the app's launch activity. Each post takes a new id from a shared
 * counter, so notifications stack instead of replacing each other.
 */
package com.teltarix.push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Bundle
import com.teltarix.KGTPlayer
import java.util.concurrent.atomic.AtomicInteger

/** A platform push message: its title and text from the data, or a Notification that the app built. */
class PushMessage(val title: String?, val message: String?, val notification: Notification?)

object PushMessageFactory {
    @JvmStatic
    @JvmOverloads
    fun getPushMessage(context: Context, bundle: Bundle, notification: Notification? = null): PushMessage =
        PushMessage(bundle.getString("title"), bundle.getString("message"), notification)
}

/**
 * Shows a push message as a notification on the SDK's channel (KGTPlayer.PUSH_CHANNEL), which opens
 * the app.
 */
object PushReceiver {
    private val nextId = AtomicInteger(0)

    @JvmStatic
    fun onReceive(context: Context, message: PushMessage) {
        val manager = context.getSystemService(NotificationManager::class.java)!!
        if (manager.getNotificationChannel(KGTPlayer.PUSH_CHANNEL) == null) {
            manager.createNotificationChannel(NotificationChannel(KGTPlayer.PUSH_CHANNEL, "Notices", NotificationManager.IMPORTANCE_DEFAULT))
        }
        // A zero app icon falls back to a system drawable, and a package without a launch intent
        // gets no content intent.
        val notification = message.notification ?: Notification.Builder(context, KGTPlayer.PUSH_CHANNEL)
            .setSmallIcon(context.applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.stat_notify_chat)
            .setContentTitle(message.title)
            .setContentText(message.message)
            .setAutoCancel(true)
            .setContentIntent(context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
                PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_IMMUTABLE)
            })
            .build()
        // incrementAndGet gives ids 1, 2, 3 and so on within one process.
        manager.notify(nextId.incrementAndGet(), notification)
    }
}
