/*
 * Keeps at most one WebSocket open to a URL the caller gives, and passes each JSON text message to
 * the registered listeners. connect and disconnect share the socket field under the object's lock,
 * so a connect first asks the earlier socket to close and then replaces the only reference to it.
 * Listeners register through addOnlinePushListener and are read on the socket's callback thread
 * without that lock.
 */
package push

import com.teltarix.KGTLogger
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import openapi.OpenApi
import org.json.simple.JSONObject
import org.json.simple.JSONValue
import util.ParameterConverter
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The session with the platform's session server: a WebSocket whose text messages
 * ({"uri": "push://...", "message": {...}}) are handed to every listener.
 */
object OnlinePushSource {
    private const val TAG = "OnlinePushSource"

    /**
     * Copy-on-write, so a listener added while a message is being delivered does not disturb the
     * loop in onMessage; addIfAbsent keeps one listener from being registered twice.
     */
    private val listeners = CopyOnWriteArrayList<OnlinePushListener>()

    @Volatile
    private var socket: WebSocket? = null

    interface OnlinePushListener {
        fun onMessage(uri: String?, message: Map<String, Any>?)
    }

    @JvmStatic
    fun addOnlinePushListener(listener: OnlinePushListener) {
        listeners.addIfAbsent(listener)
    }

    /** Opens the session, closing one that is open. */
    @Synchronized
    fun connect(url: String) {
        disconnect()
        socket = OpenApi.client.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                // Text that does not parse to a JSON object is dropped, and no listener hears of
                // it.
                val json = JSONValue.parse(text) as? JSONObject ?: return
                // A message without a message field reaches listeners as null, not as an empty
                // map.
                @Suppress("UNCHECKED_CAST")
                val message = json["message"]?.let { ParameterConverter.toObjectMap(it) as Map<String, Any> }
                listeners.forEach { it.onMessage(json["uri"] as String?, message) }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                KGTLogger.w(TAG, "session failed: $t")
            }
        })
    }

    @Synchronized
    fun disconnect() {
        // 1000 is the WebSocket normal-closure code.
        socket?.close(1000, "closed")
        socket = null
    }
}
