// Stand-in for Jetpack Credential Manager (androidx.credentials): Google Play services, which
// hands out the device's Google accounts, is not on these machines, so the accounts are the ones
// that a test or the example adds with addDeviceAccount.
package androidx.credentials

import android.content.Context
import android.os.Bundle
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.CopyOnWriteArrayList

abstract class Credential(val type: String, val data: Bundle)

class CustomCredential(type: String, data: Bundle) : Credential(type, data)

class PasswordCredential(val id: String, val password: String) : Credential("android.credentials.TYPE_PASSWORD_CREDENTIAL", Bundle())

class PublicKeyCredential(val authenticationResponseJson: String) : Credential("androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL", Bundle())

abstract class CredentialOption

class GetCredentialRequest private constructor(val credentialOptions: List<CredentialOption>) {
    class Builder {
        private val options = ArrayList<CredentialOption>()

        fun addCredentialOption(option: CredentialOption): Builder = apply { options.add(option) }

        fun build(): GetCredentialRequest = GetCredentialRequest(options.toList())
    }
}

class GetCredentialResponse(val credential: Credential)

class ClearCredentialStateRequest

class CredentialManager private constructor() {

    /**
     * The Google account for the request's option: the first account on the device. An option that
     * shows no chooser (auto-select on authorized accounts) takes only the account that signed in
     * before.
     */
    suspend fun getCredential(context: Context, request: GetCredentialRequest): GetCredentialResponse {
        val option = request.credentialOptions.firstOrNull()
            ?: throw GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "no credential option")
        val account = when (option) {
            is GetSignInWithGoogleOption -> accounts.firstOrNull()
            is GetGoogleIdOption -> if (option.filterByAuthorizedAccounts) accounts.firstOrNull { it.email == signedIn } else accounts.firstOrNull()
            else -> null
        } ?: throw GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No credentials available")
        signedIn = account.email
        val clientId = (option as? GetSignInWithGoogleOption)?.serverClientId ?: (option as GetGoogleIdOption).serverClientId
        return GetCredentialResponse(CustomCredential(GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, account.toBundle(clientId)))
    }

    suspend fun clearCredentialState(request: ClearCredentialStateRequest) {
        if (providerMissing) throw ClearCredentialException("androidx.credentials.TYPE_CLEAR_CREDENTIAL_PROVIDER_CONFIGURATION_EXCEPTION", "no credential provider")
        signedIn = null
    }

    private class Account(val id: String, val email: String, val displayName: String?) {
        fun toBundle(clientId: String): Bundle = GoogleIdTokenCredential.toBundle(id, email, displayName, clientId)
    }

    companion object {
        private val instance = CredentialManager()
        private val accounts = CopyOnWriteArrayList<Account>()

        @Volatile
        private var signedIn: String? = null

        /** A device without a credential provider: clearing the credential state fails. */
        @Volatile
        @JvmStatic
        var providerMissing = false

        @JvmStatic
        fun create(context: Context): CredentialManager = instance

        /** Puts a Google account on the device (its subject id, e-mail and name). */
        @JvmStatic
        fun addDeviceAccount(id: String, email: String, displayName: String? = null) {
            accounts.add(Account(id, email, displayName))
        }

        /** Takes every Google account off the device. */
        @JvmStatic
        fun removeDeviceAccounts() {
            accounts.clear()
            signedIn = null
        }
    }
}
