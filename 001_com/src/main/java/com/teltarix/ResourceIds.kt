package com.teltarix

/** The SDK's attributes and styles from res/values. */
object AttrIds {
    @JvmField val state_fixed = R.attr.state_fixed
    @JvmField val state_edit = R.attr.state_edit
}

object StyleIds {
    @JvmField val TeltaRixSDK_Light_Theme = R.style.TeltaRixSDK_Light_Theme
}
