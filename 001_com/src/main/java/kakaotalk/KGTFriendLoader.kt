package kakaotalk

import android.app.Activity
import com.teltarix.KGTKakaoProfile
import com.teltarix.KGTKakaoUser
import com.teltarix.KGTPlayer
import com.teltarix.KGTResult

object KGTFriendLoader {
    fun addChannel(channelId: Int): KGTResult<Void> = TODO("issue 9")

    fun loadFriendPlayers(): KGTResult<MutableList<KGTPlayer>> = TODO("issue 9")

    fun sendGameMessage(profile: KGTKakaoProfile?, templateId: String?, args: Map<String, String>?): KGTResult<Boolean> = TODO("issue 9")

    fun sendInviteMessage(activity: Activity, isSingle: Boolean, isPopup: Boolean, templateId: String?, args: Map<String, String>?): KGTResult<List<KGTKakaoUser>> = TODO("issue 9")

    fun showSetting(activity: Activity?): KGTResult<Boolean> = TODO("issue 9")
}
