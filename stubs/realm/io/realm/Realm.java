/*
 * Stand-in for Realm (io.realm): the served io.realm:realm-android-library carries only Android
 * builds of its native library, which no JVM here can load. This keeps the app's objects in
 * memory, one table a class keyed by the field marked @PrimaryKey, with just the members the app
 * calls; writes need an open transaction, as in Realm.
 */
package io.realm;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Realm {
    private static final Realm DEFAULT_INSTANCE = new Realm();

    private final Map<Class<?>, Map<Object, RealmObject>> tables = new HashMap<>();
    private boolean inTransaction;

    public interface Transaction {
        void execute(Realm realm);
    }

    public static Realm getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    /**
     * Hands this instance back. The stand-in's one in-memory instance holds no file or native
     * memory, so there is nothing to release.
     */
    public void close() {
    }

    public synchronized void beginTransaction() {
        if (inTransaction) {
            throw new IllegalStateException("A transaction is already open");
        }
        inTransaction = true;
    }

    public synchronized void commitTransaction() {
        checkInTransaction();
        inTransaction = false;
    }

    public synchronized boolean isInTransaction() {
        return inTransaction;
    }

    public synchronized void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } finally {
            inTransaction = false;
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    /**
     * Stores the object under its primary key, in place of any object already held under it.
     */
    public synchronized <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        checkInTransaction();
        Object key = fieldValue(object, primaryKey(object.getClass()).getName());
        RealmObject previous = table(object.getClass()).put(key, object);
        if (previous != null && previous != object) {
            previous.realm = null;
        }
        object.realm = this;
        return object;
    }

    public synchronized void delete(Class<? extends RealmObject> clazz) {
        checkInTransaction();
        for (RealmObject object : table(clazz).values()) {
            object.realm = null;
        }
        table(clazz).clear();
    }

    synchronized void remove(RealmObject object) {
        checkInTransaction();
        table(object.getClass()).values().remove(object);
        object.realm = null;
    }

    @SuppressWarnings("unchecked")
    synchronized <E extends RealmObject> List<E> objects(Class<E> clazz) {
        return new ArrayList<>((java.util.Collection<E>) table(clazz).values());
    }

    static Object fieldValue(Object object, String fieldName) {
        try {
            return field(object.getClass(), fieldName).get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private Map<Object, RealmObject> table(Class<?> clazz) {
        return tables.computeIfAbsent(clazz, c -> new LinkedHashMap<>());
    }

    private void checkInTransaction() {
        if (!inTransaction) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction");
        }
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(PrimaryKey.class)) {
                    return field;
                }
            }
        }
        throw new IllegalArgumentException(clazz.getSimpleName() + " has no primary key");
    }

    private static Field field(Class<?> clazz, String fieldName) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException(clazz.getSimpleName() + " has no field " + fieldName);
    }
}
