package com.teltarix.push

import android.app.Notification
import android.content.Context
import android.os.Bundle

class PushMessage(val data: Bundle, val notification: Notification?)

object PushMessageFactory {
    fun getPushMessage(context: Context, bundle: Bundle, notification: Notification? = null): PushMessage = TODO("issue 11")
}

object PushReceiver {
    fun onReceive(context: Context, message: PushMessage) {
        TODO("issue 11")
    }
}
