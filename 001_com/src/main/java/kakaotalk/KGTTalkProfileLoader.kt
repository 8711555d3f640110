/*
 * Fetches the player's KakaoTalk profile and turns its JSON into a map of values. A failed call
 * passes its code and message through unchanged.
 */
package kakaotalk

import com.teltarix.KGTResult
import util.ParameterConverter

object KGTTalkProfileLoader {
    /** The player's KakaoTalk profile (nickName, profileImageURL, thumbnailURL, countryISO). */
    @JvmStatic
    fun loadTalkProfile(): KGTResult<Map<String, Any?>> {
        val result = KakaoTalkApi.execute { it.profile() }
        return if (result.isSuccess) KGTResult.getSuccessResult(ParameterConverter.toObjectMap(result.content.toString())) else KGTResult.getResult(result)
    }
}
