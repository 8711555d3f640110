package com.kakao.sdk.friend.core.view

import com.kakao.sdk.friend.core.model.PickerOrientation
import com.kakao.sdk.friend.core.model.ViewAppearance

/** How the picker's screen looks. */
data class ViewSettingParams(val viewAppearance: ViewAppearance, val orientation: PickerOrientation)
