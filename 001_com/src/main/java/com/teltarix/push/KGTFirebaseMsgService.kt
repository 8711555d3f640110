/*
 * Receives Firebase Cloud Messaging data messages, ignores any whose data lacks the "zinny" key,
 * copies the rest into a Bundle and passes the message built by PushMessageFactory to
 * PushReceiver. A second overload does the same but also hands a caller-supplied Notification to
 * the factory. Each new registration token is stored through FcmIdStore.
 */
package com.teltarix.push

import R4.FcmIdStore
import android.app.Notification
import android.os.Bundle
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

open class KGTFirebaseMsgService : FirebaseMessagingService() {
    companion object {
        private const val TAG = "KGFirebaseMsgService"
        private const val ZINNY_PLATFORM_KEY = "zinny"
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.v(TAG, "From: " + remoteMessage.from)

        // Messages without the "zinny" key stop here, so no bundle is built and PushReceiver never
        // sees them.
        if (remoteMessage.data.containsKey(ZINNY_PLATFORM_KEY) == false) {
            return
        }

        // Get message bundle
        val bundle: Bundle = Bundle()
        // Every data entry is copied as a string under its own key.
        for (entry in remoteMessage.data.entries) {
            bundle.putString(entry.key, entry.value)
        }

        // Handle event
        try {
            // Exceptions from building or dispatching the message are logged rather than thrown
            // out of the service.
            val context = application.applicationContext
            PushReceiver.onReceive(context, PushMessageFactory.getPushMessage(context, bundle))
        }
        catch (e: Exception) {
            Log.e(TAG, e.toString(), e)
        }
    }

    /**
     * This is not an override, so it runs only when called directly.
     */
    fun onMessageReceived(remoteMessage: RemoteMessage, notification: Notification) {
        Log.v(TAG, "{Custom}From: " + remoteMessage.from)

        if (remoteMessage.data.containsKey(ZINNY_PLATFORM_KEY) == false) {
            return
        }

        // Get message bundle
        val bundle: Bundle = Bundle()
        for (entry in remoteMessage.data.entries) {
            bundle.putString(entry.key, entry.value)
        }

        // Handle event
        try {
            val context = application.applicationContext
            PushReceiver.onReceive(context, PushMessageFactory.getPushMessage(context, bundle, notification))
        }
        catch (e: Exception) {
            Log.e(TAG, e.toString(), e)
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)

        val context = application.applicationContext
        // Saved after the superclass handler has run.
        FcmIdStore.saveFCMIID(context, token)
    }
}
