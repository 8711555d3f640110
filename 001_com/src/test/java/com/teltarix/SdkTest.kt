/*
 * Base for the SDK tests under Robolectric. Before each test it starts a PlatformServer with one
 * app, builds an activity, stores the server URL in the SDK's preference file, and clears the core
 * player, token and auth data, so no login carries over from the last test. Tests then call
 * startApp and get their results through await, waitFor and bridge, which run the main looper
 * until a condition holds and can answer any dialog that shows. pickIn, click and confirm drive
 * the Kakao picker screen that the SDK starts.
 */
package com.teltarix

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import com.teltarix.broker.InterfaceBrokerHandler
import config.LocalConfigReader
import core.CoreManager
import core.SdkController
import org.json.simple.JSONObject
import org.json.simple.JSONValue
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import android.content.Intent
import android.widget.Button
import android.widget.ListView
import com.kakao.sdk.friend.core.view.PickerActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import push.OnlinePushSource
import stubs.server.PlatformServer

/** Each test: a stand-in server with one app, an activity, and the SDK pointed at the server. */
@RunWith(RobolectricTestRunner::class)
abstract class SdkTest {
    lateinit var server: PlatformServer
    lateinit var activity: Activity

    /**
     * Open so a subclass can supply another app; the default app's options carry a game server
     * address.
     */
    open fun app() = PlatformServer.App(APP_ID, SECRET, gameOptions = mapOf("gameServerAddr" to "game.local:9000"))

    @Before
    fun startServer() {
        server = PlatformServer()
        server.addApp(app())
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // commit writes the preference synchronously, so the URL is stored before the test body
        // runs.
        activity.getSharedPreferences(LocalConfigReader.PREFERENCE_NAME, 0).edit().putString("serverUrl", server.url).commit()
        CoreManager.getInstance().apply { player = null; accessToken = ""; authData = null }
        SdkController.appData = emptyMap()
        KGTApplication.isEvaluationState // registers the brokers
    }

    @After
    fun stopServer() {
        // Closes the push source first, then the server.
        OnlinePushSource.disconnect()
        server.close()
    }

    /**
     * Runs the call and waits (running the main looper) for its callback; a dialog that shows
     * meanwhile is answered by onDialog.
     */
    fun <T> await(onDialog: ((Dialog) -> Unit)? = null, call: (KGTResultCallback<T>) -> Unit): KGTResult<T> {
        var result: KGTResult<T>? = null
        // The callback may run inside call itself, in which case waitFor returns at once.
        call { result = it }
        waitFor(onDialog) { result != null }
        return result!!
    }

    fun waitFor(onDialog: ((Dialog) -> Unit)? = null, condition: () -> Boolean) {
        // Gives up after 10 seconds, with an IllegalStateException from check.
        val deadline = System.currentTimeMillis() + 10_000
        // Each dialog is answered at most once, even if it stays showing across many loops.
        val answered = HashSet<Dialog>()
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            // Runs everything queued on the main looper, so posted callbacks run and dialogs
            // appear.
            shadowOf(Looper.getMainLooper()).idle()
            val dialog = ShadowDialog.getLatestDialog()
            // Only the latest dialog is looked at, and only while it shows.
            if (onDialog != null && dialog != null && dialog.isShowing && answered.add(dialog)) onDialog(dialog)
            // The pause lets work on other threads, such as bridge's request thread, move on.
            Thread.sleep(10)
        }
    }

    /** A bridge request, made off the main thread as an engine makes it. */
    fun bridge(uri: String, params: Map<String, Any?> = emptyMap(), onDialog: ((Dialog) -> Unit)? = null): JSONObject {
        var answer: String? = null
        val json = JSONValue.toJSONString(mapOf("uri" to uri, "params" to params))
        // The request runs on its own thread, so this thread stays free to run the main looper in
        // waitFor.
        Thread { answer = InterfaceBrokerHandler.request(activity, json) }.start()
        waitFor(onDialog) { answer != null }
        // json-simple parses whole numbers as Long, so codes read from this answer compare with
        // 200L and not 200.
        return JSONValue.parse(answer) as JSONObject
    }

    fun startApp(secret: String = SECRET, onDialog: ((Dialog) -> Unit)? = null): KGTResult<Void> {
        // Uses the QA server type and the Debug log level; secret defaults to SECRET.
        KGTApplication.initSDK(activity, KGTConfig().apply { setAppInfo(APP_ID, secret, "1.0", null, KGTServerType.QA, KGTLogLevel.Debug) })
        return await(onDialog) { KGTApplication.start(activity, null, it) }
    }

    /** Waits for the picker screen, opens it (turned: and turns the device), and lets pick() use it. */
    fun pickIn(turned: Boolean = false, pick: (PickerActivity, ListView) -> Unit) {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var intent: Intent? = null
        // The picker intent is recorded on the application, not launched, so it is polled for
        // here.
        waitFor { app.nextStartedActivity?.also { intent = it } != null }
        val controller = Robolectric.buildActivity(PickerActivity::class.java, intent).setup()
        // recreate rebuilds the activity as a configuration change would.
        if (turned) controller.recreate()
        val screen = controller.get()
        pick(screen, screen.requireViewById(R.id.picker_list))
        // A screen that pick finished is taken through pause, stop and destroy so that its
        // teardown runs.
        if (screen.isFinishing) controller.pause().stop().destroy()
    }

    /**
     * Clicks each position, passing the position as the row id too.
     */
    fun click(list: ListView, vararg positions: Int) = positions.forEach { list.performItemClick(list, it, it.toLong()) }

    fun confirm(screen: PickerActivity) = screen.requireViewById<Button>(R.id.picker_confirm).performClick()

    companion object {
        const val APP_ID = "100001"
        const val SECRET = "app-secret"
    }
}
