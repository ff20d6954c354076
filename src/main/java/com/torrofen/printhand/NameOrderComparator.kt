/*
 * Orders discovered printers by name, ignoring case, by lowercasing with the root locale so the
 * device language doesn't change the order; "brother" sorts before "HP".
 */
package com.torrofen.printhand

import printer.discovery.PrinterDiscovery.DiscoveredPrinter
import java.util.Comparator
import java.util.Locale

internal class NameOrderComparator : Comparator<DiscoveredPrinter> {
    override fun compare(lhs: DiscoveredPrinter, rhs: DiscoveredPrinter): Int =

        compareValues(lhs.name.lowercase(Locale.ROOT), rhs.name.lowercase(Locale.ROOT))
}
