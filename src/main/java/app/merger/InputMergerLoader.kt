/*
 * Creates an InputMerger from a class name by reflection, returning null when that fails.
 */
package app.merger

import androidx.work.InputMerger
import androidx.work.Logger

object InputMergerLoader {
    private val TAG: String = Logger.tagWithPrefix("InputMerger")

    fun createInputMerger(className: String): InputMerger? {
        var merger: InputMerger? = null
        try {
            // Needs an accessible no-argument constructor; a class that is not an InputMerger
            // throws ClassCastException, which is caught below and also yields null.
            merger = Class.forName(className).getDeclaredConstructor().newInstance() as InputMerger
        } catch (exception: Exception) {
            Logger.get().debug(
                TAG,
                "Trouble instantiating $className",
                exception
            )
        }
        return merger
    }
}
