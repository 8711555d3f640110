package com.teltarix

/**
 * A player's profile as a Google user.
 */
class KGTGoogleProfile(content: MutableMap<String, Any?>) : KGTIdpProfile(content) {

    /** The Google ID token of the last sign-in. */
    val idpAccessToken: String?
        get() = get("idpAccessToken") as String?

    companion object {
        private const val serialVersionUID = 1L
    }
}
