/*
 * Stand-in for Realm's io.realm.RealmObject (see Realm.java): the base of stored model classes.
 */
package io.realm;

public abstract class RealmObject {
    boolean deleted = false;

    /** True while the object is stored (and for objects never stored); false once deleted. */
    public final boolean isValid() {
        return !deleted;
    }
}
