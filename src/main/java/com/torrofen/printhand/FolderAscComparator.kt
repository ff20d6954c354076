package com.torrofen.printhand

class FolderAscComparator : Comparator<FolderItem> {
    /**
     * Oldest first by modifiedAt, and compareValues puts a null date first.
     */
    override fun compare(a: FolderItem, b: FolderItem) = compareValues(a.modifiedAt, b.modifiedAt)
}
