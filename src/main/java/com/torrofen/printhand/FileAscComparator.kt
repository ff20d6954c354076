/*
 * Orders file items by modifiedAt ascending, so the oldest come first.
 */
package com.torrofen.printhand

import com.torrofen.printhand.BoxPickerActivity.FileItem

class FileAscComparator : Comparator<FileItem> {
    override fun compare(a: FileItem, b: FileItem) = compareValues(a.modifiedAt, b.modifiedAt)
}
