/*
 * Verifies identification, optionally for a given IdP code, and returns the result to the callback
 * on the main thread.
 */
package com.teltarix

import android.app.Activity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import verification.IdentificationService

internal suspend fun verifyIdentificationBody(activity: Activity, callback: KGTResultCallback<Void>, idpCode: String? = null) {
    val result = IdentificationService.verifyIdentification(activity, idpCode)
    withContext(Dispatchers.Main) {
        callback.onResult(result)
    }
}
