/*
 * Builds the web URI that asks the user to follow a talk channel. It uses the configured scheme
 * and apps host, and fills the app key, return URL and header from SDK defaults unless the caller
 * passes them.
 */
package com.kakao.sdk.talk

import android.net.Uri

import com.kakao.sdk.common.KakaoSdk
import com.kakao.sdk.common.model.ServerHosts

internal class UriUtility(private val hosts: ServerHosts = KakaoSdk.hosts) {
    fun followChannelUrl(
        channelPublicId: String,
        agt: String? = null,
        appKey: String = KakaoSdk.appKey,
        returnUrl: String = "${KakaoSdk.applicationContextInfo.customScheme}://channel",
        ka: String = KakaoSdk.kaHeader
    ): Uri {
        val builder = Uri.Builder().scheme(hosts.scheme).encodedAuthority(hosts.apps).path("talk/channel/follow")
            .appendQueryParameter("app_key", appKey)
            .appendQueryParameter("channel_public_id", channelPublicId)
            .appendQueryParameter("return_url", returnUrl)
            .appendQueryParameter("ka", ka)
        // The agt parameter is added only when non-null, so it is left out of the query instead of
        // being sent empty.
        agt?.let { builder.appendQueryParameter("agt", agt) }
        return builder.build()
    }
}
