package com.teltarix.idp

import android.app.Activity
import com.teltarix.KGTResult

internal class KGTKakaoAuth : IdpAuthExHandler(), IdpAuthHandler {
    override fun initialize(activity: Activity): KGTResult<Void> = TODO("issue 9")

    override fun idpLogin(activity: Activity, params: String?, requestId: Int): KGTResult<IdpAccount> = TODO("issue 9")

    override fun checkAuth(activity: Activity, account: IdpAccount?, requestId: Int): KGTResult<IdpAccount> = TODO("issue 9")

    override fun logout(): KGTResult<Void> = TODO("issue 9")

    override fun unregister(): KGTResult<Void> = TODO("issue 9")
}
