/*
 * Swaps the arguments to order file items by modifiedAt, newest first.
 */
package com.torrofen.printhand

import com.torrofen.printhand.BoxPickerActivity.FileItem

class FileDescComparator : Comparator<FileItem> {
    override fun compare(a: FileItem, b: FileItem) = compareValues(b.modifiedAt, a.modifiedAt)
}
