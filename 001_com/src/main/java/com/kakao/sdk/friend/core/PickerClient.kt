/*
 * Exposes one lazily created PickerClient, reachable only through instance.
 */
package com.kakao.sdk.friend.core

class PickerClient private constructor() {

    companion object {

        @JvmStatic
        val instance: PickerClient by lazy { PickerClient() }

    }

}
