package com.teltarix

import kakaotalk.KGTFriendLoader

/**
 * A player's profile as a kakao user.
 */
open class KGTKakaoProfile : KGTIdpProfile {

    /**
     * The content map backs every getter. An absent key yields the getter's default rather than an
     * error.
     */
    constructor(content: MutableMap<String, Any?>) : super(content) {
        // nothing
    }

    /** The rank of the user recommended by server. -1 if the user is not recommended */
    val recommendRank: Int
        get() = if (this.containsKey("recommendRank")) (this["recommendRank"] as Number).toInt() else -1

    /**
     * Returns null when the content has no "memberKey".
     */
    val memberKey: String?
        get() = this["memberKey"] as String?

    val groupUserToken: String?
        get() = this["groupUserToken"] as String?

    /** The remaining number of group messages. */
    val remainingGroupMessageCount: Int
        get() = if (this.containsKey("remainingGroupMessageCount")) this["remainingGroupMessageCount"] as Int else 0

    /** The remaining number of invites. */
    val remainingInviteCount: Int
        get() = if (this.containsKey("remainingInviteCount")) this["remainingInviteCount"] as Int else 0

    /** The uuid. */
    @get:JvmName("getUUID")
    val uuid: String?
        get() = this["uuid"] as String?

    /** kakao unique impression id */
    val impressionId: String?
        get() = this["impressionId"] as String?

    /** Check if the friend is allowed message. */
    val isAllowedMessage: Boolean
        get() = if (this.containsKey("isAllowedMessage")) this["isAllowedMessage"] as Boolean else false

    /** Check if the player has app registered */
    val isAppRegistered: Boolean
        get() = if (this.containsKey("isAppRegistered")) this["isAppRegistered"] as Boolean else false

    /** Check if the friend is recommended. */
    val isRecommended: Boolean
        get() = if (this.containsKey("isRecommended")) this["isRecommended"] as Boolean else false

    /** Check if app is removed or not */
    val isUnregistered: Boolean
        get() = if (this.containsKey("isUnregistered")) this["isUnregistered"] as Boolean else false

    companion object {

        private const val serialVersionUID = -2875654182578894278L

        /**
         * Registers the "KakaoInvitation.*" broker handlers and runs KGTKakaoTalk setup. Broker
         * requests to those names need this to have run first.
         */
        @JvmStatic
        fun initialize() {
            KGTKakaoInvitation.initialize()
            KGTKakaoTalk.initialize()
        }
    }

    /**
     * Friends come from KGTFriendLoader, independent of this profile's own content.
     */
    override fun loadFriendProfiles(): KGTResult<MutableList<KGTPlayer>> {
        return KGTFriendLoader.loadFriendPlayers()
    }
}
