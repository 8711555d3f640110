/*
 * Robolectric tests of application start-up against a stub platform server that serves one app
 * with game options, a custom option, a required update and a market URL. They check the values
 * that start loads, both through the API and through the bridge, and app-group start with and
 * without an appId. They also check that pause and resume close and reopen the session, that
 * pushed messages reach every listener, the error codes for a missing activity, a missing config
 * and a wrong secret, and that a local preference overrides the server type.
 */
package com.teltarix

import org.json.simple.JSONArray
import org.json.simple.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import stubs.server.PlatformServer

class ApplicationTest : SdkTest() {
    /**
     * The app the stub serves here; appVerSvcStatus evaluation and updateStatus require drive
     * isEvaluationState and RequireUpdate below.
     */
    override fun app() = PlatformServer.App(
        APP_ID, SECRET,
        gameOptions = mapOf("gameServerAddr" to "game.local:9000", "cdnAddr" to "cdn.local", "appVerSvcStatus" to "evaluation"),
        customOptions = mapOf("event" to "on"), updateStatus = "require", marketUrl = "market://details?id=game",
    )

    @Test
    fun startLoadsTheAppsOptions() {
        assertEquals(200, startApp().code)
        assertEquals("googlePlay", core.CoreManager.getInstance().configuration.market) // no market given
        assertEquals("game.local:9000", KGTApplication.gameServerAddress)
        assertEquals("cdn.local", KGTApplication.CDNAddress)
        assertTrue(KGTApplication.isEvaluationState)
        assertEquals(KGTAppUpdateStatus.RequireUpdate, KGTApplication.appUpdateStatus())
        assertEquals("market://details?id=game", KGTApplication.marketUrl())
        assertEquals("on", await<String> { KGTApplication.customOptionValue("event", it) }.content)
        // A key the app lacks gives 1001, and an empty key gives 4000.
        assertEquals(1001, await<String> { KGTApplication.customOptionValue("missing", it) }.code)
        assertEquals(4000, await<String> { KGTApplication.customOptionValue("", it) }.code)
    }

    @Test
    fun brokersInitStartAndAnswerOptions() {
        val config = mapOf("appId" to APP_ID, "appSecret" to SECRET, "serverType" to "qa")
        // Bridge codes come back as Long because the reply is parsed JSON.
        assertEquals(200L, bridge("Application.initSDK", mapOf("config" to config))["code"])
        assertEquals(200L, bridge("Application.start")["code"])
        // Reads the result field inside a call's content.
        fun result(uri: String, params: Map<String, Any?> = emptyMap()) = (bridge(uri, params)["content"] as JSONObject)["result"]
        assertEquals("game.local:9000", result("Application.gameServerAddress"))
        assertEquals("cdn.local", result("Application.cDNAddress"))
        assertEquals("cdn.local", result("Application.optionValue", mapOf("key" to "cdnAddr")))
        assertEquals(true, result("Application.isEvaluationState"))
        assertEquals("RequireUpdate", result("Application.appUpdateStatus"))
        assertEquals("market://details?id=game", result("Application.marketUrl"))
        assertEquals("on", result("Application.customOptionValue", mapOf("key" to "event")))
        assertEquals(1001L, bridge("Application.customOptionValue", mapOf("key" to "missing"))["code"])
        // No key at all gives 4000, as the empty key does through the API.
        assertEquals(4000L, bridge("Application.customOptionValue")["code"])
        assertEquals(200L, bridge("Application.pause")["code"])
        assertEquals(200L, bridge("Application.resume")["code"])
    }

    @Test
    fun appGroupNeedsAnAppIdAndListsItsApps() {
        server.addApp(PlatformServer.App("g1", "s1", "First", groupId = "group"))
        // g2 carries a maintenance notice, which makes it unavailable below.
        server.addApp(PlatformServer.App("g2", "s2", "Second", groupId = "group", notices = listOf(mapOf("noticeType" to "maintenance"))))
        val config = mapOf("appGroupId" to "group", "apps" to mapOf("g1" to "s1", "g2" to "s2"), "serverType" to "qa")
        bridge("Application.initSDK", mapOf("config" to config))
        // With only a group configured, start without an appId has no app to start and fails with
        // 4000.
        assertEquals(4000, await<Void> { KGTApplication.start(activity, null, it) }.code)

        val apps = await<List<KGTAppInfo>> { KGTApplication.appGroupInfos(activity, it) }.content!!
        assertEquals(listOf("First", "Second"), apps.map { it.getDisplayName() })
        assertEquals(listOf(true, false), apps.map { it.isServiceAvailable() })
        val listed = (bridge("Application.appGroupInfos")["content"] as JSONObject)["result"] as JSONArray
        assertEquals(2, listed.size)

        // Starting g2 stores it, so the next start without an id picks g2, as the last assertion
        // checks.
        assertEquals(200, await<Void> { KGTApplication.start(activity, "g2", it) }.code)
        assertEquals(200, await<Void> { KGTApplication.start(activity, null, it) }.code) // the stored appId
        assertEquals("g2", core.CoreManager.getInstance().configuration.appId)
    }

    @Test
    fun pauseClosesTheSessionAndResumeOpensIt() {
        startApp()
        // Start opens exactly one session with the stub.
        waitFor { server.openSessions == 1 }
        assertEquals(200, await<Void> { KGTApplication.pause(activity, it) }.code)
        waitFor { server.openSessions == 0 }
        assertEquals(200, await<Void> { KGTApplication.resume(activity, it) }.code)
        waitFor { server.openSessions == 1 }
    }

    @Test
    fun pushedMessagesReachEveryListener() {
        val first = mutableListOf<Map<String, Any>>()
        val second = mutableListOf<Map<String, Any>>()
        // Two listeners are added, and the second does not replace the first.
        KGTApplication.setOnlineNotificationListener { synchronized(first) { first.add(it) } }
        KGTApplication.setOnlineNotificationListener { synchronized(second) { second.add(it) } }
        startApp()
        waitFor { server.openSessions == 1 }
        server.push(mapOf("text" to "hello"))
        // The first list is read only once the second has its message.
        waitFor { synchronized(second) { second.isNotEmpty() } }
        assertEquals("hello", first.last()["text"])
    }

    @Test
    fun startFailsOnTheErrorPathsThatItChecks() {
        // A null activity fails with 4000 for both start and pause.
        assertEquals(4000, await<Void> { KGTApplication.start(null, null, it) }.code)
        assertEquals(4000, await<Void> { KGTApplication.pause(null, it) }.code)
        KGTApplication.initSDK(activity, KGTConfig())
        // An empty KGTConfig makes start fail with 3001.
        assertEquals(3001, await<Void> { KGTApplication.start(activity, APP_ID, it) }.code)
        // A wrong secret surfaces the stub's 401, and the evaluation flag stays false.
        assertEquals(401, startApp(secret = "wrong").code)
        assertFalse(KGTApplication.isEvaluationState)
    }

    @Test
    fun aLocalSettingOverridesTheConfigurationWithAToast() {
        // commit writes the setting before start runs, so start reads alpha.
        activity.getSharedPreferences(config.LocalConfigReader.PREFERENCE_NAME, 0).edit().putString("serverType", "alpha").commit()
        assertEquals(200, startApp().code)
        assertEquals("alpha", core.CoreManager.getInstance().configuration.serverInfo!!.serverType)
        // The override is announced in a toast that names the server type.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("ServerType(alpha)"))
    }
}
