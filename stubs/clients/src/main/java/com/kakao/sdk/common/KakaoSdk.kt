// Stand-in for the Kakao SDK's common module (com.kakao.sdk:v2-common): the app key, the hosts of
// the Kakao servers, the app's custom scheme and the KA header that Kakao's APIs take. The hosts
// point at a local server by a setting (KakaoSdk.init's hosts).
package com.kakao.sdk.common

import android.content.Context
import android.os.Build
import com.kakao.sdk.common.model.ServerHosts
import java.util.Locale

object KakaoSdk {
    lateinit var appKey: String
        private set

    var hosts: ServerHosts = ServerHosts()
        private set

    lateinit var applicationContextInfo: ApplicationContextInfo
        private set

    val kaHeader: String
        get() = "sdk/2.20.0 os/android-${Build.VERSION.SDK_INT} lang/${Locale.getDefault().toLanguageTag()} " +
            "device/${Build.MODEL} android_pkg/${applicationContextInfo.packageName} app_ver/${applicationContextInfo.appVersion}"

    @JvmStatic
    @JvmOverloads
    fun init(context: Context, appKey: String, hosts: ServerHosts = ServerHosts()) {
        this.appKey = appKey
        this.hosts = hosts
        val version = runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull()
        applicationContextInfo = ApplicationContextInfo(context.packageName, version ?: "", "kakao$appKey")
    }

    class ApplicationContextInfo(val packageName: String, val appVersion: String, val customScheme: String)
}
