/*
 * Orders discovered printers by name, ignoring case: both names are lowercased with the root
 * locale and compared as plain strings, so "Alpha" sorts before "beta".
 */
package com.torrofen.printhand

import printer.discovery.PrinterDiscovery.DiscoveredPrinter
import java.util.Comparator
import java.util.Locale

internal class NameOrderComparatorAlt : Comparator<DiscoveredPrinter> {
    override fun compare(lhs: DiscoveredPrinter, rhs: DiscoveredPrinter) =

        compareValues(lhs.name.lowercase(Locale.ROOT), rhs.name.lowercase(Locale.ROOT))
}
