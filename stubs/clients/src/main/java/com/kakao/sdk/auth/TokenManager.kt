// Stand-in for the Kakao SDK's token store (com.kakao.sdk:v2-auth): the Kakao access token of the
// logged-in user, which the OAuth clients send.
package com.kakao.sdk.auth

object TokenManager {
    @Volatile
    var accessToken: String? = null
}
