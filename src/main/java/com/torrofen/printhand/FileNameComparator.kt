/*
 * Orders ItemFile entries by ascending date, despite the name; compareValues sorts any null date
 * first.
 */
package com.torrofen.printhand

import com.torrofen.printhand.DropboxPickerActivity.ItemFile

class FileNameComparator : Comparator<ItemFile> {
	override fun compare(a: ItemFile, b: ItemFile) = compareValues(a.date, b.date)
}
