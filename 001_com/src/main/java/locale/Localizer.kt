package locale

import core.CoreManager

object Localizer {
    /** The string in the language that the SDK's context has (see LocaleManager). */
    @JvmStatic
    fun getLocalizedString(resId: Int): String = CoreManager.getInstance().context.getString(resId)
}
