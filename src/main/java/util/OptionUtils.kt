/*
 * Turns print service options and values into the titles the scan screen already uses for SANE
 * options; a null value, or a value ScanActivity has no text for, gives an empty string.
 */
package util

import android.content.Context
import com.torrofen.printhand.ScanActivity
import com.torrofen.printservice.Option
import com.torrofen.printservice.OptionValue
import com.torrofen.scanning.sane.Sane

/** Titles of a scanner's options and values, in the words the scan screen shows for SANE's names. */
object OptionUtils {

    /**
     * Builds a Sane.Option that carries only the option's id and name, with the other fields zero,
     * null or true, so ScanActivity titles it by those two.
     */
    @JvmStatic
    fun getOptionTitle(context: Context, option: Option): String =
        ScanActivity.getOptionTitle(Sane.Option(0, option.id, option.name, null, 0, 0, 0, true, null, 0, null, null), context)

    /** The value's text; an option without a value shows none. */
    @JvmStatic
    fun getValueTitle(context: Context, value: OptionValue?): String =
        ScanActivity.getValueText(value?.id, context) ?: ""
}
