/*
 * Wraps two open API calls about one invitation event, each taking the event id and returning a
 * KGTResult. A failed answer is passed on as its own result. A successful one is parsed from JSON
 * into the typed response.
 */
package service

import com.teltarix.KGTKakaoFriendProfile
import com.teltarix.KGTKakaoInvitation.KGTInvitationReceviersCountResponse
import com.teltarix.KGTPlayer
import com.teltarix.KGTResult
import openapi.OpenApi
import org.json.simple.JSONArray
import org.json.simple.JSONObject
import org.json.simple.JSONValue

/** The platform's record of an invitation event: whom the player invited, and who joined. */
object KGTKakaoService {
    @JvmStatic
    fun receiversCount(eventId: Int): KGTResult<KGTInvitationReceviersCountResponse> {
        val answer = OpenApi.requestOpenApi("v5/kakao/invitation/receiversCount", mapOf("eventId" to eventId))
        if (answer.isNotSuccess) return KGTResult.getResult(answer)
        // The parser gives JSON numbers, so both counts are read as Number and narrowed to Int.
        val json = JSONValue.parse(answer.content) as JSONObject
        return KGTResult.getSuccessResult(KGTInvitationReceviersCountResponse((json["totalReceiversCount"] as Number).toInt(), (json["joinersCount"] as Number).toInt()))
    }

    @JvmStatic
    fun joiners(eventId: Int): KGTResult<MutableList<KGTPlayer>> {
        val answer = OpenApi.requestOpenApi("v5/kakao/invitation/joiners", mapOf("eventId" to eventId))
        if (answer.isNotSuccess) return KGTResult.getResult(answer)
        val players = (JSONValue.parse(answer.content) as JSONObject)["players"] as JSONArray
        // Each joiner becomes a KGTPlayer keyed by its playerId. Its IdP profile is built from
        // idpUserId and nickname, and the remaining profile arguments are fixed as null, true and
        // false.
        return KGTResult.getSuccessResult(players.map { it as JSONObject }.map {
            KGTPlayer(mapOf(KGTPlayer.KEY_PLAYER_ID to it["playerId"]))
                .apply { idpProfile = KGTKakaoFriendProfile(it["idpUserId"] as String?, it["nickname"] as String?, null, true, false) }
        }.toMutableList())
    }
}
