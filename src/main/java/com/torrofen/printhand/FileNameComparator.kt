package com.torrofen.printhand

import com.torrofen.printhand.DropboxPickerActivity.ItemFile

class FileNameComparator : Comparator<ItemFile> {
	/**
	 * Ascending by size; compareValues places null before any value.
	 */
	override fun compare(a: ItemFile, b: ItemFile) = compareValues(a.size, b.size)
}
