/*
 * Realm-storable wrapper around one string, used as the element type of MenuItem's ingredient
 * list.
 */
package com.pririnia.yaponamama.model.support;

import io.realm.RealmObject;
import io.realm.RealmStringRealmProxyInterface;

import java.io.Serializable;

public class RealmString extends RealmObject implements Serializable, RealmStringRealmProxyInterface {
    public String value;

    /**
     * Delegates with null, leaving value unset; Realm needs a public no-argument constructor to
     * create instances.
     */
    public RealmString() {
        this(null);
    }

    public RealmString(String value) {
        super();
        this.value = value;
    }

    @Override
    public String realmGet$value() {
        return value;
    }

    @Override
    public void realmSet$value(String value) {
        this.value = value;
    }
}
