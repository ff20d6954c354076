/*
 * Tells whether any loaded option involves collate, and can reorder a list of chosen values so the
 * collate value comes last.
 */
package settings

import options.AttributeOption.OptionValue
import options.CollateOption

/** Helpers for a printer's option settings as the printer screen loads and saves them. */
object SettingsHelper {
    /** True when the loaded options (offered values and the selected one) hold a collate option. */
    @JvmStatic
    fun hasCollate(options: List<Pair<List<OptionValue>, OptionValue>>): Boolean =
        options.any { (values, selected) -> selected is CollateOption.OptionValue || values.any { it is CollateOption.OptionValue } }

    /**
     * Puts the chosen option values into the order they are applied in, in place: the collate
     * value goes after the others (stable for the rest), so it is applied once the options it
     * depends on are set. With [collateLast] false the list is left as it is.
     */
    @JvmStatic
    fun applySupportedOrder(options: List<OptionValue>, collateLast: Boolean) {
        if (!collateLast) return
        val list = options as? MutableList<OptionValue> ?: return
        // sortedBy on a Boolean key is stable and puts false first, so [collate, A, B] becomes [A,
        // B, collate].
        val sorted = list.sortedBy { it is CollateOption.OptionValue }
        // The sorted copy is made before clear, so emptying the list loses nothing.
        list.clear()
        list.addAll(sorted)
    }
}
