/*
 * A Realm-persisted menu entry keyed by integer id, holding display text, price strings, an image,
 * a category id and ingredient strings. Each ingredient is stored as a RealmString element of a
 * RealmList, while MenuItemRemote carries the same fields with a plain List<String>, so converting
 * between them means wrapping or unwrapping each string. Every field has a matching
 * realmGet$/realmSet$ accessor that reads or writes it directly. No equals or hashCode is defined,
 * so comparison falls back to object identity.
 */
package com.pririnia.yaponamama.model;

import com.pririnia.yaponamama.model.support.RealmString;

import io.realm.MenuItemRealmProxyInterface;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class MenuItem extends RealmObject implements MenuItemRealmProxyInterface {

    @PrimaryKey
    public int id;

    public String name;

    /**
     * Price, old price and weight are kept as strings, so any arithmetic on them needs parsing
     * first.
     */
    public String price;

    public String price_old;

    public String weight;

    public String description;

    public String image;

    /**
     * Stored as text, not as a boolean.
     */
    public String is_new;

    /**
     * A plain integer id of a category; nothing here links it to a Category object, so matching is
     * by value.
     */
    public int category_id;

    public String changed_status;

    /**
     * Ingredients as RealmString wrappers; on an instance built with new, the list stays null
     * until assigned.
     */
    public RealmList<RealmString> ingredients;

    @Override
    public int realmGet$category_id() {
        return category_id;
    }

    @Override
    public String realmGet$changed_status() {
        return changed_status;
    }

    @Override
    public String realmGet$description() {
        return description;
    }

    @Override
    public int realmGet$id() {
        return id;
    }

    @Override
    public String realmGet$image() {
        return image;
    }

    /**
     * Uses the raw RealmList type, so elements come back untyped and must be cast to RealmString.
     */
    @Override
    public RealmList realmGet$ingredients() {
        return ingredients;
    }

    @Override
    public String realmGet$is_new() {
        return is_new;
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public String realmGet$price() {
        return price;
    }

    @Override
    public String realmGet$price_old() {
        return price_old;
    }

    @Override
    public String realmGet$weight() {
        return weight;
    }

    @Override
    public void realmSet$category_id(int category_id) {
        this.category_id = category_id;
    }

    @Override
    public void realmSet$changed_status(String changed_status) {
        this.changed_status = changed_status;
    }

    @Override
    public void realmSet$description(String description) {
        this.description = description;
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
    public void realmSet$ingredients(RealmList ingredients) {
        this.ingredients = ingredients;
    }

    @Override
    public void realmSet$is_new(String is_new) {
        this.is_new = is_new;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public void realmSet$price(String price) {
        this.price = price;
    }

    @Override
    public void realmSet$price_old(String price_old) {
        this.price_old = price_old;
    }

    @Override
    public void realmSet$weight(String weight) {
        this.weight = weight;
    }
}
