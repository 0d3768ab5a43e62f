/*
 * Stand-in for Realm's io.realm.Realm: Realm's native core only loads on Android devices, so this
 * is a small in-memory object store. Every instance works on one store shared by the process, and
 * the data lasts for the life of the process (nothing is written to disk).
 */
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Realm implements Closeable {
    private static final Map<Class<?>, List<RealmObject>> store = new LinkedHashMap<>();
    private static boolean initialized = false;
    private boolean inTransaction = false;

    public static void init(Context context) {
        initialized = true;
    }

    public static Realm getDefaultInstance() {
        if (!initialized) {
            throw new IllegalStateException("Call Realm.init(Context) before getDefaultInstance()");
        }
        return new Realm();
    }

    /**
     * Does nothing in this stub, whereas Realm's close releases the instance and lowers its
     * reference count.
     */
    @Override
    public void close() {
    }

    public void beginTransaction() {
        inTransaction = true;
    }

    public void commitTransaction() {
        checkInTransaction();
        inTransaction = false;
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        checkInTransaction();
        E object;
        try {
            object = clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + clazz.getName(), e);
        }
        synchronized (store) {
            store.computeIfAbsent(clazz, k -> new ArrayList<>()).add(object);
        }
        return object;
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        synchronized (store) {
            // Rows are copied when the query is made, so unlike Realm's live results these do not
            // see later changes to the store.
            return new RealmQuery<>(this, new ArrayList<>((List<E>) (List<?>) store.getOrDefault(clazz, new ArrayList<>())));
        }
    }

    void checkInTransaction() {
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    void delete(List<? extends RealmObject> objects) {
        checkInTransaction();
        synchronized (store) {
            for (RealmObject object : objects) {
                List<RealmObject> rows = store.get(object.getClass());
                if (rows != null && rows.remove(object)) {
                    object.deleted = true;
                }
            }
        }
    }
}
