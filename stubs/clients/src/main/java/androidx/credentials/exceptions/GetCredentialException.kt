// Stand-in for androidx.credentials' GetCredentialException (see androidx.credentials.CredentialManager).
package androidx.credentials.exceptions

open class GetCredentialException(val type: String, val errorMessage: CharSequence?) : Exception(errorMessage?.toString()) {
    companion object {
        const val TYPE_NO_CREDENTIAL = "android.credentials.GetCredentialException.TYPE_NO_CREDENTIAL"
    }
}

/** Stand-in for androidx.credentials' ClearCredentialException: clearCredentialState failed. */
open class ClearCredentialException(val type: String, val errorMessage: CharSequence?) : Exception(errorMessage?.toString())
