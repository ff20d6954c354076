/*
 * Orders mail messages by date, latest first, by comparing right against left; a message with a
 * null date sorts after dated ones.
 */
package com.torrofen.printhand

import com.torrofen.printhand.EmailPickerActivity.EmailPickerViewModel

class ReverseCountComparator : Comparator<Any> {

    override fun compare(left: Any, right: Any): Int {
        val leftKey = (left as EmailPickerViewModel.MailMessage).date
        val rightKey = (right as EmailPickerViewModel.MailMessage).date
        return compareValues(rightKey, leftKey)
    }
}
