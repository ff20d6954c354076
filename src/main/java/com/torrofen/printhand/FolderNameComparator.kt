/*
 * Orders ItemFolder entries by ascending date, despite the name; compareValues sorts any null date
 * first.
 */
package com.torrofen.printhand

import com.torrofen.printhand.DropboxPickerActivity.ItemFolder

class FolderNameComparator : Comparator<ItemFolder> {
	override fun compare(a: ItemFolder, b: ItemFolder) = compareValues(a.date, b.date)
}
