/*
 * Runs the app's server requests on an IntentService worker thread. Static helpers wrap each
 * request in an Intent whose action names it, and onHandleIntent dispatches on that action to a
 * handler. Handlers fetch JSON over OkHttp and parse it with Gson into private response classes.
 * They write categories and menu items into Realm, or the about texts into shared preferences,
 * then send a local broadcast with the same action string so listening screens can refresh.
 * Intents are handled one at a time in queue order, which the chained helpers getMenu and
 * getPopulars rely on.
 */
package com.pririnia.yaponamama.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.pririnia.yaponamama.Application;
import com.pririnia.yaponamama.model.AboutUsAndDelivery;
import com.pririnia.yaponamama.model.Category;
import com.pririnia.yaponamama.model.MenuItem;
import com.pririnia.yaponamama.model.MenuItemRemote;
import com.pririnia.yaponamama.model.support.RealmString;

import io.realm.Realm;
import io.realm.RealmList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class ServerService extends IntentService {
    /**
     * Seconds, not milliseconds: 300 seconds, compared against a Unix time in seconds in
     * shouldUpdate.
     */
    private static final int MIN_UPDATE_TIME = 5 * 60;
    /**
     * Each action string is used both as the request Intent action and as the action of the result
     * broadcast.
     */
    public static final String GET_MENU = "com.grime2d.yapona.GET_MENU";
    public static final String GET_CATEGORIES = "com.grime2d.yapona.GET_CATEGORIES";
    public static final String GET_POPULARS = "com.grime2d.yapona.GET_POPULARS";

    /**
     * Preference keys under which the server's last_update values are saved.
     */
    private static final String LAST_UPDATE_MENU_NAME = "menu_last_update";
    private static final String LAST_UPDATE_CATEGORIES_NAME = "categories_last_update";
    public static final String GET_RECOMMENDED = "com.grime2d.yapona.GET_RECOMMENDED";

    public static final String REGISTER_USER = "com.grime2d.yapona.REGISTER_USER";
    public static final String ABOUT_US = "com.grime2d.yapona.ABOUT_US";
    public static final String ABOUT_DELIVERY = "com.grime2d.yapona.ABOUT_DELIVERY";
    /**
     * Assigned at the start of each onHandleIntent, before any handler runs; every handler
     * broadcasts through it.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Static helpers use Application.getContext(), so callers need no Context of their own.
     */
    public static void getCategories(){
        Intent intent = new Intent(Application.getContext(), ServerService.class);
        intent.setAction(GET_CATEGORIES);
        Application.getContext().startService(intent);
    }

    /**
     * Categories are queued ahead of the menu; since intents run serially, the categories handler
     * finishes and broadcasts before the menu request starts.
     */
    public static void getMenu(){
        getCategories();
        Intent intent = new Intent(Application.getContext(), ServerService.class);
        intent.setAction(GET_MENU);
        Application.getContext().startService(intent);
    }

    /**
     * Queues three intents in order: categories, menu, then populars.
     */
    public static void getPopulars(){
        getMenu();
        Intent intent = new Intent(Application.getContext(), ServerService.class);
        intent.setAction(GET_POPULARS);
        Application.getContext().startService(intent);
    }
    /**
     * The handler reads this id back with a default of 0 if the extra is missing.
     */
    public static void getRecommended(int id){
        Intent intent = new Intent(Application.getContext(), ServerService.class);
        intent.setAction(GET_RECOMMENDED);
        intent.putExtra("id",id);
        Application.getContext().startService(intent);
    }

    public static void getAbout(){
        Intent intent = new Intent(Application.getContext(), ServerService.class);
        intent.setAction(ABOUT_US);
        Application.getContext().startService(intent);
    }

    /**
     * The overloads pass null for missing values; a null authId selects the first, code-request
     * step in handleRegisterUser.
     */
    public static void registerUser(String phone,String name){
        registerUser(phone,name,null,null,null);
    }
    public static void registerUser(String phone,String name,String device_token){
        registerUser(phone,name,null,null,device_token);
    }
    /**
     * All five extras are always put, even when null, and read back by name in handleRegisterUser.
     */
    public static void registerUser(String phone,String name,String authId,String code,String device_token){
        Intent intent = new Intent(Application.getContext(), ServerService.class);
        intent.setAction(REGISTER_USER);
        intent.putExtra("phone",phone);
        intent.putExtra("name",name);
        intent.putExtra("authId",authId);
        intent.putExtra("code",code);
        intent.putExtra("device_token",device_token);
        Application.getContext().startService(intent);
    }

    public ServerService() {
        // Names the worker thread that runs onHandleIntent.
        super("ServerService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is skipped, and nothing is broadcast.
        if(intent != null) {
            localBroadcastManager = LocalBroadcastManager.getInstance(Application.getContext());
            // An action matching none of the constants falls through the switch and is ignored.
            switch (intent.getAction()) {
                case GET_MENU:
                    handleGetMenu();
                    break;
                case GET_CATEGORIES:
                    handleGetCategories();
                    break;
                case GET_POPULARS:
                    handleGetPopulars();
                    break;
                case GET_RECOMMENDED:
                    // A missing "id" extra becomes 0.
                    handleGetRecommended(intent.getIntExtra("id",0));
                    break;
                case ABOUT_US:
                    handleGetAboutUs();
                    break;
                case ABOUT_DELIVERY:
                    handleGetAboutDelivery();
                    break;
                case REGISTER_USER:
                    handleRegisterUser(intent);
                    break;
            }
        }
    }

    /**
     * Converts the current time from milliseconds to seconds and requires more than 300 seconds to
     * have passed. With last_update 1000, a current time of 1300 gives false and 1301 gives true.
     */
    private boolean shouldUpdate(int last_update) {
        int current = (int)(new Date().getTime() / 1000);
        return last_update + MIN_UPDATE_TIME < current;
    }

    /**
     * Gson fills these fields by matching their names to the JSON keys.
     */
    private static class CategoriesResponse {
        int status;
        int last_update;
        ArrayList<Category> data;
    }

    private void handleGetCategories() {
        // Always 0 here, so the category query is not based on any stored timestamp, unlike the
        // menu handler.
        int last_update = 0;
        try {
            OkHttpClient httpClient = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(String.format(Locale.US, "http://shop.example/api/category?last_update=%d", last_update))
                    .get()
                    .build();
            // execute() blocks, which is allowed because onHandleIntent runs off the main thread.
            String json = httpClient.newCall(request).execute().body().string();

            final CategoriesResponse categoriesResponse = new Gson().fromJson(json, CategoriesResponse.class);

            // An early return still runs the finally block, so the GET_CATEGORIES broadcast is
            // sent.
            if (categoriesResponse.status != 200) return;

            Application.getPreferences().edit().putInt(LAST_UPDATE_CATEGORIES_NAME, categoriesResponse.last_update).apply();

            Realm realm = Realm.getDefaultInstance();
            try {
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        // Clears every stored category before inserting, so categories absent from
                        // the response disappear. A null data list throws inside the transaction,
                        // Realm cancels it, and the old rows stay.
                        realm.delete(Category.class);
                        for (Category category : categoriesResponse.data) {
                            realm.copyToRealmOrUpdate(category);
                        }
                    }
                });
            } finally {
                // Closes the instance from getDefaultInstance even if the transaction threw.
                realm.close();
            }

        } catch (Throwable e) {
            // Catches any failure, including network errors and null fields in the parsed reply,
            // and only logs it.
            e.printStackTrace();
        } finally {
            // Sent on success and on failure alike, so listeners should re-read Realm rather than
            // assume new data arrived.
            localBroadcastManager.sendBroadcast(new Intent(GET_CATEGORIES));
        }
    }
    private static class AboutUs {
        int status;
        AboutUsAndDelivery data;
    }
    private void handleGetAboutUs() {
        // Unlike the other handlers, only the network call is inside a try.
        OkHttpClient httpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url("http://shop.example/api/data")
                .get()
                .build();
        String json = null;
        try {
            // On IOException, json stays null. Gson returns null for a null string, so the method
            // returns at the null check without broadcasting.
            json = httpClient.newCall(request).execute().body().string();
        } catch (IOException e) {
            e.printStackTrace();
        }

        AboutUs response = new Gson().fromJson(json, AboutUs.class);

        if (response == null) return;

        if (response.status != 200) return;


        // Both texts are stored under the action strings as preference keys. commit() writes
        // synchronously, so they are saved before the broadcast below.
        Application.getPreferences().edit().putString(ABOUT_US,response.data.app_about).commit();
        Application.getPreferences().edit().putString(ABOUT_DELIVERY,response.data.app_delivery).commit();
        localBroadcastManager.sendBroadcast(new Intent(ABOUT_US));
    }
    private void handleGetAboutDelivery() {
    }


    private void handleGetMenu() {
        // Defaults to 0 on first run, which makes shouldUpdate return true.
        int last_update = Application.getPreferences().getInt(LAST_UPDATE_MENU_NAME, 0);

        try {
            // Returning inside the try still reaches the finally block, so a GET_MENU broadcast
            // goes out even when the update is skipped.
            if (! shouldUpdate(last_update)) return;

            OkHttpClient httpClient = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(String.format(Locale.US, "http://shop.example/api/menu?last_update=%d", last_update))
                    .get()
                    .build();
            String json = httpClient.newCall(request).execute().body().string();

            // Parsed into the remote shape first because its ingredients are plain strings;
            // getMenuResponse converts them to Realm objects.
            MenuRemote rem = new Gson().fromJson(json, MenuRemote.class);

            if (rem.status != 200) return;

            final MenuResponse menuResponse = getMenuResponse(rem);

            Realm realm = Realm.getDefaultInstance();


            try {
                realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        // Unlike categories, nothing is cleared first: each item in the response
                        // is upserted by primary key.
                        for (MenuItem menuItem : menuResponse.data) {
                            // An item flagged "deleted" is upserted and then deleted, which
                            // removes any stored row with that key. A null changed_status throws,
                            // and the whole transaction is cancelled.
                            if (menuItem.realmGet$changed_status().contentEquals("deleted")) {
                                // copyToRealmOrUpdate returns the managed object, and only a
                                // managed object can be deleted.
                                realm.copyToRealmOrUpdate(menuItem).deleteFromRealm();
                                continue;
                            }

                            realm.copyToRealmOrUpdate(menuItem);
                        }
                    }
                });
            } finally {
                realm.close();
            }

            // Saved only once the changes are stored, so a failed transaction is fetched again.
            Application.getPreferences().edit().putInt(LAST_UPDATE_MENU_NAME, menuResponse.last_update).apply();

        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            localBroadcastManager.sendBroadcast(new Intent(GET_MENU));
        }
    }

    /**
     * Copies status and last_update unchanged and converts each item.
     */
    private MenuResponse getMenuResponse(MenuRemote rem) {
        final MenuResponse menuResponse = new MenuResponse();
        menuResponse.last_update = rem.last_update;
        menuResponse.status = rem.status;

        menuResponse.data = getMenuItems(rem.data);
        return menuResponse;
    }

    /**
     * Copies the fields one by one through the realmSet$ accessors. A null list throws, and
     * handleGetMenu's catch logs it.
     */
    private ArrayList<MenuItem> getMenuItems(List<MenuItemRemote> rems) {
        ArrayList<MenuItem> menuItems = new ArrayList<>();

        for(MenuItemRemote rem: rems) {
            MenuItem menuItem = new MenuItem();
            menuItem.realmSet$id(rem.id);
            menuItem.realmSet$category_id(rem.category_id);
            menuItem.realmSet$changed_status(rem.changed_status);
            menuItem.realmSet$description(rem.description);
            menuItem.realmSet$image(rem.image);
            menuItem.realmSet$is_new(rem.is_new);
            menuItem.realmSet$name(rem.name);
            menuItem.realmSet$price(rem.price);
            menuItem.realmSet$price_old(rem.price_old);
            menuItem.realmSet$weight(rem.weight);

            // Ingredients need wrapping, so they go through a separate conversion.
            getIngredients(menuItem, rem.ingredients);

            menuItems.add(menuItem);
        }
        return menuItems;
    }

    /**
     * Replaces any existing list with a new RealmList, adding one RealmString per input string in
     * the same order; a null list throws.
     */
    public void getIngredients(MenuItem menuItem, List<String> ingredients) {
        menuItem.realmSet$ingredients(new RealmList<RealmString>());
        for (String s: ingredients) {
            RealmString rs = new RealmString();
            rs.realmSet$value(s);
            menuItem.realmGet$ingredients().add(rs);
        }
    }

    private static class MenuRemote {
        int status;
        int last_update;
        ArrayList<MenuItemRemote> data;
    }

    private static class MenuResponse {
        int status;
        int last_update;
        ArrayList<MenuItem> data;
    }

    /**
     * The nested Data class mirrors the JSON shape {"data": {"popularMeals": [...]}}.
     */
    private static class PopularMealsResponse {
        int status;
        Data data;
        public static class Data{
            int[] popularMeals;
        }
    }

    private void handleGetPopulars() {
        // Starts empty so that a failed request still broadcasts an empty array.
        int[] popularMeals = new int[0];
        try {
            OkHttpClient httpClient = new OkHttpClient();
            Request request = new Request.Builder()
                    .url("http://shop.example/api/menu/popular")
                    .get()
                    .build();
            String json = httpClient.newCall(request).execute().body().string();
            // The status field is not checked; a missing data object throws on the next line and
            // is caught.
            PopularMealsResponse response =  new Gson().fromJson(json, PopularMealsResponse.class);
            popularMeals = response.data.popularMeals;

        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            // Receivers read the meal ids as an int array under the "data" extra.
            Intent intent = new Intent(GET_POPULARS);
            intent.putExtra("data", popularMeals);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    private static class RecommendedMealsResponse {
        int status;
        Data data;
        public static class Data{
            int[] recommendedMeals;
        }
    }

    private void handleGetRecommended(int id) {
        // Same pattern as populars: empty array on failure, ids under "data" in the broadcast.
        int[] recommendedMeals = new int[0];
        try {
            OkHttpClient httpClient = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(String.format(Locale.US,"http://shop.example/api/menu/recommended?id=%d",id))
                    .get()
                    .build();
        String json = httpClient.newCall(request).execute().body().string();
            RecommendedMealsResponse response =  new Gson().fromJson(json, RecommendedMealsResponse.class);
            recommendedMeals = response.data.recommendedMeals;

        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            Intent intent = new Intent(GET_RECOMMENDED);
            intent.putExtra("data", recommendedMeals);
            localBroadcastManager.sendBroadcast(intent);
        }
    }
    private static class RegisterUserResponse {
        int status;
        Data data;
        public static class Data {
            String authId;
            String auth_token;
        }

    }

    /**
     * Runs a two-step sign-up. Without authId, only the phone number is posted, to request a code.
     * With authId, the code and profile fields are posted to complete registration. The
     * shouldRecover flag switches both steps to the recovery endpoints.
     */
    private void handleRegisterUser(Intent data) {
        try {
            // Removes plus signs and spaces, e.g. "+7 999 12" becomes "79991". A null phone
            // throws, and the catch broadcasts the connection message.
            String phone = data.getStringExtra("phone").replace("+", "").replace(" ", "");
            String name = data.getStringExtra("name");
            String authId = data.getStringExtra("authId");
            String code = data.getStringExtra("code");
            String device_token = data.getStringExtra("device_token");
            boolean shouldRecover = data.getBooleanExtra("shouldRecover", false);

            OkHttpClient httpClient = new OkHttpClient();
            RequestBody body;
            if (authId == null) {
                body = new FormBody.Builder()
                        .add("phoneNumber", phone)
                        .build();
            } else {
                // Fields the app does not collect are sent as empty strings, and a null
                // device_token becomes "".
                body = new FormBody.Builder()
                        .add("name", name)
                        .add("authId", authId)
                        .add("code", code)
                        .add("address", "")
                        .add("discountCardNumber", "")
                        .add("image", "")
                        .add("device_token", device_token == null ? "" : device_token)
                        .add("device_id", "")
                        .add("device_model", "android")
                        .build();
            }
            String requestURL;
            // Selects one of four endpoints from the two flags: recovery or not, and code step or
            // final step.
            if (shouldRecover) {
                if (authId == null) requestURL = "https://shop.example/api/auth/reccode";
                else requestURL = "https://shop.example/api/auth/recover";
            } else {
                if (authId == null) requestURL = "https://shop.example/api/auth/code";
                else requestURL = "https://shop.example/api/auth/register";
            }
            Request request = new Request.Builder()
                    .post(body)
                    .url(requestURL)
                    .build();
            String json = httpClient.newCall(request).execute().body().string();
            RegisterUserResponse response = new Gson().fromJson(json, RegisterUserResponse.class);

            // Statuses 401, 411 and 412 each broadcast a fixed error text in the "status" extra. A
            // status not handled here broadcasts nothing.
            if (response.status == 401) {
                Intent intent = new Intent(REGISTER_USER);
                intent.putExtra("status", "Введите правильный номер телефона");
                localBroadcastManager.sendBroadcast(intent);
            } else if (response.status == 402) {
                // user already exists: resend the same request through the recovery endpoints
                data.putExtra("shouldRecover", true);
                // Re-queues this same intent, now with shouldRecover set, so the next pass posts
                // the same body to the recovery endpoint. The return skips any broadcast for this
                // pass.
                startService(data);
                return;
            } else if (response.status == 411) {
                Intent intent = new Intent(REGISTER_USER);
                intent.putExtra("status", "Неправильно введен код");
                localBroadcastManager.sendBroadcast(intent);
            } else if (response.status == 412) {
                Intent intent = new Intent(REGISTER_USER);
                intent.putExtra("status", "Пользователь с таким телефонным номером несуществует");
                localBroadcastManager.sendBroadcast(intent);
            } else if (response.status == 200) {
                // The success broadcast carries name, the stripped phone, authId and auth_token,
                // but no "status" extra.
                Intent intent = new Intent(REGISTER_USER);
                intent.putExtra("name",name);
                intent.putExtra("phone",phone);
                intent.putExtra("authId",response.data.authId);
                intent.putExtra("auth_token",response.data.auth_token);
                localBroadcastManager.sendBroadcast(intent);
            }
        } catch (Throwable e) {
            // A lost connection or an unreadable reply still answers the registration screen.
            Intent intent = new Intent(REGISTER_USER);
            intent.putExtra("status", "Проверьте ваше интернет соединение");
            localBroadcastManager.sendBroadcast(intent);
        }
    }


}
