/*
 * Narrows a job's chosen option values to what a printer offers, grouping options by the runtime
 * class of their values. findConstraint indexes the printer's pairs of offered values and default
 * by the default's class; if two pairs share a class, associateBy keeps the last one.
 * applyConstraint then rewrites the queue in place.
 */
package constraints

import options.AttributeOption

/**
 * What a printer allows for a job: for each kind of option (its value class), the values the
 * printer offers and the one it takes by default.
 */
class Constraint(val offered: Map<Class<*>, Pair<List<AttributeOption.OptionValue>, AttributeOption.OptionValue>>)

/** The printer's offered values by kind, or null when the printer gave no options. */
fun findConstraint(capabilities: List<Pair<List<AttributeOption.OptionValue>, AttributeOption.OptionValue>>): Constraint? =
    if (capabilities.isEmpty()) null else Constraint(capabilities.associateBy { it.second.javaClass })

/**
 * A chosen value of a kind the printer offers, but not among its values, becomes the printer's
 * default for that kind; kinds the printer does not list are kept.
 */
fun applyConstraint(queue: MutableList<AttributeOption.OptionValue>, constraint: Constraint) {
    // Values are matched by name, not by identity. For example, a chosen value named A4 checked
    // against an offered list of Letter and Legal becomes the printer's default of that class.
    queue.replaceAll { chosen ->
        val (values, default) = constraint.offered[chosen.javaClass] ?: return@replaceAll chosen
        if (values.any { it.name == chosen.name }) chosen else default
    }
}
