package com.teltarix

import auth.AuthManager
import com.teltarix.idp.IdpAuthExHandler
import core.CoreManager
import java.util.Locale

/**
 * A player's profile at the IdP (identity provider) that the player logged in with.
 */
open class KGTIdpProfile(content: MutableMap<String, Any?>) : ConfigStore(content) {

    /** An IdP without friends answers 5001. */
    open fun loadFriendProfiles(): KGTResult<MutableList<KGTPlayer>> =
        KGTResult.getResult(5001, "friends are not supported by this IdP.")

    enum class KGTIdpCode(val code: String) {
        Kakao("Kakao"),
        Google("Google"),
        GoogleGames("GoogleGames");

        companion object {
            /** Matching ignores case; an unknown code throws IllegalArgumentException. */
            @JvmStatic
            fun getIdpCode(code: String?): KGTIdpCode =
                entries.firstOrNull { it.code.lowercase(Locale.ROOT) == code?.lowercase(Locale.ROOT) }
                    ?: throw IllegalArgumentException("unknown idpCode: $code")
        }
    }

    companion object {
        private const val serialVersionUID = 1L

        /** The profile of the logged-in player at its IdP, or null when nobody is logged in. */
        @JvmStatic
        val localIdpProfile: KGTIdpProfile?
            get() = CoreManager.getInstance().authData?.let { (AuthManager.getHandler(it.idpCode) as? IdpAuthExHandler)?.getLocalIdpProfile() }
    }
}
