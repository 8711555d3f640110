package com.teltarix

import org.json.simple.JSONObject

/**
 * The service information.
 */

class KGTService(data: JSONObject) : ConfigStore()  {

    companion object {
        private const val serialVersionUID: Long = -5684282654915236764L
        private const val TAG = "KGOrder"

        /**
         * Sub ID.
         * @type [String].
         */
        const val SUB_ID: String = "subId"

        /**
        * Count.
        * @type [Int].
        */
        const val COUNT: String = "count"

        /**
         * Key ID.
         * @type [String].
         */
        const val KEY_ID: String = "keyId"

        /**
         * Code.
         * @type [String].
         */
        const val CODE: String = "code"
    }

    init {
        // Missing tmId, tid and pt become empty strings; a non-String value makes checkNull throw
        // and construction fail. ic is stored as received, possibly null.
        put(SUB_ID, checkNull(data.get("tmId")))
        put(COUNT, data.get("ic"))
        put(KEY_ID, checkNull(data.get("tid")))
        put(CODE, checkNull(data.get("pt")))
    }

    private fun checkNull(o: Any?): String {
        if (o == null) {
            return ""
        }
        // Throws ClassCastException for any non-String value.
        return o as String
    }

    /**
     * Getter method of the [SUB_ID].
     */
    fun getSubId(): String? {
        return get(SUB_ID) as String?;
    }

    /**
     * Getter method of the [COUNT].
     */
    fun getCount(): Int {
        // A missing or non-numeric count is logged and read as 0, so 0 cannot be told apart from
        // absent.
        return try {
            (get(COUNT) as Number?)!!.toInt()
        } catch (e: Exception) {
            KGTLogger.e(TAG, e.toString(), e)
            0
        }
    }

    /**
     * Getter method of the [KEY_ID].
     */
    fun getKeyId(): String? {
        return get(KEY_ID) as String?;
    }

    /**
     * Getter method of the [CODE].
     */
    fun getCode(): String? {
        return get(CODE) as String?;
    }
}
