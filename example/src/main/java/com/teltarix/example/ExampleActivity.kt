/*
 * Runs the SDK calls each inside the previous one's callback, so each begins only after the one
 * before has answered: start, then login, then a bridge request on a new thread. The finished flag
 * is set last, once that request's answer is printed, and a caller polls it to know the run is
 * over.
 */
package com.teltarix.example

import android.os.Bundle
import com.lanririo.BaseActivity
import com.teltarix.KGTApplication
import com.teltarix.KGTConfig
import com.teltarix.KGTIdpProfile.KGTIdpCode
import com.teltarix.KGTLogLevel
import com.teltarix.KGTPlayer
import com.teltarix.KGTServerType
import com.teltarix.broker.InterfaceBrokerHandler

/**
 * A game's activity: init() starts the SDK, then logs the player in with Google, and asks the
 * bridge whether the player is logged in, as an engine would. Each answer is printed.
 */
class ExampleActivity : BaseActivity() {
    /**
     * Written on the bridge thread and read from another thread, hence volatile; only this class
     * can set it.
     */
    @Volatile
    var finished = false
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init()
    }

    override fun init() {
        val config = KGTConfig()
        config.setAppInfo(APP_ID, APP_SECRET, "1.0.0", "googlePlay", KGTServerType.Live, KGTLogLevel.Info)
        KGTApplication.initSDK(this, config)
        KGTApplication.start(this, null) { start ->
            report("KGTApplication.start", start)
            report("KGTApplication.gameServerAddress", KGTApplication.gameServerAddress)
            KGTPlayer.login(this, KGTIdpCode.Google) { login ->
                report("KGTPlayer.login(Google)", login)
                report("KGTPlayer.currentPlayer", KGTPlayer.currentPlayer)
                Thread {
                    report("bridge Player.isLoggedIn", InterfaceBrokerHandler.request(this, """{"uri": "Player.isLoggedIn", "params": {}}"""))
                    finished = true
                }.start()
            }
        }
    }

    private fun report(call: String, answer: Any?) {
        println("$call -> $answer")
    }

    companion object {
        /**
         * These must match the app that ExampleRun registers with the platform server.
         */
        const val APP_ID = "100001"
        const val APP_SECRET = "example-secret"
    }
}
