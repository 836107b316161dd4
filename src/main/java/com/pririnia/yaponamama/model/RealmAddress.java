/*
 * A Realm-persisted address kept as one free-form string under an integer primary key, unlike
 * Address, which splits it into street, building and other parts with coordinates.
 */
package com.pririnia.yaponamama.model;

import io.realm.RealmAddressRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class RealmAddress extends RealmObject implements RealmAddressRealmProxyInterface {
    @PrimaryKey
    public int id;

    public String address;

    @Override
    public String realmGet$address() {
        return address;
    }

    @Override
    public int realmGet$id() {
        return id;
    }

    @Override
    public void realmSet$address(String address) {
        this.address = address;
    }

    @Override
    public void realmSet$id(int id) {
        this.id = id;
    }
}
