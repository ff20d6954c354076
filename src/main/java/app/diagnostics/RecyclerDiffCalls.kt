/*
 * Lets Kotlin call RecyclerDiffKt.submitDiff as a typed adapter extension, wrapping the typed key
 * function in one that takes Any?.
 */
@file:JvmName("RecyclerDiffCalls")

package app.diagnostics

import androidx.recyclerview.widget.RecyclerView

/**
 * Kotlin call form of [RecyclerDiffKt.submitDiff]: replaces [items] with [new] and tells the
 * adapter what moved, comparing items by [key].
 */
fun <T> RecyclerView.Adapter<*>.submitDiff(items: MutableList<T>, new: List<T>, key: (T) -> Any?) {
    @Suppress("UNCHECKED_CAST")
    RecyclerDiffKt.submitDiff(this, items, new) { item: Any? -> key(item as T) }
}
