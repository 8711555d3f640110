/*
 * Reads and writes per-key agreement flags through AgreementManager, and also exposes both
 * operations as handlers on InterfaceBrokerHandler. Direct calls first hand the activity to
 * CoreManager and then delegate. The broker routes "Agreement.setAgreement" and
 * "Agreement.getAgreement" exist only after initialize has run.
 */
package com.teltarix

import android.app.Activity

import com.teltarix.broker.InterfaceBrokerHandler

import util.ParameterConverter

import agreement.AgreementManager

import core.CoreManager

object KGTAgreement {
    private const val TAG: String = "KGTAgreement"
    private const val OBJECT_NAME: String = "Agreement"

    @JvmStatic
    fun getAgreement(activity: Activity?): Map<String, Boolean>? {
        KGTLogger.i(TAG, "getAgreement")

        // A null activity skips CoreManager and returns null, not an empty map.
        if (activity != null) {
            CoreManager.getInstance().setActivity(activity)
            return AgreementManager.getAgreement(activity)
        }

        return null
    }

    /**
     * Registers two routes named by OBJECT_NAME plus the method name. Each handler delegates to
     * the public methods, so broker callers and direct callers take the same path.
     */
    private fun initInterfaceBroker() {
        InterfaceBrokerHandler.registerInterfaceBroker(
            "$OBJECT_NAME.setAgreement",
            object : InterfaceBrokerHandler.InterfaceBroker {
                override fun request(
                    activity: Activity,
                    request: InterfaceBrokerHandler.InterfaceRequest
                ): KGTResult<*> {
                    val argMap: Map<String, Any?> =
                        ParameterConverter.toObjectMap(request.getParameter("agreementDic"))
                    val agreementDic: MutableMap<String, Boolean> =
                        LinkedHashMap<String, Boolean>(argMap.size)
                    // Any non-Boolean value, including null or the string "true", is stored as
                    // false. LinkedHashMap keeps the incoming key order, e.g. {a=true, b=1}
                    // becomes {a=true, b=false}.
                    for ((key, value) in argMap) {
                        agreementDic.put(key, if (value is Boolean) value else false)
                    }

                    KGTAgreement.setAgreement(activity, agreementDic)

                    return KGTResult.getSuccessResult<Void>()
                }
            })

        InterfaceBrokerHandler.registerInterfaceBroker(
            "$OBJECT_NAME.getAgreement",
            object : InterfaceBrokerHandler.InterfaceBroker {
                override fun request(
                    activity: Activity,
                    request: InterfaceBrokerHandler.InterfaceRequest
                ): KGTResult<*> {
                    // A null result becomes an empty map, so the reply always carries a map under
                    // "result".
                    val agreementDic =
                        KGTAgreement.getAgreement(activity) ?: emptyMap()
                    val map = mapOf("result" to agreementDic)
                    return KGTResult.getSuccessResult(map)
                }
            })
    }


    /**
     * set agreement dic
     * @param agreementDic agreement values by key
     */
    @JvmStatic
    fun setAgreement(activity: Activity?, agreementDic: Map<String, Boolean>) {
        KGTLogger.i(TAG, "setAgreement: $agreementDic")

        if (activity != null) {
            CoreManager.getInstance().setActivity(activity)
            AgreementManager.setAgreement(activity, agreementDic)
            // Saving new values also clears the send flag. With a null activity the whole call
            // does nothing.
            AgreementManager.setSendFlag(activity, false)
        }
    }

    fun initialize() {
        initInterfaceBroker()
    }
}
