package com.teltarix.idp

import android.app.Activity
import com.teltarix.KGTResult

/**
 * An IdP's part of the login: its sign-in, the check of the saved account at start, logout and
 * unregister.
 */
interface IdpAuthHandler {
    fun initialize(activity: Activity): KGTResult<Void?>

    fun idpLogin(activity: Activity, params: String?, requestId: Int): KGTResult<IdpAccount?>

    fun checkAuth(activity: Activity, account: IdpAccount?, requestId: Int = 0): KGTResult<IdpAccount?>

    fun logout(): KGTResult<Void?>

    fun unregister(): KGTResult<Void?>
}
