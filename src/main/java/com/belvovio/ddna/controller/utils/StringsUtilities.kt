/*
 * Joins strings with a delimiter after dropping nulls; with no non-null values the result is
 * empty.
 */
package com.belvovio.ddna.controller.utils

object StringsUtilities {
    /**
     * Modern variation of [java.lang.String.join]
     * */
    @JvmStatic
    fun joinToString(delimiter:String, vararg values: String?): String = values.filterNotNull().joinToString(delimiter)
}
