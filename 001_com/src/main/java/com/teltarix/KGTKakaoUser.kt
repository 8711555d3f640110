package com.teltarix

/**
 * A Kakao user picked in the friend picker.
 */
class KGTKakaoUser(content: Map<String, Any?>) : ConfigStore(content) {

    val uuid: String?
        get() = get("uuid") as String?

    val idpUserId: String?
        get() = get("idpUserId") as String?

    val nickname: String?
        get() = get("nickname") as String?

    companion object {
        private const val serialVersionUID = 1L
    }
}
