package service

import com.teltarix.KGTKakaoInvitation.KGTInvitationReceviersCountResponse
import com.teltarix.KGTPlayer
import com.teltarix.KGTResult

object KGTKakaoService {
    fun receiversCount(eventId: Int): KGTResult<KGTInvitationReceviersCountResponse> = TODO("issue 9")

    fun joiners(eventId: Int): KGTResult<MutableList<KGTPlayer>> = TODO("issue 9")
}
