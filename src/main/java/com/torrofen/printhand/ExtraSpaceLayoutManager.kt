/*
 * Extends m_2 with a B override that always returns -1.
 */
package com.torrofen.printhand

import android.content.Context
import androidx.recyclerview.widget.m_2

class ExtraSpaceLayoutManager(context: Context?) : m_2(context) {
    override fun B(): Int {
        return -1
    }
}
