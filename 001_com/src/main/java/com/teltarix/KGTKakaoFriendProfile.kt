/*
 * Builds Kakao friend profiles as key-value maps held by the parent profile class, from a ready
 * map, from separate values, from a JSON object or from a Kakao SDK Friend. Each constructor
 * except the map one writes the same set of keys, with "idpCode" fixed to "Kakao", so the parent's
 * getters read the same fields whatever the source.
 */
package com.teltarix

import com.kakao.sdk.talk.model.Friend
import org.json.simple.JSONObject

/**
 * A player's profile as a kakao friend
 */
class KGTKakaoFriendProfile : KGTKakaoProfile {

    constructor(content: MutableMap<String, Any?>) : super(content)

    /**
     * The caller gives the identity and registration flags; the rest get fixed defaults: empty
     * uuid and impression id, messages allowed, zero counts and not recommended.
     */
    constructor(idpUserId: String?, nickname: String?, thumbnailImageUrl: String?, isAppRegistered: Boolean, isUnregistered: Boolean) : super(mutableMapOf()) {
        this["idpCode"] = "Kakao"
        this["idpUserId"] = idpUserId
        this["uuid"] = ""
        this["nickname"] = nickname
        this["thumbnailImageUrl"] = thumbnailImageUrl
        this["isAppRegistered"] = isAppRegistered
        this["isUnregistered"] = isUnregistered
        this["isAllowedMessage"] = true
        this["remainingInviteCount"] = 0
        this["remainingGroupMessageCount"] = 0
        this["isRecommended"] = false
        this["impressionId"] = ""
    }

    /**
     * A null json leaves the map empty, so the getters return null for text fields and fall back
     * to false, 0 or -1 for the others.
     */
    constructor(json: JSONObject?) : super(mutableMapOf()) {
        if (json != null) {

            this["idpCode"] = "Kakao"
            // These values are copied as they are, with no type check. A missing key stores null,
            // or false for the two flags, whose getters read a Boolean.
            this["uuid"] = json["uuid"]
            this["nickname"] = json["profile_nickname"]
            this["thumbnailImageUrl"] = json["profile_thumbnail_image"]
            this["isAppRegistered"] = json["app_registered"] ?: false
            this["isAllowedMessage"] = json["allowed_msg"] ?: false
            this["remainingInviteCount"] = 0
            this["remainingGroupMessageCount"] = 0

            // Only a missing key gives "0"; a key present with a null value stores null, and any
            // present id is stored with its JSON type, not turned into a string.
            if (json.containsKey("id")) {
                this["idpUserId"] = json["id"]
            } else {
                this["idpUserId"] = "0"
            }

            if (json.containsKey("recommended")) {
                // The value must be a Number, and only 1 counts as recommended, so 0 or 2 both
                // give false, and 1.5 gives true because toInt truncates it to 1.
                this["isRecommended"] = (json["recommended"] as Number).toInt() == 1
            } else {
                this["isRecommended"] = false
            }

            if (json.containsKey("impression_id")) {
                this["impressionId"] = json["impression_id"]
            } else {
                this["impressionId"] = ""
            }

            this["isUnregistered"] = false
        }
    }

    /**
     * Create a profile from a Kakaotalk friend.
     */
    constructor(friend: Friend) : super(mutableMapOf()) {
        this["idpCode"] = "Kakao"
        // A null id gives "0", the same fallback as the JSON path.
        this["idpUserId"] = friend.id?.toString() ?: "0"
        this["uuid"] = friend.uuid
        this["nickname"] = friend.profileNickname
        this["thumbnailImageUrl"] = friend.profileThumbnailImage
        // Set to true for every SDK friend, whatever the Friend object holds.
        this["isAppRegistered"] = true
        this["isAllowedMessage"] = friend.allowedMsg ?: false
        this["remainingInviteCount"] = 0
        this["remainingGroupMessageCount"] = 0
        this["isRecommended"] = false
        this["impressionId"] = ""
        this["isUnregistered"] = false
    }

    /** The player's nickname. */
    val nickname: String?
        get() = this["nickname"] as String?

    /** The player's profile url. */
    val thumbnailImageUrl: String?
        get() = this["thumbnailImageUrl"] as String?
}
