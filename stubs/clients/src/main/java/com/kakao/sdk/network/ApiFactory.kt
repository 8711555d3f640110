// Stand-in for the Kakao SDK's network module (com.kakao.sdk:v2-network): the Retrofit clients of
// the Kakao API server (KakaoSdk.hosts.kapi), built on the served Retrofit and Gson converter.
package com.kakao.sdk.network

import com.kakao.sdk.common.KakaoSdk
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiFactory {
    val kapiNoLog: Retrofit
        get() = withClient(kaClient())

    /** A Retrofit of the Kakao API server on the given client; each request carries the KA header. */
    fun withClient(builder: OkHttpClient.Builder): Retrofit = Retrofit.Builder()
        .baseUrl("${KakaoSdk.hosts.scheme}://${KakaoSdk.hosts.kapi}/")
        .addConverterFactory(GsonConverterFactory.create())
        .client(builder.build())
        .build()

    private val kaInterceptor = Interceptor { chain ->
        chain.proceed(chain.request().newBuilder().header("KA", KakaoSdk.kaHeader).build())
    }

    /** One client (connections, threads) that every Retrofit here builds on. */
    private val kaBase: OkHttpClient by lazy { OkHttpClient.Builder().addInterceptor(kaInterceptor).build() }

    internal fun kaClient(): OkHttpClient.Builder = kaBase.newBuilder()
}
