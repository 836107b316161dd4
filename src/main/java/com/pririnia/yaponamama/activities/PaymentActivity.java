/*
 * One fragment holder hosts both checkout pages. showPage swaps the fragment, records it as the
 * current CanPressNext page and takes the button text from it. When the shipping page allows a
 * click, the activity moves to the finished page and calls sendOrder at once. The pages reach back
 * through the Delegate methods. sendOrder builds an OrderRequest from the static ORDER_DATA bundle
 * and the cart, then posts it as JSON. The outcome is reported only as a local "ORDER_READY" or
 * "ORDER_ERROR" broadcast, so the activity's views are never touched from the network thread.
 */
package com.pririnia.yaponamama.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.pririnia.yaponamama.Application;
import com.pririnia.yaponamama.C;
import com.pririnia.yaponamama.R;
import com.pririnia.yaponamama.fragments.PaymentFinishedFragment;
import com.pririnia.yaponamama.fragments.PaymentShippingFragment;
import com.pririnia.yaponamama.model.auxiliary.AddressDetail;
import com.pririnia.yaponamama.model.auxiliary.Meal;
import com.pririnia.yaponamama.model.auxiliary.OrderRequest;
import com.pririnia.yaponamama.utils.CurrentCart;
import com.pririnia.yaponamama.utils.interfaces.Delegate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Checkout: the shipping page, then the finished page, which sends the order. The pages write
 * what they collect into ORDER_DATA; the button shows the page's text and moves on when the page
 * allows it.
 */
public class PaymentActivity extends AppCompatActivity implements Delegate {
    /**
     * Static, so it outlives any one activity and is shared by both pages; values stay until
     * overwritten, and a missing key reads as null, 0 or 0f.
     */
    public static final Bundle ORDER_DATA = new Bundle();

    public TextView confirmButton;

    /**
     * The page now shown; it is set only in showPage, so every fragment passed there must
     * implement CanPressNext or the cast throws ClassCastException.
     */
    CanPressNext page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);

        confirmButton = (TextView) findViewById(R.id.confirm_button);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // canPressNext lets the page veto the step, and the instanceof test makes the
                // button do nothing once the finished page is showing.
                if (page.canPressNext() && page instanceof PaymentShippingFragment) {
                    setNextPageFragment();
                }
            }
        });
        showPage(new PaymentShippingFragment());
    }

    private void showPage(Fragment fragment) {
        page = (CanPressNext) fragment;
        // commitNow attaches the fragment synchronously, so the page exists before its button text
        // is read and before sendOrder runs.
        getSupportFragmentManager().beginTransaction().replace(R.id.payment_fragment_holder, fragment).commitNow();
        confirmButton.setText(page.nextButtonText());
    }

    @Override
    public void setNextPageFragment() {
        showPage(new PaymentFinishedFragment());
        // A page may have hidden the button through setButtonVisibility, so it is shown again for
        // the finished page.
        confirmButton.setVisibility(View.VISIBLE);
        // Sent once for each move to the finished page, right after that page is in place.
        sendOrder();
    }

    @Override
    public void setButtonVisibility(int visibility) {
        confirmButton.setVisibility(visibility);
    }

    private void sendOrder() {
        OrderRequest orderRequest = new OrderRequest();
        orderRequest.deliverType = ORDER_DATA.getString("deliverType");
        orderRequest.authToken = ORDER_DATA.getString("authToken");
        orderRequest.meals = new ArrayList<>();
        // Each cart line becomes one Meal holding the menu item's id and count; for example, two
        // of dish 101 and one of 301 give the meals 101×2 and 301×1.
        for (CurrentCart.CartItem cartItem : CurrentCart.cartItemArrayList) {
            Meal meal = new Meal();
            meal.id = cartItem.getMenuItem().realmGet$id();
            meal.amount = cartItem.getCount();
            orderRequest.meals.add(meal);
        }
        // Only the exact string "pickup" sends a filialId; any other value, null included, sends
        // the address, coordinates and comment instead.
        if ("pickup".equals(orderRequest.deliverType)) {
            orderRequest.filialId = ORDER_DATA.getInt("filialId");
        } else {
            AddressDetail addressDetail = new AddressDetail();
            addressDetail.street = ORDER_DATA.getString(C.STREET);
            addressDetail.building = ORDER_DATA.getString(C.HOUSE);
            addressDetail.porch = ORDER_DATA.getString(C.PORCH);
            addressDetail.floor = ORDER_DATA.getString(C.FLOOR);
            addressDetail.flat = ORDER_DATA.getString(C.FLAT);
            orderRequest.addressDetails = Collections.singletonList(addressDetail);
            // getFloat gives 0f when the key is missing or holds a value of another type.
            orderRequest.lat = ORDER_DATA.getFloat("lat_key");
            orderRequest.lng = ORDER_DATA.getFloat("lng_key");
            orderRequest.comment = ORDER_DATA.getString("comment");
        }

        Request request = new Request.Builder()
                .url("https://shop.example/api/order/add")
                .post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), new Gson().toJson(orderRequest)))
                .build();
        // The callbacks run off the main thread, and the outcome leaves only through local
        // broadcasts.
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                broadcast(new Intent("ORDER_ERROR"));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                OrderResponse orderResponse = new Gson().fromJson(response.body().string(), OrderResponse.class);
                // A null parse, as from an empty body, or any status other than 200 is broadcast
                // as ORDER_ERROR.
                if (orderResponse != null && orderResponse.status == 200) {
                    broadcast(new Intent("ORDER_READY").putExtra(PaymentFinishedFragment.ORDER_ID, orderResponse.data.orderId));
                } else {
                    broadcast(new Intent("ORDER_ERROR"));
                }
            }
        });
    }

    /**
     * Uses the application context, so it can be called from the static network callback without a
     * reference to the activity.
     */
    private static void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(Application.getContext()).sendBroadcast(intent);
    }

    /**
     * Each page says whether the button may advance and what the button reads while that page is
     * shown.
     */
    public interface CanPressNext {
        boolean canPressNext();

        String nextButtonText();
    }

    /**
     * Only status and data.orderId are read from the add reply.
     */
    private static class OrderResponse {
        int status;
        Data data;

        private static class Data {
            int orderId;
        }
    }
}
