/*
 * Stand-in for Realm's io.realm.RealmResults (see Realm.java): a query's rows, in insertion order.
 */
package io.realm;

import java.util.ArrayList;
import java.util.List;

public class RealmResults<E extends RealmObject> extends ArrayList<E> {
    private final Realm realm;

    RealmResults(Realm realm, List<E> rows) {
        super(rows);
        this.realm = realm;
    }

    public E first() {
        return get(0);
    }

    /** Removes these objects from the store; only inside a write transaction. */
    public boolean deleteAllFromRealm() {
        realm.delete(this);
        return !isEmpty();
    }
}
