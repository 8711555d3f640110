/*
 * Drives the broker through SdkTest.bridge and reads its parsed JSON answers, where json-simple
 * gives numbers as Long, hence 200L and 4000L.
 */
package com.teltarix

import org.json.simple.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class BridgeTest : SdkTest() {
    @Test
    fun isEvaluationStateAnswersFalseWithoutOptions() {
        val answer = bridge("Application.isEvaluationState")
        assertEquals(200L, answer["code"])
        assertEquals(false, (answer["content"] as JSONObject)["result"])
    }

    @Test
    fun unregisteredNameAnswersAnError() {
        assertEquals(4000L, bridge("Nothing.here")["code"])
    }

    @Test
    fun copiedResultKeepsCodeMessageAndContent() {
        // The inner getResult builds a result; the outer one builds a new result from it, and its
        // code, message and content must all match.
        val copy = KGTResult.getResult<String>(KGTResult.getResult(4010, "failed", "data"))
        assertEquals(listOf(4010, "failed", "data"), listOf(copy.code, copy.message, copy.content))
    }
}
