// Stand-in for Sign in with Google (com.google.android.libraries.identity.googleid): the options
// that ask Credential Manager for a Google account, and the credential with its ID token. The ID
// token is shaped as a JWT (header.payload.signature, base64url) whose payload names the account
// (sub, email, aud); it carries no signature.
package com.google.android.libraries.identity.googleid

import android.os.Bundle
import android.util.Base64
import androidx.credentials.CredentialOption
import org.json.JSONObject

class GetGoogleIdOption private constructor(
    val serverClientId: String,
    val filterByAuthorizedAccounts: Boolean,
    val autoSelectEnabled: Boolean,
) : CredentialOption() {
    class Builder {
        private var serverClientId = ""
        private var filterByAuthorizedAccounts = true
        private var autoSelectEnabled = false

        fun setServerClientId(id: String): Builder = apply { serverClientId = id }
        fun setFilterByAuthorizedAccounts(filter: Boolean): Builder = apply { filterByAuthorizedAccounts = filter }
        fun setAutoSelectEnabled(enabled: Boolean): Builder = apply { autoSelectEnabled = enabled }
        /**
         * An empty server client id still builds here, whereas the library's GetGoogleIdOption
         * rejects it with an IllegalArgumentException.
         */
        fun build(): GetGoogleIdOption = GetGoogleIdOption(serverClientId, filterByAuthorizedAccounts, autoSelectEnabled)
    }
}

class GetSignInWithGoogleOption private constructor(val serverClientId: String) : CredentialOption() {
    class Builder(private val serverClientId: String) {
        fun build(): GetSignInWithGoogleOption = GetSignInWithGoogleOption(serverClientId)
    }
}

class GoogleIdTokenParsingException(cause: Throwable?) : Exception(cause)

class GoogleIdTokenCredential private constructor(val id: String, val idToken: String, val displayName: String?) {
    companion object {
        const val TYPE_GOOGLE_ID_TOKEN_CREDENTIAL = "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL"
        private const val KEY_ID = "com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID"
        private const val KEY_TOKEN = "com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN"
        private const val KEY_NAME = "com.google.android.libraries.identity.googleid.BUNDLE_KEY_DISPLAY_NAME"

        @JvmStatic
        fun createFrom(data: Bundle): GoogleIdTokenCredential {
            val id = data.getString(KEY_ID)
            val token = data.getString(KEY_TOKEN)
            if (id == null || token == null) throw GoogleIdTokenParsingException(IllegalArgumentException("not a Google ID token credential"))
            return GoogleIdTokenCredential(id, token, data.getString(KEY_NAME))
        }

        /** The credential data of an account, as Credential Manager hands it out. */
        internal fun toBundle(sub: String, email: String, displayName: String?, audience: String): Bundle {
            fun encode(json: JSONObject) = Base64.encodeToString(json.toString().toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
            val payload = JSONObject().put("sub", sub).put("email", email).put("aud", audience).put("iat", System.currentTimeMillis() / 1000)
            val token = encode(JSONObject().put("alg", "none")) + "." + encode(payload) + "."
            return Bundle().apply {
                putString(KEY_ID, email)
                putString(KEY_TOKEN, token)
                putString(KEY_NAME, displayName)
            }
        }
    }
}
