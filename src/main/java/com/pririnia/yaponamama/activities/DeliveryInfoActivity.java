/*
 * Shows a page of text kept in app preferences under textKey(), with a toolbar whose cart button
 * reflects the last order status. On create it registers a local receiver and then reads the
 * stored text. If no text is stored it asks ServerService.getAbout for it, and the ABOUT_US
 * broadcast later rereads the same key into the view. textKey() and titleRes() are protected, so a
 * subclass can reuse the page with another text and title. The receiver is removed in onDestroy.
 */
package com.pririnia.yaponamama.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.pririnia.yaponamama.Application;
import com.pririnia.yaponamama.R;
import com.pririnia.yaponamama.services.ServerService;
import com.pririnia.yaponamama.utils.CurrentCart;
import com.pririnia.yaponamama.utils.NumberUtils;

public class DeliveryInfoActivity extends ToolbarActivity {

    BroadcastReceiver broadcastReceiver;
    TextView textView;
    String text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delivery_info);

        setupToolbar();

        textView = (TextView) findViewById(R.id.text);

        // Registered before getAbout is called below, so the ABOUT_US broadcast that answers the
        // request already has a receiver listening.
        registerBroadcastManager();

        text = Application.getPreferences().getString(textKey(), "");
        // An empty or missing value counts as not yet loaded; stored text is shown at once and no
        // request is made.
        if (TextUtils.isEmpty(text)) {
            ServerService.getAbout();
        } else {
            textView.setText(text);
        }
    }

    private void setupToolbar() {
        addToolbar(this);
        logo.setVisibility(View.GONE);
        title.setVisibility(View.VISIBLE);
        menuButton.setVisibility(View.GONE);
        backButton.setVisibility(View.VISIBLE);
        title.setText(getString(titleRes()));
        setToolbarCart();
    }

    /**
     * The preference key of the text this page shows; ServerService.getAbout fills it.
     */
    protected String textKey() {
        return ServerService.ABOUT_DELIVERY;
    }

    /**
     * String resource that setupToolbar shows as the toolbar title.
     */
    protected int titleRes() {
        return R.string.delivery_pay;
    }

    private void setToolbarCart() {
        // The status comes from a separate preferences file, not Application.getPreferences(); an
        // absent status reads as empty and falls to the default case.
        SharedPreferences sharedPreferences = getSharedPreferences("Yaponamama", MODE_PRIVATE);
        String orderStatus = sharedPreferences.getString("status", "");

        int drawableRes = R.drawable.green_status;
        // This local shadows the text field. The formatted cart sum is the label only for unknown
        // or empty statuses with a non-zero cart.
        String text = NumberUtils.formatNumber(CurrentCart.getCartSum());
        // Example: status "sent" gives the cyan background and its label, and because that
        // drawable is not green a tap opens OrderDetailsActivity. An empty status with a zero cart
        // keeps green, shows the cart label and opens CartActivity.
        switch (orderStatus) {
            case "new":
            case "accepted":
                drawableRes = R.drawable.yellow_status;
                text = "Ожидание";
                break;
            case "inprogress":
                drawableRes = R.drawable.blue_status;
                text = "Готовится";
                break;
            case "sent":
                drawableRes = R.drawable.cyan_status;
                text = "В пути";
                break;
            default:
                if (CurrentCart.getCartSum().doubleValue() == 0.0) {
                    text = "Корзина";
                }
                break;
        }
        toolbarCart.setBackgroundResource(drawableRes);
        if (drawableRes != R.drawable.green_status) {
            toolbarCart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(DeliveryInfoActivity.this, OrderDetailsActivity.class);
                    startActivity(intent);
                }
            });
        } else {
            toolbarCart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(DeliveryInfoActivity.this, CartActivity.class);
                    startActivity(intent);
                }
            });
        }
        toolbarCart.setText(text);
    }

    private void registerBroadcastManager() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()) {
                    case "com.grime2d.yapona.ABOUT_US":
                        // No extras are read from the broadcast; the text is reread from the
                        // preference key that the request filled.
                        text = Application.getPreferences().getString(textKey(), "");
                        textView.setText(text);
                        break;
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.grime2d.yapona.ABOUT_US");
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        }
    }
}
