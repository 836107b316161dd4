/*
 * A Realm-persisted menu category keyed by integer id, with a name, image, change-status string
 * and item count. Each field has a realmGet$/realmSet$ accessor that reads or writes it directly.
 * Equality and hashing use only the name, so categories with the same name but different ids are
 * treated as equal.
 */
package com.pririnia.yaponamama.model;

import io.realm.CategoryRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Category extends RealmObject implements CategoryRealmProxyInterface {

    @PrimaryKey
    public int id;

    public String name;

    public String image;

    public String changed_status;

    public int itemCount;

    public Category() {
    }

    /**
     * Sets only name and itemCount; id stays 0, and image and changed_status stay null.
     */
    public Category(String name, int itemCount) {
        this.itemCount = itemCount;
        this.name = name;
    }

    @Override
    public boolean equals(Object other) {
        // Compares names alone; hashCode below hashes the same name, which keeps equal categories
        // in the same hash bucket.
        return realmGet$name().equals(((Category)other).realmGet$name());
    }

    @Override
    public int hashCode() {
        return realmGet$name().hashCode();
    }

    @Override
    public String realmGet$changed_status() {
        return changed_status;
    }

    @Override
    public int realmGet$id() {
        return id;
    }

    @Override
    public String realmGet$image() {
        return image;
    }

    @Override
    public int realmGet$itemCount() {
        return itemCount;
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public void realmSet$changed_status(String changed_status) {
        this.changed_status = changed_status;
    }

    @Override
    public void realmSet$id(int id) {
        this.id = id;
    }

    @Override
    public void realmSet$image(String image) {
        this.image = image;
    }

    @Override
    public void realmSet$itemCount(int itemCount) {
        this.itemCount = itemCount;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }
}
