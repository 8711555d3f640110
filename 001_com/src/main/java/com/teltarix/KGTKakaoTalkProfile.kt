/*
 * Reads the player's KakaoTalk profile from the map it is built with; each getter casts one key's
 * value to String, so a missing key gives null.
 */
package com.teltarix

/**
 * The KakaoTalk profile of the logged-in player.
 */
class KGTKakaoTalkProfile(content: Map<String, Any?>) : ConfigStore(content) {

    val nickname: String?
        get() = get("nickName") as String?

    val profileImageUrl: String?
        get() = get("profileImageURL") as String?

    val thumbnailImageUrl: String?
        get() = get("thumbnailURL") as String?

    val countryISO: String?
        get() = get("countryISO") as String?

    companion object {
        private const val serialVersionUID = 1L
    }
}
