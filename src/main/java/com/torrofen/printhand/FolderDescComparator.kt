/*
 * Swaps the arguments to order folder items by modifiedAt, newest first.
 */
package com.torrofen.printhand

import com.torrofen.printhand.BoxPickerActivity.FolderItem

class FolderDescComparator : Comparator<FolderItem> {
    override fun compare(a: FolderItem, b: FolderItem) = compareValues(b.modifiedAt, a.modifiedAt)
}
