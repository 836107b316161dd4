/*
 * Stand-in for Realm's io.realm.RealmList (see Realm.java): a plain list held by a RealmObject.
 */
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
}
