/*
 * Builds the driver browser's tree from the built-in driver families and matches a printer against
 * it. loadTree makes one DriverInfo per built-in entry and indexes it by id. The same object is
 * then used in the family branch, in the POS sub-branch and in the list of matches.
 */
package com.torrofen.printing.drivers

import android.content.Context
import app.driver.BuiltInDrivers
import app.driver.DriverInfo
import app.driver.DriverQuery
import app.driver.PrinterUtils
import app.driver.config.BuiltInFamily
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The driver catalogue as the driver screens browse it: a tree of named branches, each with its
 * sub-branches and its own drivers.
 */
object Drivers {

    /** The branch of POS printers, with a sub-branch per command set; its name is localized. */
    const val POS_BRANCH = "_pos_com_"

    /** One branch of the catalogue: its sub-branches are listed before its drivers. */
    class TreeBranch(
        val name: String,
        val subTrees: List<TreeBranch>,
        val drivers: List<DriverInfo>,
    )

    /**
     * Builds the catalogue tree off the main thread. The root holds the POS branch (receipt and
     * label drivers by command set) and a branch per driver family; its own drivers are those the
     * driver search finds for printerInfo, best first (none without a printer). Each driver is
     * one object wherever it appears, so a driver reached from several branches is equal to
     * itself. sources and root are the driver search servers the search is given.
     */
    suspend fun loadTree(context: Context, sources: Array<String>?, root: String?, printerInfo: DriverQuery?): TreeBranch =
        withContext(Dispatchers.Default) {
            /**
             * Maps an entry id to its DriverInfo. A later family with the same id replaces the
             * earlier index entry, but both drivers stay in their family branches.
             */
            val byId = LinkedHashMap<String, DriverInfo>()
            val familyBranches = ArrayList<TreeBranch>()
            /**
             * Maps a command set name to its drivers in first-seen order, so the POS sub-branches
             * keep catalogue order.
             */
            val byCommand = LinkedHashMap<String, MutableList<DriverInfo>>()
            for (family in BuiltInDrivers.families()) {
                val drivers = family.entries().map { entry ->
                    DriverInfo(family, entry.id, entry.id, null).also { driver ->
                        byId[entry.id] = driver
                        // Page printers stay out of the POS branch, and so does an entry with no
                        // command set.
                        if (entry.kind != BuiltInFamily.KIND_PAGE) {
                            // The first command set name of an entry names its POS sub-branch.
                            entry.commands.firstOrNull()?.let { byCommand.getOrPut(it) { ArrayList() }.add(driver) }
                        }
                    }
                }
                familyBranches.add(TreeBranch(family.title, emptyList(), drivers))
            }
            /**
             * The POS branch has only sub-branches, one per command set, and no drivers of its
             * own.
             */
            val pos = TreeBranch(POS_BRANCH, byCommand.map { (command, drivers) -> TreeBranch(command, emptyList(), drivers) }, emptyList())
            val matches = printerInfo?.let { query ->
                PrinterUtils.searchDrivers(context, sources, root, query).mapNotNull { byId[it.first.id] }.distinct()
            } ?: emptyList()
            /**
             * The root's name is empty, and the POS branch always comes before the family
             * branches.
             */
            TreeBranch("", listOf(pos) + familyBranches, matches)
        }

    /**
     * The catalogue driver with this id, when its name is still the one given (a driver renamed
     * or no longer built in gives null).
     */
    fun getDriver(id: String, name: String): DriverInfo? =
        BuiltInDrivers.familyOf(id)?.let { family ->
            family.find(id)?.takeIf { it.name == name }?.let { DriverInfo(family, id, id, null) }
        }
}
