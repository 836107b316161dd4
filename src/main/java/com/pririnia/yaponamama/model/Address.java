/*
 * A Realm-persisted delivery address keyed by id and also Serializable. Each public field has a
 * realmGet$/realmSet$ accessor from the proxy interface that reads or writes that field directly.
 * Equality and hashing look only at street and building, so records with different ids or
 * coordinates but the same street and building count as equal.
 */
package com.pririnia.yaponamama.model;

import io.realm.AddressRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.io.Serializable;

public class Address extends RealmObject implements Serializable, AddressRealmProxyInterface {
    @PrimaryKey
    public int id;

    public String street;
    public String building;
    public String flat;
    public String flor;
    public String porch;
    public double lat;
    public double lng;
    public String district;

    @Override
    public boolean equals(Object obj) {
        // Flat, flor, porch, district, coordinates and id play no part here: the same street and
        // building with flats 5 and 7 compare equal.
        return realmGet$street().equals(((Address)obj).realmGet$street()) && realmGet$building().equals(((Address)obj).realmGet$building());
    }

    @Override
    public int hashCode() {
        // Hashing street alone stays consistent with equals, since equal addresses always share a
        // street; every building on one street gets the same hash.
        return realmGet$street().hashCode();
    }

    @Override
    public String realmGet$building() {
        return building;
    }

    @Override
    public String realmGet$district() {
        return district;
    }

    @Override
    public String realmGet$flat() {
        return flat;
    }

    @Override
    public String realmGet$flor() {
        return flor;
    }

    @Override
    public int realmGet$id() {
        return id;
    }

    @Override
    public double realmGet$lat() {
        return lat;
    }

    @Override
    public double realmGet$lng() {
        return lng;
    }

    @Override
    public String realmGet$porch() {
        return porch;
    }

    @Override
    public String realmGet$street() {
        return street;
    }

    @Override
    public void realmSet$building(String building) {
        this.building = building;
    }

    @Override
    public void realmSet$district(String district) {
        this.district = district;
    }

    @Override
    public void realmSet$flat(String flat) {
        this.flat = flat;
    }

    @Override
    public void realmSet$flor(String flor) {
        this.flor = flor;
    }

    @Override
    public void realmSet$id(int id) {
        this.id = id;
    }

    @Override
    public void realmSet$lat(double lat) {
        this.lat = lat;
    }

    @Override
    public void realmSet$lng(double lng) {
        this.lng = lng;
    }

    @Override
    public void realmSet$porch(String porch) {
        this.porch = porch;
    }

    @Override
    public void realmSet$street(String street) {
        this.street = street;
    }
}
