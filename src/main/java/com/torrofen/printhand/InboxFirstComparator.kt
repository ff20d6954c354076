/*
 * Puts any mail folder whose path is exactly INBOX before all others. All other folders compare
 * equal, so a stable sort keeps their order.
 */
package com.torrofen.printhand

import com.torrofen.printhand.EmailPickerActivity.EmailPickerViewModel

class InboxFirstComparator : Comparator<Any> {

    override fun compare(left: Any, right: Any): Int {
        val leftRank = if (((left as EmailPickerViewModel.MailFolder).path == "INBOX")) 1 else 1000
        val rightRank = if (((right as EmailPickerViewModel.MailFolder).path == "INBOX")) 1 else 1000
        return leftRank.compareTo(rightRank)
    }
}
