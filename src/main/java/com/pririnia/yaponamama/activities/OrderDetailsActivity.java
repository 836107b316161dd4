/*
 * Four views are filled from one Order, which is obtained in one of two ways. A history order from
 * the intent is converted through a Gson JSON round trip. Otherwise the last order is asked for
 * with the stored token over OkHttp. The network reply arrives on a background thread, so the
 * parsed order is posted to the main looper before showOrder touches any view. showOrder takes
 * each meal's name from the default Realm by id, so names come from the locally synced menu, not
 * from the order.
 */
package com.pririnia.yaponamama.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.pririnia.yaponamama.Application;
import com.pririnia.yaponamama.R;
import com.pririnia.yaponamama.model.Meal;
import com.pririnia.yaponamama.model.MenuItem;
import com.pririnia.yaponamama.model.Order;
import com.pririnia.yaponamama.utils.NumberUtils;
import com.pririnia.yaponamama.utils.StatusUtils;

import io.realm.Realm;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Shows one order: the history order passed under "orders", or else the signed-in user's current
 * order, asked of the server.
 */
public class OrderDetailsActivity extends AppCompatActivity {
    TextView orderIdTextView;
    TextView statusTextView;
    LinearLayout items;
    TextView sumTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_details);

        orderIdTextView = (TextView) findViewById(R.id.order_id_text_view);
        statusTextView = (TextView) findViewById(R.id.status_text_view);
        items = (LinearLayout) findViewById(R.id.items);
        sumTextView = (TextView) findViewById(R.id.sum_text_view);

        // getSerializableExtra gives null when "orders" is absent, and that selects the network
        // path.
        Serializable historyOrder = getIntent().getSerializableExtra("orders");
        if (historyOrder != null) {
            // The history order has the server's field names, so it reads back as an Order
            Gson gson = new Gson();
            // Writing the history object to JSON and reading it back maps it onto Order by
            // matching field names; fields with no match keep their defaults.
            showOrder(gson.fromJson(gson.toJson(historyOrder), Order.class));
        } else {
            loadCurrentOrder();
        }
    }

    private void loadCurrentOrder() {
        String authToken = Application.getPreferences().getString(LoginActivity.AUTH_TOKEN, null);
        // Without a stored token no request is made, and the views keep whatever the layout gives
        // them.
        if (authToken == null) {
            return;
        }
        Request request = new Request.Builder()
                .url("https://shop.example/api/order/getlast")
                .post(new FormBody.Builder().add("authToken", authToken).build())
                .build();
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Both a status of 200 and a non-empty last_order list are needed; only the first
                // entry of the list is shown.
                final LastOrderResponse lastOrderResponse = new Gson().fromJson(response.body().string(), LastOrderResponse.class);
                if (lastOrderResponse.status != 200 || lastOrderResponse.data.last_order.isEmpty()) {
                    return;
                }
                // onResponse runs on an OkHttp worker thread, and views may only be changed on the
                // main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        showOrder(lastOrderResponse.data.last_order.get(0));
                    }
                });
            }
        });
    }

    private void showOrder(Order order) {
        // Locale.US keeps the number in ASCII digits; for example, id 1001 gives "Заказ №1001".
        orderIdTextView.setText(String.format(Locale.US, "Заказ №%d", order.id));
        statusTextView.setText(StatusUtils.getStatus(order.status));
        // Rows are cleared first so that a second showOrder replaces the list instead of appending
        // to it.
        items.removeAllViews();
        for (Meal meal : order.meals) {
            // A meal whose id is no longer in the local menu gives null here; its row then has an
            // empty name, as in " × 1".
            MenuItem menuItem = Realm.getDefaultInstance().where(MenuItem.class).equalTo("id", meal.id).findFirst();
            TextView row = new TextView(this);
            row.setText(String.format(Locale.US, "%s × %d", menuItem == null ? "" : menuItem.realmGet$name(), meal.amount));
            items.addView(row);
        }
        // The price is widened to double for NumberUtils.formatNumber, which decides the digit
        // grouping.
        sumTextView.setText(NumberUtils.formatNumber((double) order.price));
    }

    /**
     * Shape of the getlast reply as Gson reads it; field names must match the JSON keys, which is
     * why last_order keeps its underscore.
     */
    private static class LastOrderResponse {
        int status;
        Data data;

        private static class Data {
            List<Order> last_order;
        }
    }
}
