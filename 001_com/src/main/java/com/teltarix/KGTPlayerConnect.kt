/*
 * Runs a traced connect off the main thread. It opens an SDK_CONNECT job and connects with UI when
 * no idp code is given, or without UI using the code's string otherwise. It then closes the job
 * with the result's code and message, calls back on the main thread and records the trace result.
 */
package com.teltarix

import event.EventSender

import job.JobManager
import job.JobType

import auth.AuthManager

import android.app.Activity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun connectInBackground(
    idpCode: KGTIdpProfile.KGTIdpCode?,
    activity: Activity,
    eventSender: EventSender,
    callback: KGTResultCallback<Void>
) {
    val traceId = JobManager.makeJob(JobType.SDK_CONNECT)

    val result = (if (idpCode == null) {
        AuthManager.connectWithUI(activity, traceId)
    } else {
        AuthManager.connectWithoutUI(activity, idpCode.code, null, true, traceId)
    }).also {
        // A null message falls back to the result's toString(), so the job always gets a non-null
        // text.
        val msg = if (it.message == null) it.toString() else it.message ?: ""
        JobManager.finish(traceId, it.code, msg)
    }

    withContext(Dispatchers.Main) {
        callback.onResult(result)
    }
    eventSender.setTraceResult(result)
}
