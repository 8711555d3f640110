// Stand-in for the Kakao SDK's OAuth client (com.kakao.sdk:v2-auth): the Kakao API's Retrofit with
// the user's token (TokenManager) in each request's Authorization header.
package com.kakao.sdk.auth.network

import com.kakao.sdk.auth.TokenManager
import com.kakao.sdk.network.ApiFactory
import okhttp3.Interceptor

val ApiFactory.kapiWithOAuthNoLog
    get() = withClient(kaClient().addInterceptor(Interceptor { chain ->
        val token = TokenManager.accessToken
        val request = chain.request().newBuilder()
        if (token != null) request.header("Authorization", "Bearer $token")
        chain.proceed(request.build())
    }))
