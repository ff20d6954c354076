/*
 * Replaces an adapter's backing list with a new one and notifies the adapter of only the
 * differences, which DiffUtil computes using a caller-supplied key to decide item identity.
 */
package app.diagnostics;

import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public abstract class RecyclerDiffKt {
    public static final void submitDiff(RecyclerView.Adapter adapter, List items, List newList, Function1 key) {
        Intrinsics.checkNotNullParameter(adapter, "<this>");
        Intrinsics.checkNotNullParameter(items, "items");
        Intrinsics.checkNotNullParameter(newList, "new");
        Intrinsics.checkNotNullParameter(key, "key");
        // A copy is needed because items is cleared and refilled below, and the callback must
        // still see the old contents.
        final List oldItems = CollectionsKt.toList(items);
        final List newItems = newList;
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getNewListSize() {
                return newItems.size();
            }

            @Override
            public int getOldListSize() {
                return oldItems.size();
            }

            @Override
            public boolean areContentsTheSame(int oldPosition, int newPosition) {
                // Contents are compared with equals, so two items with equal keys count as
                // changed when other fields differ.
                return Intrinsics.areEqual(oldItems.get(oldPosition), newItems.get(newPosition));
            }

            @Override
            public boolean areItemsTheSame(int oldPosition, int newPosition) {
                // Identity compares the keys of the items, so an item that moves but keeps its key
                // is reported as a move rather than a removal plus an insert.
                return Intrinsics.areEqual(key.invoke(oldItems.get(oldPosition)), key.invoke(newItems.get(newPosition)));
            }
        });
        Intrinsics.checkNotNullExpressionValue(diffResult, "calculateDiff(...)");
        // The list is swapped before dispatching, so the adapter already reads the new contents
        // when notified. newList must not be items itself, since clearing would empty it first.
        items.clear();
        items.addAll(newList);
        diffResult.dispatchUpdatesTo(adapter);
    }
}
