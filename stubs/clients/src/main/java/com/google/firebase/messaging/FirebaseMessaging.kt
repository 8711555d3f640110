// Stand-in for Firebase Cloud Messaging's service API (com.google.firebase:firebase-messaging):
// Android delivers a message by calling onMessageReceived, and a new token by onNewToken.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    open fun onNewToken(token: String) {}
}

class RemoteMessage(val from: String?, val data: Map<String, String>)
