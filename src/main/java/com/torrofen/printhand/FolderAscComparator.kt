/*
 * Orders folder items by modifiedAt ascending, so the oldest come first.
 */
package com.torrofen.printhand

import com.torrofen.printhand.BoxPickerActivity.FolderItem

class FolderAscComparator : Comparator<FolderItem> {
    override fun compare(a: FolderItem, b: FolderItem) = compareValues(a.modifiedAt, b.modifiedAt)
}
