package com.kakao.sdk.talk.model

/**
 * 카카오톡 채널 추가 결과로 전달 받는 데이터 클래스입니다.
 *
 */
data class FollowChannelResponse(
    /**
     * 카카오톡 채널 추가결과(추가한 경우 success)
     */
    val status: String,
    /**
     * 사용자가 추가한(추가 안한 경우 포함) 채널의 id
     */
    val channelPublicId: String
)
