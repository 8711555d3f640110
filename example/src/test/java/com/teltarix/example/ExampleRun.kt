package com.teltarix.example

import android.os.Looper
import androidx.credentials.CredentialManager
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.PlatformServer

/** Runs the example game against the stand-ins: the platform server and a Google account on the device. */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        PlatformServer().use { server ->
            server.addApp(PlatformServer.App(ExampleActivity.APP_ID, ExampleActivity.APP_SECRET, "Example game", gameOptions = mapOf("gameServerAddr" to "game.example.local:9000")))
            CredentialManager.addDeviceAccount("108907", "player@example.com", "Example Player")
            // commit() writes at once, so the server URL is in place before the activity starts.
            RuntimeEnvironment.getApplication().getSharedPreferences("teltarix_local_config", 0).edit().putString("serverUrl", server.url).commit()

            val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
            val deadline = System.currentTimeMillis() + 20_000
            // Idles the main looper in a loop so that callbacks posted to it run, until finished
            // is set or 20 seconds pass; the assert below fails in the second case.
            while (!activity.finished && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
            assertTrue(activity.finished)
        }
    }
}
