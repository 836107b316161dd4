/*
 * Stand-in for Realm's io.realm.RealmObject (see Realm.java): an object is managed once a Realm
 * holds it, and deleteFromRealm removes it from that Realm.
 */
package io.realm;

public abstract class RealmObject {
    transient Realm realm;

    public final void deleteFromRealm() {
        if (realm == null) {
            throw new IllegalStateException("This object is not managed by a Realm");
        }
        realm.remove(this);
    }
}
