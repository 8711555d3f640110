package com.kakao.sdk.talk.model

/**
 * 카카오톡 채널 추가 결과 객체입니다.
 * @param success 카카오톡 채널을 추가한 경우 true, 추가 안한 경우 false
 * @param channelPublicId 사용자가 추가한(추가 안한 경우 포함) 채널의 아이디
 */
data class FollowChannelResult(
    val success: Boolean,
    val channelPublicId: String
) {
    companion object {
        /**
         * Only the exact status "success" yields true; any other string, including other casing,
         * yields false.
         */
        fun fromResponse(response: FollowChannelResponse) =
            FollowChannelResult(
                response.status == "success",
                response.channelPublicId
            )
    }
}
