package verification

interface VerificationContract {
    /** A view's action (a VerificationAction value), with what the user entered. */
    interface ActionListener {
        fun onAction(action: String, value: String? = null)
    }
}

enum class VerificationAction(val value: String) {
    /** The age view's confirm: the birth date goes to the server. */
    CONFIRM_BIRTH("confirmBirth"),

    /** The certification page closed: its result is asked of the server. */
    GET_CERTIFY_INFO("getCertifyInfo"),

    /** The user left the verification. */
    EXIT("exit"),
}
