// Stand-in for androidx.recyclerview:recyclerview-selection (not served): the selection of list items
// by key that the pickers call, with its observers, saved state and the rebinding of changed rows.
// Touch gestures are left to the screens' own click handlers.
package androidx.recyclerview.selection;

import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class SelectionTracker<K> {
    private final String id;
    private final RecyclerView recyclerView;
    private final ItemKeyProvider<K> keyProvider;
    private final StorageStrategy<K> storage;
    private final Selection<K> selection = new Selection<>();
    private final List<SelectionObserver<K>> observers = new ArrayList<>();

    SelectionTracker(String id, RecyclerView recyclerView, ItemKeyProvider<K> keyProvider, StorageStrategy<K> storage) {
        this.id = id;
        this.recyclerView = recyclerView;
        this.keyProvider = keyProvider;
        this.storage = storage;
    }

    public void addObserver(SelectionObserver<K> observer) {
        observers.add(observer);
    }

    public boolean hasSelection() {
        return !selection.isEmpty();
    }

    public Selection<K> getSelection() {
        return selection;
    }

    public boolean isSelected(K key) {
        return key != null && selection.contains(key);
    }

    public boolean select(K key) {
        if (key == null || !selection.keys.add(key)) return false;
        changed(key);
        notifyChanged();
        return true;
    }

    public boolean deselect(K key) {
        if (key == null || !selection.keys.remove(key)) return false;
        changed(key);
        notifyChanged();
        return true;
    }

    public boolean setItemsSelected(Iterable<K> keys, boolean selected) {
        boolean any = false;
        for (K key : keys) {
            if (key != null && (selected ? selection.keys.add(key) : selection.keys.remove(key))) {
                changed(key);
                any = true;
            }
        }
        if (any) notifyChanged();
        return any;
    }

    public boolean clearSelection() {
        if (selection.isEmpty()) return false;
        List<K> old = new ArrayList<>(selection.keys);
        selection.keys.clear();
        for (K key : old) changed(key);
        notifyChanged();
        return true;
    }

    public void onSaveInstanceState(Bundle state) {
        state.putBundle("androidx.recyclerview.selection:" + id, storage.asBundle(selection));
    }

    public void onRestoreInstanceState(Bundle state) {
        Bundle saved = state == null ? null : state.getBundle("androidx.recyclerview.selection:" + id);
        Selection<K> restored = saved == null ? null : storage.asSelection(saved);
        if (restored != null && !restored.isEmpty()) setItemsSelected(restored, true);
    }

    /** Rebinds the row that shows [key], if the list shows it. */
    private void changed(K key) {
        int position = keyProvider.getPosition(key);
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        if (position >= 0 && adapter != null && position < adapter.getItemCount()) {
            adapter.notifyItemChanged(position, "Selection-Changed");
        }
    }

    private void notifyChanged() {
        for (SelectionObserver<K> observer : new ArrayList<>(observers)) observer.onSelectionChanged();
    }

    /**
     * Only onSelectionChanged exists here. The library's observer also has onItemStateChanged for
     * each key and restore and clear callbacks, which this stub never calls. A restore therefore
     * reaches observers as a plain onSelectionChanged.
     */
    public abstract static class SelectionObserver<K> {
        public void onSelectionChanged() {
        }
    }

    public abstract static class SelectionPredicate<K> {
        public abstract boolean canSetStateForKey(K key, boolean nextState);
    }

    public static final class Builder<K> {
        private final String id;
        private final RecyclerView recyclerView;
        private final ItemKeyProvider<K> keyProvider;
        private final StorageStrategy<K> storage;

        public Builder(String id, RecyclerView recyclerView, ItemKeyProvider<K> keyProvider,
                ItemDetailsLookup<K> detailsLookup, StorageStrategy<K> storage) {
            this.id = id;
            this.recyclerView = recyclerView;
            this.keyProvider = keyProvider;
            this.storage = storage;
        }

        /**
         * The predicate is dropped, so every key can always be selected. The library's tracker
         * asks canSetStateForKey before each change.
         */
        public Builder<K> withSelectionPredicate(SelectionPredicate<K> predicate) {
            return this;
        }

        public SelectionTracker<K> build() {
            return new SelectionTracker<>(id, recyclerView, keyProvider, storage);
        }
    }
}
