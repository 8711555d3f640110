package com.teltarix.idp

import android.app.Activity
import com.teltarix.KGTIdpProfile

/**
 * What an IdP may add to IdpAuthHandler: its own token and the player's profile there.
 */
abstract class IdpAuthExHandler {
    open fun getAccessToken(activity: Activity): String = ""

    open fun getLocalIdpProfile(): KGTIdpProfile? = null
}
