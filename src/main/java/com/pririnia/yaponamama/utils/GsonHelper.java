/*
 * Builds a Gson instance with hand-written streaming adapters for Category and MenuItem, mapping
 * JSON keys to the Realm model setters field by field. Each read walks the object's keys, handles
 * the known ones and skips any other value. Extra server fields are therefore ignored, and absent
 * ones keep the model's defaults. Category is written back with the same five keys it reads, while
 * the MenuItem adapter's write emits nothing.
 */
package com.pririnia.yaponamama.utils;

import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.pririnia.yaponamama.model.Category;
import com.pririnia.yaponamama.model.MenuItem;
import com.pririnia.yaponamama.model.support.RealmString;

import io.realm.RealmList;

import java.io.IOException;

public class GsonHelper {
    @NonNull
    public static Gson newGson() {
        // Define custom GSON
        GsonBuilder builder = new GsonBuilder()
            .registerTypeAdapter(Category.class, new TypeAdapter<Category>() {

                @Override
                public void write(JsonWriter out, Category value) throws IOException {
                    out.beginObject();
                    // These keys match the ones read below, so a Category written here can be read
                    // back by this adapter.
                    out.name("id").value(value.realmGet$id());
                    out.name("name").value(value.realmGet$name());
                    out.name("image").value(value.realmGet$image());
                    out.name("changed_status").value(value.realmGet$changed_status());
                    out.name("itemCount").value(value.realmGet$itemCount());
                    out.endObject();
                }

                @Override
                public Category read(JsonReader in) throws IOException {
                    Category category = new Category();
                    in.beginObject();
                    while(in.hasNext()) {
                        // nextInt and nextString throw when a handled field holds a JSON null or
                        // an incompatible value, which aborts the whole parse instead of leaving
                        // that field unset.
                        switch(in.nextName()) {
                            case "id":
                                category.realmSet$id(in.nextInt());
                                break;
                            case "name":
                                category.realmSet$name(in.nextString());
                                break;
                            case "image":
                                category.realmSet$image(in.nextString());
                                break;
                            case "changed_status":
                                category.realmSet$changed_status(in.nextString());
                                break;
                            case "itemCount":
                                category.realmSet$itemCount(in.nextInt());
                                break;
                            default:
                                // skipValue consumes the whole value, nested objects or arrays
                                // included, so the reader stays aligned on the next key.
                                in.skipValue();
                        }
                    }
                    // Consuming the closing brace leaves the reader just past this object, so a
                    // caller reading an array of categories can continue with the next element.
                    in.endObject();
                    return category;
                }
            });
        builder.registerTypeAdapter(MenuItem.class, new TypeAdapter<MenuItem>() {
            @Override
            public void write(JsonWriter out, MenuItem value) throws IOException {
                // Menu items are not serialized
            }

            @Override
            public MenuItem read(JsonReader in) throws IOException {
                MenuItem item = new MenuItem();
                in.beginObject();
                while(in.hasNext()) {
                    switch (in.nextName()) {
                        case "id":
                            item.realmSet$id(in.nextInt());
                            break;
                        case "name":
                            item.realmSet$name(in.nextString());
                            break;
                        case "is_new":
                            // is_new, price, price_old and weight are kept as strings. price is
                            // later parsed by NumberUtils.getNumber, which strips spaces before
                            // converting.
                            item.realmSet$is_new(in.nextString());
                            break;
                        case "description":
                            item.realmSet$description(in.nextString());
                            break;
                        case "category_id":
                            item.realmSet$category_id(in.nextInt());
                            break;
                        case "price":
                            item.realmSet$price(in.nextString());
                            break;
                        case "price_old":
                            item.realmSet$price_old(in.nextString());
                            break;
                        case "image":
                            item.realmSet$image(in.nextString());
                            break;
                        case "changed_status":
                            item.realmSet$changed_status(in.nextString());
                            break;
                        case "ingredients":
                            // A fresh list replaces any earlier one, and then each array string is
                            // wrapped in a RealmString. For example, ["rice","salmon"] yields two
                            // entries, and an empty array leaves an empty list.
                            item.realmSet$ingredients(new RealmList<RealmString>());
                            in.beginArray();
                            while (in.hasNext()) {
                                RealmString realmString = new RealmString(in.nextString());
                                item.realmGet$ingredients().add(realmString);
                            }
                            in.endArray();
                            break;
                        case "weight":
                            item.realmSet$weight(in.nextString());
                            break;
                        default:
                            in.skipValue();
                    }
                }
                in.endObject();
                return item;
            }
        });
        return builder.create();
    }
}
