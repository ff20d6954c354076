/*
 * Per-child base start and end margins plus the last indent added.
 */
package com.torrofen.printhand

internal class MarginBackup(var startMargin: Int, var endMargin: Int, var extraMargin: Int)
