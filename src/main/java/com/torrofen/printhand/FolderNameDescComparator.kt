/*
 * Orders ItemFolder entries by descending date; the swapped compareValues arguments sort any null
 * date last.
 */
package com.torrofen.printhand

import com.torrofen.printhand.DropboxPickerActivity.ItemFolder

class FolderNameDescComparator : Comparator<ItemFolder> {
	override fun compare(a: ItemFolder, b: ItemFolder) = compareValues(b.date, a.date)
}
