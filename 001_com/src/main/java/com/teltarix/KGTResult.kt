package com.teltarix

/**
 * The result of every SDK call: a code (200 is success), a message and the content.
 */
class KGTResult<out T>(val code: Int, val message: String?, val content: T?) {

    val isSuccess: Boolean
        get() = code == SUCCESS

    val isNotSuccess: Boolean
        get() = !isSuccess

    override fun toString(): String = "KGTResult(code=$code, message=$message, content=$content)"

    companion object {
        const val SUCCESS = 200

        @JvmStatic
        fun <T> getResult(code: Int): KGTResult<T> = KGTResult(code, null, null)

        @JvmStatic
        fun <T> getResult(code: Int, message: String?): KGTResult<T> = KGTResult(code, message, null)

        @JvmStatic
        fun <T> getResult(code: Int, message: String?, content: T?): KGTResult<T> = KGTResult(code, message, content)

        /**
         * Copies the code, the message and the content of another result.
         */
        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun <T> getResult(other: KGTResult<*>): KGTResult<T> = KGTResult(other.code, other.message, other.content as T?)

        @JvmStatic
        fun <T> getSuccessResult(): KGTResult<T> = KGTResult(SUCCESS, null, null)

        @JvmStatic
        fun <T> getSuccessResult(content: T?): KGTResult<T> = KGTResult(SUCCESS, null, content)
    }
}
