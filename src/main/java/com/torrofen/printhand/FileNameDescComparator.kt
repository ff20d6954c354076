/*
 * Orders ItemFile entries by descending date; the swapped compareValues arguments sort any null
 * date last.
 */
package com.torrofen.printhand

import com.torrofen.printhand.DropboxPickerActivity.ItemFile

class FileNameDescComparator : Comparator<ItemFile> {
	override fun compare(a: ItemFile, b: ItemFile) = compareValues(b.date, a.date)
}
