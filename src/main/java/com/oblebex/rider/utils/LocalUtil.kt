/*
 * Reads the default locale's language code and compares it with Chinese.
 */
package com.oblebex.rider.utils

import java.util.Locale

/** The phone's language. */
object LocalUtil {
    fun getLanguage(): String = Locale.getDefault().language

    fun isChinese(): Boolean = getLanguage() == Locale.CHINESE.language
}
