package com.teltarix

import android.app.Activity
import com.teltarix.broker.InterfaceBrokerHandler
import org.json.simple.JSONObject
import org.json.simple.JSONValue
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private fun request(json: String): JSONObject {
        KGTApplication.isEvaluationState // the object's first access registers the brokers
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        return JSONValue.parse(InterfaceBrokerHandler.request(activity, json)) as JSONObject
    }

    @Test
    fun isEvaluationStateAnswersFalseWithoutOptions() {
        val answer = request("""{"uri": "Application.isEvaluationState", "params": {}}""")
        assertEquals(200L, answer["code"])
        assertEquals(false, (answer["content"] as JSONObject)["result"])
    }

    @Test
    fun unregisteredNameAnswersAnError() {
        val answer = request("""{"uri": "Nothing.here", "params": {}}""")
        assertEquals(4000L, answer["code"])
    }

    @Test
    fun copiedResultKeepsCodeMessageAndContent() {
        val copy = KGTResult.getResult<String>(KGTResult.getResult(4010, "failed", "data"))
        assertEquals(listOf(4010, "failed", "data"), listOf(copy.code, copy.message, copy.content))
    }
}
