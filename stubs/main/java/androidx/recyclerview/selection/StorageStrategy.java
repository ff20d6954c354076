// Stand-in for androidx.recyclerview:recyclerview-selection (not served): keeps a selection of
// String or Long keys in a Bundle across a configuration change.
package androidx.recyclerview.selection;

import android.os.Bundle;

import java.util.ArrayList;

public abstract class StorageStrategy<K> {
    abstract Bundle asBundle(Selection<K> selection);

    abstract Selection<K> asSelection(Bundle state);

    public static StorageStrategy<String> createStringStorage() {
        return new StorageStrategy<String>() {
            @Override
            Bundle asBundle(Selection<String> selection) {
                Bundle bundle = new Bundle();
                bundle.putStringArrayList("keys", new ArrayList<>(selection.keys));
                return bundle;
            }

            @Override
            Selection<String> asSelection(Bundle state) {
                // This reads whatever list is stored under the keys entry. The library also checks
                // the saved key type and returns null on a mismatch.
                Selection<String> selection = new Selection<>();
                ArrayList<String> keys = state.getStringArrayList("keys");
                if (keys != null) selection.keys.addAll(keys);
                return selection;
            }
        };
    }

    public static StorageStrategy<Long> createLongStorage() {
        return new StorageStrategy<Long>() {
            @Override
            Bundle asBundle(Selection<Long> selection) {
                long[] keys = new long[selection.size()];
                int i = 0;
                for (Long key : selection) keys[i++] = key;
                Bundle bundle = new Bundle();
                bundle.putLongArray("keys", keys);
                return bundle;
            }

            @Override
            Selection<Long> asSelection(Bundle state) {
                Selection<Long> selection = new Selection<>();
                long[] keys = state.getLongArray("keys");
                if (keys != null) for (long key : keys) selection.keys.add(key);
                return selection;
            }
        };
    }
}
