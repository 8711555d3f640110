package kakaotalk

import com.teltarix.KGTResult

object KGTTalkProfileLoader {
    fun loadTalkProfile(): KGTResult<Map<String, Any?>> = TODO("issue 9")
}
