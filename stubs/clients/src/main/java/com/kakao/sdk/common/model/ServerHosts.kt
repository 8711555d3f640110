// Stand-in for the Kakao SDK's ServerHosts (see KakaoSdk): host[:port] of each Kakao server, and
// the scheme of the API servers.
package com.kakao.sdk.common.model

open class ServerHosts(
    val kapi: String = "kapi.kakao.com",
    val kauth: String = "kauth.kakao.com",
    val apps: String = "apps.kakao.com",
    val scheme: String = "https",
)
