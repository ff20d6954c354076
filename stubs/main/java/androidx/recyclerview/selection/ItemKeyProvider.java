// Stand-in for androidx.recyclerview:recyclerview-selection (not served): maps list positions to
// selection keys and back.
package androidx.recyclerview.selection;

public abstract class ItemKeyProvider<K> {
    public static final int SCOPE_MAPPED = 0;
    public static final int SCOPE_CACHED = 1;

    /**
     * The scope is ignored here; the library keeps it and rejects values other than SCOPE_MAPPED
     * or SCOPE_CACHED.
     */
    protected ItemKeyProvider(int scope) {
    }

    public abstract K getKey(int position);

    public abstract int getPosition(K key);
}
