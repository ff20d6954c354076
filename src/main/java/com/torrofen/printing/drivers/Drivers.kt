package com.torrofen.printing.drivers

import app.driver.DriverInfo

/**
 * The driver catalogue as the driver screens browse it: a tree of named branches, each with its
 * sub-branches and its own drivers.
 */
object Drivers {

    /** One branch of the catalogue: its sub-branches are listed before its drivers. */
    class TreeBranch(
        val name: String,
        val subTrees: List<TreeBranch>,
        val drivers: List<DriverInfo>,
    )
}
