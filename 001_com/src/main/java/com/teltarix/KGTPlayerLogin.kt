/*
 * Runs an SDK login as a tracked job. It picks the UI or direct IdP flow, closes the job with the
 * result, then reports that result on the main thread.
 */
package com.teltarix

import android.app.Activity
import auth.AuthManager
import event.EventSender
import job.JobManager
import job.JobType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loginBody(idpCode: KGTIdpProfile.KGTIdpCode?, activity: Activity, callback: KGTResultCallback<Void>, fbEvent: EventSender) {
    val timeline = JobManager.makeJob(JobType.SDK_LOGIN)
    // Without an IdP code the user picks one in the login UI
    val loginResult = if (idpCode == null) {
        AuthManager.loginWithUI(activity, timeline)
    } else {
        AuthManager.loginWithoutUI(activity, idpCode.code, null, false, timeline)
    }
    // The job is closed before the callback runs. A null message falls back to the result's string
    // form.
    JobManager.finish(timeline, loginResult.code, loginResult.message ?: loginResult.toString())
    withContext(Dispatchers.Main) {
        KGTLogger.i("Player", "[login]: callback: $loginResult")
        callback.onResult(loginResult)
        fbEvent.setTraceResult(loginResult)
    }
}
