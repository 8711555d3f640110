package com.kakao.sdk.talk.model

import com.google.gson.annotations.SerializedName

/** A KakaoTalk friend, as the Kakao API gives it. */
data class Friend(
    val id: Long?,
    val uuid: String,
    @SerializedName("profile_nickname") val profileNickname: String?,
    @SerializedName("profile_thumbnail_image") val profileThumbnailImage: String?,
    val favorite: Boolean?,
    @SerializedName("allowed_msg") val allowedMsg: Boolean?,
)
