// Stand-in for the platform's servers (a game's server, not rebuilt here): the info desk, the
// session server (WebSocket) and the open API, on one local mockwebserver. It holds the apps and
// players that a test or the example gives it, and answers from them and from what each request
// carries: an unknown app or a wrong secret is refused, an IdP token is checked against the
// account it names, and a player's token against the login that issued it.
package stubs.server

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.simple.JSONObject
import org.json.simple.JSONValue
import java.io.Closeable
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

class PlatformServer : Closeable {

    /** An app that the info desk knows. */
    class App(
        val id: String,
        val secret: String,
        val displayName: String = id,
        val groupId: String? = null,
        val gameOptions: Map<String, String> = emptyMap(),
        val customOptions: Map<String, String> = emptyMap(),
        val notices: List<Map<String, Any?>> = emptyList(),
        val updateStatus: String = "none",
        val marketUrl: String = "",
        val features: Map<String, Boolean> = emptyMap(),
        val testMode: Boolean = false,
        val geoCountry: String = "KR",
    )

    /** A player: the IdP accounts joined to it, and what the open API keeps for it. */
    class Player(val id: String, val appId: String, val firstLoginTime: Long) {
        val idpAccounts = CopyOnWriteArrayList<Pair<String, String>>()
        val pushOptions = ConcurrentHashMap(mapOf<String, Any?>("player" to true, "night" to false))
        val customProperty = ConcurrentHashMap<String, String>()
        var agreement: Map<String, Any?>? = null
        var pushToken: String? = null
        val paymentUserId = "pay-$id"

        /** The verification that the player still needs ("age" or "web"), or null. */
        @Volatile
        var pendingVerification: String? = null
        var birth: String? = null

        /** Orders: id to product, and whether a verified purchase paid it. */
        val orders = ConcurrentHashMap<String, Pair<String, Boolean>>()

        /** Videos of the feed that the player opened, whose reward is not granted yet (a test grants it by removing). */
        val pendingRewards = CopyOnWriteArrayList<String>()

        /** The products that the store refunded, which a test fills. */
        val refunds = CopyOnWriteArrayList<String>()
    }

    private val server = MockWebServer()
    private val apps = ConcurrentHashMap<String, App>()
    val players = CopyOnWriteArrayList<Player>()
    private val tokens = ConcurrentHashMap<String, Player>()
    /** Open sessions, each with the player whose session it is ("" before login). */
    private val sessions = ConcurrentHashMap<WebSocket, String>()
    private val nextPlayer = AtomicInteger(1000)

    /** The video feed: id, title and url of each video. */
    val videoFeed = CopyOnWriteArrayList<Map<String, String>>()

    /** Extra routes (the Kakao API stand-in) tried before the platform's. */
    val routes = CopyOnWriteArrayList<(RecordedRequest) -> MockResponse?>()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = try {
                routes.firstNotNullOfOrNull { it(request) } ?: route(request)
            } catch (e: Exception) {
                error(500, e.toString())
            }
        }
        server.start()
    }

    /** The base address, e.g. http://127.0.0.1:41234, that the SDK's serverUrl setting takes. */
    val url: String
        get() = server.url("/").toString().trimEnd('/')

    val hostAndPort: String
        get() = "${server.hostName}:${server.port}"

    /** How many requests the server has taken. */
    val requestCount: Int
        get() = server.requestCount

    fun addApp(app: App) {
        apps[app.id] = app
    }

    /** How many sessions are open now. */
    val openSessions: Int
        get() = sessions.size

    /** Sends an online notification to every open session. */
    fun push(message: Map<String, Any?>) {
        val text = JSONValue.toJSONString(mapOf("uri" to "push://v2/online/onMessage", "message" to message))
        sessions.keys.forEach { it.send(text) }
    }

    fun isOnline(player: Player): Boolean = player.id in sessions.values

    fun playerOf(idpCode: String, idpUserId: String): Player? = players.firstOrNull { (idpCode to idpUserId) in it.idpAccounts }

    override fun close() {
        sessions.keys.forEach { it.close(1001, "server closed") }
        server.shutdown()
    }

    private fun route(request: RecordedRequest): MockResponse {
        val path = request.requestUrl!!.encodedPath
        if (path == "/session") return session(request)
        if (path.startsWith("/verification/")) return certification(path)
        val body = (JSONValue.parse(request.body.readUtf8().ifEmpty { "{}" }) as JSONObject)
        if (path == "/infodesk/appGroup") return appGroup(body)
        val app = apps[request.getHeader("kgAppId")] ?: return error(404, "unknown app")
        if (app.secret != request.getHeader("appSecret")) return error(401, "the app secret is wrong")
        return when (path) {
            "/infodesk/app" -> ok(appInfo(app))
            "/openapi/v5/auth/idp/google/conversion/idpId" -> {
                val sub = googleSubject(body["idToken"] as String?) ?: return error(401, "invalid id token")
                ok(mapOf("additionalData" to mapOf("idpId" to sub)))
            }
            "/openapi/v5/auth/login" -> login(app, body)
            else -> {
                val player = request.getHeader("accessToken")?.let { tokens[it] }
                if (player == null || player.id != request.getHeader("playerId")) return error(401, "not logged in")
                playerRoute(path.removePrefix("/openapi/"), request.getHeader("accessToken")!!, player, body)
            }
        }
    }

    /**
     * The certification page: its link certifies the player (as a certification service would) and
     * returns to the SDK through tube://closeView; "cancel" through tube://ageCertifyCancel.
     */
    private fun certification(path: String): MockResponse {
        val player = players.firstOrNull { it.id == path.substringAfterLast('/') } ?: return error(404, "unknown player")
        if (path.startsWith("/verification/certify/")) {
            player.pendingVerification = null
            return MockResponse().setResponseCode(302).setHeader("Location", "tube://closeView")
        }
        return MockResponse().setHeader("Content-Type", "text/html").setBody(
            "<html><body><a href=\"/verification/certify/${player.id}\">Certify</a> <a href=\"tube://ageCertifyCancel\">Cancel</a></body></html>")
    }

    private fun appInfo(app: App) = mapOf(
        "gameOptions" to app.gameOptions, "customOptions" to app.customOptions, "notices" to app.notices,
        "appUpdateStatus" to app.updateStatus, "marketUrl" to app.marketUrl, "features" to app.features,
        "testMode" to app.testMode, "geoCountry" to app.geoCountry,
    )

    private fun appGroup(body: JSONObject): MockResponse {
        val group = apps.values.filter { it.groupId != null && it.groupId == body["appGroupId"] }
        if (group.isEmpty()) return error(404, "unknown app group")
        return ok(mapOf("apps" to group.map { mapOf("appId" to it.id, "displayName" to it.displayName, "notices" to it.notices) }))
    }

    private fun session(request: RecordedRequest): MockResponse {
        if (apps[request.requestUrl!!.queryParameter("appId")] == null) return error(404, "unknown app")
        val playerId = request.requestUrl!!.queryParameter("playerId") ?: ""
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                sessions[webSocket] = playerId
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                sessions.remove(webSocket)
                webSocket.close(code, reason)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                sessions.remove(webSocket)
            }
        })
    }

    /** The IdP account that a login or connect names, when its token proves it. */
    private fun verifiedAccount(body: JSONObject): Pair<String, String>? {
        val code = body["idpCode"] as String? ?: return null
        val token = body["idpAccessToken"] as String? ?: return null
        val userId = when (code) {
            "Google" -> googleSubject(token)?.takeIf { it == body["idpUserId"] }
            "GoogleGames" -> playGamesPlayer(token)
            else -> idpVerifiers[code]?.invoke(token)?.takeIf { it == body["idpUserId"] }
        } ?: return null
        return code to userId
    }

    /** Token checks of other IdPs (the Kakao stand-in adds its own): the user id that a token belongs to. */
    val idpVerifiers = ConcurrentHashMap<String, (String) -> String?>()

    private fun login(app: App, body: JSONObject): MockResponse {
        val account = verifiedAccount(body) ?: return error(401, "the IdP token is not valid")
        val player = playerOf(account.first, account.second)?.takeIf { it.appId == app.id }
            ?: Player(nextPlayer.incrementAndGet().toString(), app.id, System.currentTimeMillis()).also {
                it.idpAccounts.add(account)
                players.add(it)
            }
        val token = UUID.randomUUID().toString()
        tokens[token] = player
        return ok(mapOf("accessToken" to token, "player" to playerJson(player), "memberKey" to "member-${player.id}", "nickname" to "Player ${player.id}"))
    }

    private fun playerRoute(uri: String, token: String, player: Player, body: JSONObject): MockResponse {
        return when (uri) {
            "v5/auth/connect" -> {
                val account = verifiedAccount(body) ?: return error(401, "the IdP token is not valid")
                val owner = playerOf(account.first, account.second)
                if (owner != null && owner !== player) return error(409, "the account belongs to another player")
                if (player.idpAccounts.none { it.first == account.first }) player.idpAccounts.add(account)
                ok(mapOf("player" to playerJson(player)))
            }
            "v5/auth/logout" -> {
                tokens.remove(token)
                ok(emptyMap())
            }
            "v5/auth/unregister" -> {
                tokens.values.removeIf { it === player }
                players.remove(player)
                ok(emptyMap())
            }
            "v5/player/push/option" -> {
                player.pushOptions[body["option"] as String] = body["enable"] as Boolean
                ok(emptyMap())
            }
            "v5/player/customProperty" -> {
                player.customProperty.clear()
                (body["customProperty"] as Map<*, *>).forEach { (k, v) -> player.customProperty[k.toString()] = v.toString() }
                ok(emptyMap())
            }
            "v5/player/paymentUserId" -> ok(mapOf("paymentUserId" to player.paymentUserId))
            "v5/player/agreement" -> {
                player.agreement = (body["agreement"] as Map<*, *>).entries.associate { (k, v) -> k.toString() to v }
                ok(emptyMap())
            }
            "v5/player/pushToken" -> {
                player.pushToken = body["pushToken"] as String
                ok(emptyMap())
            }
            "v5/player/myPage" -> ok(mapOf("url" to "$url/mypage/${player.id}"))
        "v5/player/verification" -> ok(mapOf("required" to (player.pendingVerification != null), "view" to player.pendingVerification,
            "url" to "$url/verification/page/${player.id}", "title" to "Verify your age", "content" to "Enter your birth date.", "confirm" to "Confirm"))
        "v5/player/verification/birth" -> {
            val birth = body["birth"] as String?
            if (birth == null || !Regex("(19|20)\\d{2}(0[1-9]|1[0-2])(0[1-9]|[12]\\d|3[01])").matches(birth)) return error(400, "not a birth date")
            player.birth = birth
            player.pendingVerification = null
            ok(emptyMap())
        }
        "v5/payment/order" -> {
            val orderId = "order-${nextPlayer.incrementAndGet()}"
            player.orders[orderId] = (body["productId"] as String) to false
            ok(mapOf("orderId" to orderId))
        }
        "v5/payment/verify" -> {
            val order = player.orders[body["orderId"]]
            if (order == null || order.first != body["productId"] || order.second) return error(403, "no open order for this purchase")
            player.orders[body["orderId"] as String] = order.first to true
            ok(emptyMap())
        }
        "v5/payment/refunds" -> ok(mapOf("products" to player.refunds.map { mapOf("productId" to it) }))
        "v5/cinema/feed" -> ok(mapOf("videos" to videoFeed))
        "v5/cinema/view" -> {
            val video = videoFeed.firstOrNull { it["id"] == body["videoId"] } ?: return error(404, "unknown video")
            player.pendingRewards.add(video.getValue("id"))
            ok(emptyMap())
        }
        "v5/cinema/reward/pending" -> ok(mapOf("pending" to player.pendingRewards.isNotEmpty()))
        "v5/player/verification/result" ->
            if (player.pendingVerification == null) ok(emptyMap()) else error(403, "the player is not certified")
            else -> playerRoutes.firstNotNullOfOrNull { it(uri, player, body) } ?: error(404, "unknown api $uri")
        }
    }

    /** Extra open APIs of a logged-in player (payment, video feed, ...): uri, player, body to a response or null. */
    val playerRoutes = CopyOnWriteArrayList<(String, Player, JSONObject) -> MockResponse?>()

    private fun playerJson(player: Player) = mapOf(
        "playerId" to player.id,
        "connectedIdpSet" to player.idpAccounts.map { it.first },
        "firstLoginTime" to player.firstLoginTime,
        "pushOptions" to player.pushOptions,
        "agreement" to player.agreement,
        "info" to mapOf("data" to mapOf("customProperty" to player.customProperty)),
    )

    companion object {
        fun ok(body: Map<String, Any?>): MockResponse =
            MockResponse().setResponseCode(200).setHeader("Content-Type", "application/json").setBody(JSONValue.toJSONString(body))

        fun error(code: Int, message: String): MockResponse =
            MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(JSONValue.toJSONString(mapOf("message" to message)))

        private fun decode(part: String): JSONObject? =
            runCatching { JSONValue.parse(String(Base64.getUrlDecoder().decode(part))) as JSONObject }.getOrNull()

        /** The subject of a Google ID token (header.payload.signature). */
        fun googleSubject(idToken: String?): String? = idToken?.split('.')?.getOrNull(1)?.let { decode(it) }?.get("sub") as String?

        /** The player of a Play Games server auth code ("4/" and the payload). */
        fun playGamesPlayer(code: String): String? = code.removePrefix("4/").takeIf { code.startsWith("4/") }?.let { decode(it) }?.get("playerId") as String?
    }
}
