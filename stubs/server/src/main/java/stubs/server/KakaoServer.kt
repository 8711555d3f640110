// Stand-in for Kakao's servers (auth, API and the channel page), on the platform stand-in's local
// server: the users, friends and chats that a test or the example registers, the tokens it issues
// to the user logged in on the device, the messages sent (kept for a test to read back) and the
// channels followed. It also gives the platform stand-in what it keeps of Kakao: its Kakao token
// check, friends mapped to players, and each invitation event's receivers and joiners.
package stubs.server

import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.simple.JSONObject
import org.json.simple.JSONValue
import stubs.server.PlatformServer.Companion.error
import stubs.server.PlatformServer.Companion.ok
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class KakaoServer(private val platform: PlatformServer) {

    class User(val id: Long, val nickname: String, val countryISO: String = "KR") {
        val uuid = "uuid-$id"
        val friends = CopyOnWriteArrayList<Long>()
        val favorites = CopyOnWriteArrayList<Long>()
        var allowsMessages = true
        var agreedFriendsScope = true

        /** Whether the user takes game messages (the message setting). */
        var messageSetting = true
    }

    class Chat(val id: Long, val title: String, val type: String, val members: List<Long>)

    class Message(val from: Long, val to: List<String>, val templateId: String, val args: Map<*, *>?)

    val users = ConcurrentHashMap<Long, User>()
    val chats = CopyOnWriteArrayList<Chat>()
    val messages = CopyOnWriteArrayList<Message>()
    val follows = CopyOnWriteArrayList<Pair<Long, String>>()
    /**
     * Tokens here never expire and stay valid as long as this server object lives, unlike Kakao's
     * access tokens, which expire.
     */
    private val tokens = ConcurrentHashMap<String, Long>()

    /** The Kakao account logged in on the device (in KakaoTalk), whose login gets a token. */
    @Volatile
    var deviceUser: Long? = null

    /** The invitation event that invites sent now count for, and each event's receivers (uuids). */
    @Volatile
    var invitationEventId = 1
    val invitations = ConcurrentHashMap<Int, CopyOnWriteArrayList<String>>()

    init {
        platform.routes.add(::route)
        platform.idpVerifiers["Kakao"] = { token -> tokens[token]?.toString() }
        platform.playerRoutes.add(::playerRoute)
    }

    fun addUser(user: User): User = user.also { users[it.id] = it }

    fun befriend(a: Long, b: Long) {
        users.getValue(a).friends.add(b)
        users.getValue(b).friends.add(a)
    }

    private fun appRegistered(id: Long) = platform.playerOf("Kakao", id.toString()) != null

    private fun friendJson(u: User, of: User) = mapOf("id" to u.id, "uuid" to u.uuid, "profile_nickname" to u.nickname,
        "profile_thumbnail_image" to "https://img.example/${u.id}.png", "favorite" to (u.id in of.favorites), "allowed_msg" to u.allowsMessages)

    private fun list(elements: List<Any>) = ok(mapOf("total_count" to elements.size, "elements" to elements))

    private fun route(request: RecordedRequest): MockResponse? {
        val url = request.requestUrl!!
        val path = url.encodedPath
        // Any request to this path gets a fresh token for the device user, whatever its body
        // holds; Kakao's token endpoint first checks the grant type, app key and authorization
        // code, and also returns an expiry and a refresh token.
        if (path == "/oauth/token") {
            val user = deviceUser ?: return error(401, "login_required")
            val token = UUID.randomUUID().toString()
            tokens[token] = user
            return ok(mapOf("access_token" to token, "token_type" to "bearer"))
        }
        if (path.startsWith("/talk/channel/follow")) return channelPage(url)
        if (!path.startsWith("/v1/") && !path.startsWith("/v2/")) return null
        val me = request.getHeader("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }?.let { users[it] } ?: return error(401, "invalid token")
        if (path == "/v2/user/scopes") return ok(mapOf("id" to me.id, "scopes" to listOf(mapOf("id" to "friends", "agreed" to me.agreedFriendsScope))))
        val friends = me.friends.mapNotNull { users[it] }
        return when {
            path == "/v2/user/me" -> ok(mapOf("id" to me.id, "uuid" to me.uuid, "profile_nickname" to me.nickname, "profile_thumbnail_image" to null))
            path == "/v1/friends/sdk" -> {
                val countries = url.queryParameter("country_codes")?.split(',')
                list(friends.filter { f ->
                    when (url.queryParameter("friend_filter")) {
                        "talk_message" -> f.allowsMessages
                        "invitable" -> !appRegistered(f.id)
                        else -> true
                    } && (countries == null || f.countryISO.lowercase() in countries.map { it.lowercase() })
                }.map { friendJson(it, me) })
            }
            path == "/v1/api/talk/chat/list/sdk" -> {
                val types = url.queryParameter("chat_filters")!!.split(',')
                list(chats.filter { me.id in it.members && ("regular" in types || it.type in types) }
                    .map { mapOf("id" to it.id, "title" to it.title, "member_count" to it.members.size, "type" to it.type) })
            }
            path == "/v1/api/talk/members/sdk" -> {
                val chat = chats.firstOrNull { it.id == url.queryParameter("chat_id")?.toLong() && me.id in it.members } ?: return error(404, "no such chat")
                val exclude = url.queryParameter("exclude_app_user") == "true"
                list(chat.members.filter { it != me.id && !(exclude && appRegistered(it)) }.mapNotNull { users[it] }.map { friendJson(it, me) })
            }
            path == "/v1/api/talk/profile" -> ok(mapOf("nickName" to me.nickname, "profileImageURL" to "https://img.example/${me.id}.png",
                "thumbnailURL" to "https://img.example/${me.id}.png", "countryISO" to me.countryISO))
            path == "/v1/api/talk/friends" -> list(friends.filter { appRegistered(it.id) }.map { friendJson(it, me) })
            path == "/v1/api/talk/message/setting" -> {
                if (request.method == "POST") me.messageSetting = form(request)["allowed"] == "true"
                ok(mapOf("allowed" to me.messageSetting))
            }
            path.startsWith("/v1/api/talk/channels/") -> ok(mapOf("channel_public_id" to "_" + path.substringAfterLast('/')))
            path == "/v2/api/talk/message/send" -> {
                val form = form(request)
                val to = (JSONValue.parse(form["receiver_uuids"]) as List<*>).map { it.toString() }
                val templateId = form["template_id"] ?: return error(400, "template_id is required")
                if (to.any { uuid -> friends.none { it.uuid == uuid && it.allowsMessages } }) return error(403, "a receiver may not get messages")
                messages.add(Message(me.id, to, templateId, form["template_args"]?.let { JSONValue.parse(it) as Map<*, *> }))
                ok(mapOf("successful_receiver_uuids" to to))
            }
            else -> error(404, "unknown api $path")
        }
    }

    /**
     * The channel page: "Add" follows the channel and returns to the app's scheme with
     * status=success; "Not now" returns without following.
     */
    private fun channelPage(url: HttpUrl): MockResponse {
        val channel = url.queryParameter("channel_public_id")!!
        val user = deviceUser ?: return error(401, "login_required")
        val back = "${url.queryParameter("return_url")}?channel_public_id=$channel&status="
        if (url.encodedPath == "/talk/channel/follow/add") {
            follows.add(user to channel)
            return MockResponse().setResponseCode(302).setHeader("Location", back + "success")
        }
        return MockResponse().setHeader("Content-Type", "text/html").setBody(
            "<html><body><a href=\"/talk/channel/follow/add?${url.encodedQuery}\">Add</a> <a href=\"${back}cancel\">Not now</a></body></html>")
    }

    private fun form(request: RecordedRequest): Map<String, String> = request.body.readUtf8().split('&').filter { it.contains('=') }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun playerRoute(uri: String, player: PlatformServer.Player, body: JSONObject): MockResponse? = when (uri) {
        "v5/kakao/friends/players" -> ok(mapOf("players" to (body["idpUserIds"] as List<*>).mapNotNull { id ->
            platform.playerOf("Kakao", id.toString())?.let { id.toString() to mapOf("playerId" to it.id, "online" to platform.isOnline(it)) }
        }.toMap()))
        "v5/kakao/invitation/sent" -> {
            invitations.getOrPut(invitationEventId) { CopyOnWriteArrayList() }.addAll((body["receivers"] as List<*>).map { it.toString() })
            ok(mapOf("eventId" to invitationEventId))
        }
        "v5/kakao/invitation/receiversCount" -> ok(mapOf("totalReceiversCount" to receivers(body).size, "joinersCount" to joiners(body).size))
        "v5/kakao/invitation/joiners" -> ok(mapOf("players" to joiners(body).map { mapOf("playerId" to it.second.id, "idpUserId" to it.first.id.toString(), "nickname" to it.first.nickname) }))
        else -> null
    }

    private fun receivers(body: JSONObject) = invitations[(body["eventId"] as Number).toInt()].orEmpty().distinct()

    /** Receivers who have become players since (a Kakao login of theirs). */
    private fun joiners(body: JSONObject) = receivers(body).mapNotNull { uuid -> users.values.firstOrNull { it.uuid == uuid } }
        .mapNotNull { user -> platform.playerOf("Kakao", user.id.toString())?.let { user to it } }
}
