/*
 * Immutable pairing of a non-null name with a boolean flag. Equality compares both fields, so two
 * instances with the same name and flag are interchangeable in maps and sets.
 */
package app.gatekeeper;

import kotlin.jvm.internal.Intrinsics;

public final class GateKeeper {
    private final String name;
    private final boolean value;

    public GateKeeper(String name, boolean value) {
        Intrinsics.checkNotNullParameter(name, "name");
        this.name = name;
        this.value = value;
    }

    public final String getName() {
        return this.name;
    }

    public final boolean getValue() {
        return this.value;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GateKeeper)) {
            return false;
        }
        GateKeeper item = (GateKeeper) obj;
        return Intrinsics.areEqual(this.name, item.name) && this.value == item.value;
    }

    @Override
    public int hashCode() {
        // Uses both fields, so equal objects hash equally. For example, a name hashing to 97 with
        // value true gives 97 * 31 + 1 = 3008.
        return (this.name.hashCode() * 31) + (this.value ? 1 : 0);
    }

    @Override
    public String toString() {
        return "GateKeeper(name=" + this.name + ", value=" + this.value + ")";
    }
}
