/*
 * Shows the list of restaurant branches fetched from the server, and each row opens a detail
 * screen carrying that branch's data. onCreate builds the toolbar, hides the list and enqueues an
 * OkHttp request. Its callback runs off the main thread, parses the JSON with Gson and posts back
 * to the main looper, where loadFilials fills the list or the failure path hides the progress bar
 * and shows a toast. setToolbarCart reads the stored order status from shared preferences and uses
 * it to style the toolbar cart button and choose its target.
 */
package com.pririnia.yaponamama.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.pririnia.yaponamama.R;
import com.pririnia.yaponamama.utils.CurrentCart;
import com.pririnia.yaponamama.utils.NumberUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class RestarauntAddresses extends ToolbarActivity {

    /**
     * Both views are looked up once in onCreate and are later touched only from runnables posted
     * to the main looper by the network callback.
     */
    ProgressBar progressBar;
    ViewGroup restarauntsViewHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restaraunt_addresses);
        setupToolbar();

        progressBar = (ProgressBar) findViewById(R.id.progressbar_holder);

        restarauntsViewHolder = (ViewGroup) findViewById(R.id.restaraunts_view_holder);
        // The list stays hidden behind the progress bar until loadFilials runs. If the request
        // fails, the progress bar goes and a message says so; if the status is not 200, the list
        // is never shown.
        restarauntsViewHolder.setVisibility(View.GONE);

        // The call is enqueued rather than executed, so the request runs on an OkHttp worker
        // thread and onCreate returns at once.
        final OkHttpClient httpClient = new OkHttpClient();
        final Request request = new Request.Builder().url("https://shop-api.example/api/filials").get().build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp calls onFailure on its worker thread, so hiding the progress bar and
                // showing the toast must be posted to the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(RestarauntAddresses.this, "Проверьте ваше интернет соединение", Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The whole body is read into a string here, on the callback thread, before any
                // parsing starts.
                String json = response.body().string();
                final FilialsResponse filialsResponse;
                try {
                    filialsResponse = new Gson().fromJson(json, FilialsResponse.class);
                } catch (JsonParseException e) {
                    // A malformed body takes the same path as a network failure, so the user sees
                    // the same toast; calling onFailure directly works because it only posts to
                    // the main looper.
                    onFailure(call, new IOException(e));
                    return;
                }
                // An error page or an empty body fails as a lost connection does. This is the
                // status field inside the JSON body, not the HTTP response code.
                if (filialsResponse == null) {
                    onFailure(call, new IOException("Empty answer"));
                } else if (filialsResponse.status == 200) {
                    // loadFilials changes views, so it is posted to the main thread;
                    // filialsResponse is final so the runnable can capture it.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            loadFilials(filialsResponse.data);
                        }
                    });
                }
            }
        });

    }

    /**
     * addToolbar must run first, because it assigns logo, title, menuButton, backButton and
     * toolbarCart, which are null until then. This screen shows a title and a back button instead
     * of the logo and the drawer menu.
     */
    private void setupToolbar() {
        addToolbar(this);
        logo.setVisibility(View.GONE);
        title.setVisibility(View.VISIBLE);
        menuButton.setVisibility(View.GONE);
        backButton.setVisibility(View.VISIBLE);
        title.setText(getString(R.string.restourants));
        setToolbarCart();
    }

    private void setToolbarCart() {
        // A missing "status" key yields the empty string, which falls through to the default case
        // below.
        SharedPreferences pref = getSharedPreferences("Yaponamama", Context.MODE_PRIVATE);

        String status = pref.getString("status", "");
        // Green means no order is under way, and the label is the formatted cart sum unless a case
        // below replaces it.
        int background = R.drawable.green_status;
        String cartText = NumberUtils.formatNumber(CurrentCart.getCartSum());

        // The order status decides the cart button's colour, text and target screen
        switch (status) {
            case "new":
            case "accepted":
                background = R.drawable.yellow_status;
                cartText = "Ожидание";
                break;
            case "inprogress":
                background = R.drawable.blue_status;
                cartText = "Готовится";
                break;
            case "sent":
                background = R.drawable.cyan_status;
                cartText = "В пути";
                break;
            default:
                // Example: with no stored status and a cart sum of 0, the button stays green and
                // shows the cart label instead of a formatted zero; with a non-zero sum it keeps
                // the formatted sum.
                if (CurrentCart.getCartSum().doubleValue() == 0) {
                    cartText = "Корзина";
                }
                break;
        }

        toolbarCart.setBackgroundResource(background);

        // This replaces the cart listener that addToolbar set. A green button still opens the
        // cart, while any order colour opens the order details.
        if (background != R.drawable.green_status) {
            toolbarCart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(RestarauntAddresses.this, OrderDetailsActivity.class);
                    startActivity(intent);
                }
            });
        } else {
            toolbarCart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(RestarauntAddresses.this, CartActivity.class);
                    startActivity(intent);
                }
            });
        }
        toolbarCart.setText(cartText);
    }

    /**
     * Runs on the main thread. It swaps the progress bar for the list, then appends one row per
     * branch in the order the server sent them.
     */
    private void loadFilials(List<FilialsResponse.Data> datas) {
        progressBar.setVisibility(View.GONE);
        restarauntsViewHolder.setVisibility(View.VISIBLE);

        for (final FilialsResponse.Data data : datas) {
            // The parent is passed so that the row's layout params apply, but attachToRoot is
            // false because the row is added explicitly just below.
            View view = LayoutInflater.from(RestarauntAddresses.this).inflate(R.layout.restaraunt_item, restarauntsViewHolder, false);
            TextView locationText = (TextView) view.findViewById(R.id.location_text);
            locationText.setText(data.address);
            restarauntsViewHolder.addView(view);

            // Each listener captures its own loop variable, so a tap sends that row's branch and
            // not the last one.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent restarauntIntent = new Intent(RestarauntAddresses.this, Restaraunt.class);
                    // The facility flags arrive as ints from the JSON and go out as int extras,
                    // and lat and lon go out as doubles. Restaraunt has to read them back with the
                    // same keys and types.
                    restarauntIntent.putExtra("has_wifi", data.has_wifi);
                    restarauntIntent.putExtra("has_parking", data.has_parking);
                    restarauntIntent.putExtra("has_reserve", data.has_reserve);
                    restarauntIntent.putExtra("phone", data.phone);
                    restarauntIntent.putExtra("address", data.address);
                    restarauntIntent.putExtra("image", data.image);
                    restarauntIntent.putExtra("work_time", data.work_time);
                    restarauntIntent.putExtra("lat", data.lat);
                    restarauntIntent.putExtra("lon", data.lon);

                    startActivity(restarauntIntent);
                }
            });
        }
    }

    /**
     * Gson fills these fields by matching JSON key names, so they must match the server's keys
     * exactly, including the snake_case ones. An absent key leaves its default value: 0, null or
     * 0.0.
     */
    private static class FilialsResponse {
        ArrayList<Data> data;
        int status;

        private static class Data {
            double lon;
            double lat;
            String address;
            String image;
            String phone;
            String work_time;
            int id;
            int has_wifi;
            int has_reserve;
            int has_parking;
        }
    }
}
