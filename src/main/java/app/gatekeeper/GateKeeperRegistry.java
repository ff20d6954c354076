/*
 * Keeps the current gate keepers for each application id in a thread-safe map of maps, keyed by
 * gate name. putGateKeepers replaces an id's whole set, and getGateKeepers returns a new list
 * built from it.
 */
package app.gatekeeper;

import kotlin.jvm.internal.Intrinsics;

import java.util.concurrent.ConcurrentHashMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class GateKeeperRegistry {
    private final ConcurrentHashMap gateKeepers = new ConcurrentHashMap();

    public final List getGateKeepers(String appId) {
        Intrinsics.checkNotNullParameter(appId, "appId");
        Map map =
                (ConcurrentHashMap) this.gateKeepers.get(appId);
        // An id never passed to putGateKeepers yields null rather than an empty list.
        if (map == null) {
            return null;
        }
        Set gateValues = map.entrySet();
        // The list follows the inner map's iteration order, not the order the gates were supplied
        // in.
        ArrayList list = new ArrayList(gateValues.size());
        Iterator it = gateValues.iterator();
        while (it.hasNext()) {
            list.add((GateKeeper) ((Map.Entry) it.next()).getValue());
        }
        return list;
    }

    public final void putGateKeepers(String appId, List gateKeeperList) {
        Intrinsics.checkNotNullParameter(appId, "appId");
        Intrinsics.checkNotNullParameter(gateKeeperList, "gateKeeperList");
        // A fresh map is filled first and then swapped in whole, so readers never see a half-built
        // set. A repeated name keeps only its last entry.
        ConcurrentHashMap gates = new ConcurrentHashMap();
        Iterator it = gateKeeperList.iterator();
        while (it.hasNext()) {
            GateKeeper gate = (GateKeeper) it.next();
            gates.put(gate.getName(), gate);
        }
        this.gateKeepers.put(appId, gates);
    }
}
