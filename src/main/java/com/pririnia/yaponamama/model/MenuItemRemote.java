/*
 * Plain counterpart of MenuItem with the same fields, except ingredients are plain strings rather
 * than RealmString wrappers.
 */
package com.pririnia.yaponamama.model;

import java.util.List;

public class MenuItemRemote {
    public int id;

    public String name;

    public String price;

    public String price_old;

    public String weight;

    public String description;

    public String image;

    public String is_new;

    public int category_id;

    public String changed_status;

    public List<String> ingredients;
}
