/*
 * Declares Realm getter and setter pairs for a menu item. Price, old price and is_new are strings,
 * category_id is an int, and ingredients is a RealmList of RealmString. MenuItemViewHolder reads
 * the name, description, ingredients, weight, price, image and id through realmGet$ methods with
 * these names, and it casts ingredients to that list type.
 */
package io.realm;

import com.pririnia.yaponamama.model.support.RealmString;

public interface MenuItemRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    public String realmGet$name();
    public void realmSet$name(String value);
    public String realmGet$description();
    public void realmSet$description(String value);
    public RealmList<RealmString> realmGet$ingredients();
    public void realmSet$ingredients(RealmList<RealmString> value);
    public String realmGet$image();
    public void realmSet$image(String value);
    public String realmGet$price();
    public void realmSet$price(String value);
    public String realmGet$price_old();
    public void realmSet$price_old(String value);
    public String realmGet$is_new();
    public void realmSet$is_new(String value);
    public String realmGet$changed_status();
    public void realmSet$changed_status(String value);
    public int realmGet$category_id();
    public void realmSet$category_id(int value);
    public String realmGet$weight();
    public void realmSet$weight(String value);
}
