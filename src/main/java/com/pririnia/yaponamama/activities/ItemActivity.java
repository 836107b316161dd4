/*
 * Shows one menu item, chosen by an int id in the launching intent, at full width at the top of a
 * two-column grid, followed by a label and the items recommended for it. The id is looked up in
 * Realm in onCreate, and recommendations are requested from ServerService. A local broadcast
 * receiver fills the adapter when a GET_RECOMMENDED broadcast arrives and refreshes the toolbar
 * cart button on cart changes. That receiver is registered in onResume and unregistered in
 * onPause. The toolbar button's colour, text and click target come from the order status kept in
 * preferences under "status".
 */
package com.pririnia.yaponamama.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pririnia.yaponamama.Application;
import com.pririnia.yaponamama.R;
import com.pririnia.yaponamama.fragments.NavigationDrawerFragment;
import com.pririnia.yaponamama.model.MenuItem;
import com.pririnia.yaponamama.services.ServerService;
import com.pririnia.yaponamama.utils.CurrentCart;
import com.pririnia.yaponamama.utils.NumberUtils;
import com.pririnia.yaponamama.views.MenuItemViewHolder;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

public class ItemActivity extends ToolbarActivity implements NavigationDrawerFragment.DrawerCallback {

    /**
     * Intent extra key holding the item id as an int; when it is absent (read as -1) the activity
     * finishes without loading anything.
     */
    public final static String CURRENT_ITEM = "com.grime2d.activites.ItemActivity.CURRENT_ITEM";

    NavigationDrawerFragment mNavigationDrawerFragment;
    /**
     * Kept in a field because a new receiver is built on every onResume, and the same instance
     * must be passed to unregisterReceiver.
     */
    BroadcastReceiver broadcastReceiver;
    RecyclerView recyclerView;
    GridLayoutManager layoutManager;
    Adapter adapter;

    @Override
    public void resetStatus() {
        // The cart is empty now: green, the cart label and a click that opens the cart, as
        // setToolbarCart shows an empty cart.
        toolbarCart.setBackgroundResource(R.drawable.green_status);
        toolbarCart.setText("Корзина");
        toolbarCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ItemActivity.this, CartActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_item);

        mNavigationDrawerFragment = new NavigationDrawerFragment();
        mNavigationDrawerFragment.setDrawerCallback(this);
        getSupportFragmentManager().beginTransaction()
                .add(R.id.navigation_view_holder, mNavigationDrawerFragment)
                .commit();

        addToolbar(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // Every MenuItemViewHolder the adapter creates is handed the private "Yaponamama"
        // preferences.
        adapter = new Adapter(this, this.getSharedPreferences("Yaponamama", Context.MODE_PRIVATE));
        layoutManager = new GridLayoutManager(this, 2);
        // Positions 0 and 1 (the current item and the label) span both columns, and each
        // recommended item takes one column, so recommendations fill two per row.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adapter.getSpanSize(position);
            }
        });

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);

        // A missing status reads as "", which falls to the default branch of setToolbarCart and
        // gives the green cart button.
        String status  = Application.getPreferences().getString("status", "");
        setToolbarCart(status);

        // finish() does not stop onCreate, but the else branch keeps the Realm lookup and the
        // server request from running without an id.
        if (getIntent() == null || getIntent().getIntExtra(CURRENT_ITEM, -1) == -1) {
            finish();
        }
        else {
            int currentItemID = getIntent().getIntExtra(CURRENT_ITEM, -1);
            // If this lookup yields null, getItemCount stays 0 and the list shows nothing.
            adapter.currentMenuItem = Realm.getDefaultInstance().where(MenuItem.class).equalTo("id", currentItemID).findFirst();
            adapter.notifyDataSetChanged();
            // Nothing is awaited here; the list grows only when the receiver handles a
            // GET_RECOMMENDED broadcast carrying an int array under "data".
            ServerService.getRecommended(currentItemID);
        }
    }

    /**
     * Maps an order status to the button's background, label and click target. "new", "accepted",
     * "inprogress" and "sent" mean an order is active, so the cart is cleared and the button opens
     * OrderDetailsActivity. Any other value keeps green, shows the formatted cart sum and opens
     * CartActivity. For example, "sent" gives cyan with "В пути" and an empty cart.
     */
    private void setToolbarCart(String status) {
        int res = R.drawable.green_status;
        String text = NumberUtils.formatNumber(CurrentCart.getCartSum());

        switch (status) {
            case "new":
                res             = R.drawable.yellow_status;
                text            = "Ожидание";
                CurrentCart.clearAll();
                break;
            case "accepted":
                res             = R.drawable.yellow_status;
                text            = "Ожидание";
                CurrentCart.clearAll();
                break;
            case "inprogress":
                res             = R.drawable.blue_status;
                text            = "Готовится";
                CurrentCart.clearAll();
                break;
            case "sent":
                res             = R.drawable.cyan_status;
                text            = "В пути";
                CurrentCart.clearAll();
                break;
            default:
                // With a cart sum of 0 the plain cart label replaces the formatted "0" amount.
                if (CurrentCart.getCartSum().doubleValue() == 0.0) {
                    text = "Корзина";
                }
                break;
        }

        toolbarCart.setBackgroundResource(res);

        // The click target is chosen by colour: every status colour other than green stands for an
        // active order.
        if (res != R.drawable.green_status) {
            toolbarCart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ItemActivity.this, OrderDetailsActivity.class);
                    startActivity(intent);
                }
            });
        }
        else {
            toolbarCart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ItemActivity.this, CartActivity.class);
                    startActivity(intent);
                }
            });
        }

        toolbarCart.setText(text);
    }

    private void registerBroadcastReceiver() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                switch (intent.getAction()) {
                    case "com.grime2d.yapona.cart.CART_CHANGES":
                        String status  = Application.getPreferences().getString("status", "");
                        setToolbarCart(status);

                        break;
                    case "com.grime2d.yapona.GET_RECOMMENDED":
                        // Items are matched in the order of the received ids, and the first Realm
                        // item with each id is taken. Ids with no stored item are dropped, so data
                        // [5, 9, 3] with no item 9 yields items 5 and 3.
                        int[] recommendedMeals = intent.getIntArrayExtra("data");
                        ArrayList<MenuItem> menuItems = new ArrayList<>();
                        RealmResults<MenuItem> menuItemRealmResults = Realm.getDefaultInstance().where(MenuItem.class).findAll();

                        for (int id : recommendedMeals) {
                            for (MenuItem menuItem : menuItemRealmResults) {
                                if (menuItem.realmGet$id() == id) {
                                    menuItems.add(menuItem);
                                    break;
                                }
                            }
                        }

                        // Replaces the whole recommended list and redraws the grid rather than
                        // appending.
                        adapter.loadRecommendedItems(menuItems);

                        break;
                    default:
                        break;
                }
            }
        };


        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("com.grime2d.yapona.cart.CART_CHANGES");
        intentFilter.addAction("com.grime2d.yapona.GET_RECOMMENDED");

        // Registered through LocalBroadcastManager, so only broadcasts sent inside this app's
        // process reach the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Unregistering first means repeated onResume calls never leave two receivers delivering
        // the same broadcast.
        if (broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        }

        registerBroadcastReceiver();

        // Status and cart may have changed while paused, when no broadcasts were received, so the
        // button is recomputed here.
        String status  = Application.getPreferences().getString("status", "");
        setToolbarCart(status);

        // Rebinds every row so each holder's bind runs again with the current data.
        adapter.notifyItemRangeChanged(0, adapter.getItemCount());
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        finish();
    }

    /**
     * Row 0 is the current item, row 1 the label, and rows 2 onward the recommendations in list
     * order. The row count is 0 with no current item, 1 when there are no recommendations (the
     * label is then not shown), and n+2 otherwise; 3 recommendations give 5 rows.
     */
    private static class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * These values are only compared with each other as view types; they need to stay
         * distinct.
         */
        private final static int CURRENT_MENU_ITEM  = 915;
        private final static int LABEL              = 140;
        private final static int MENU_ITEM          = 942;

        private SharedPreferences preferences;
        private MenuItem currentMenuItem;
        private List<MenuItem> recommended;
        private Context mContext;

        public Adapter(Context context, SharedPreferences preferences) {
            this.mContext = context;
            this.preferences = preferences;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder;

            switch (viewType) {
                case CURRENT_MENU_ITEM:
                    View current = LayoutInflater.from(Application.getContext())
                            .inflate(R.layout.main_menu_item_item, parent, false);

                    viewHolder = new MenuItemViewHolder(mContext, current, true, preferences);
                    break;
                case MENU_ITEM:
                    View recommendedItem = LayoutInflater.from(Application.getContext())
                            .inflate(R.layout.main_menu_item_item, parent, false);

                    viewHolder = new MenuItemViewHolder(mContext, recommendedItem, false, preferences);
                    break;
                case LABEL:
                    View labelItem = LayoutInflater.from(Application.getContext())
                            .inflate(R.layout.item_label_item, parent, false);

                    viewHolder = new LabelViewHolder(labelItem);
                    break;
                default:
                    // getItemViewType returns only the three types above, so this branch is not
                    // reached from the shown code.
                    viewHolder = null;
                    break;
            }

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int viewType = getItemViewType(position);

            switch (viewType) {
                case CURRENT_MENU_ITEM:
                    // The current item is bound not clickable and with its full description;
                    // recommended items are bound clickable with the short form.
                    bindMenuItemViewHolder((MenuItemViewHolder) holder, currentMenuItem, false, true);
                    break;
                case MENU_ITEM:
                    // the current item and the label come before the recommended ones
                    int recommendedPosition = position - 2;
                    MenuItem recommendedMenuItem = recommended.get(recommendedPosition);

                    bindMenuItemViewHolder((MenuItemViewHolder) holder, recommendedMenuItem, true);
                    break;
                case LABEL:
                    break;
            }
        }

        private void bindMenuItemViewHolder(MenuItemViewHolder holder, MenuItem menuItem, boolean clickable) {
            bindMenuItemViewHolder(holder, menuItem, clickable, false);
        }

        private void bindMenuItemViewHolder(MenuItemViewHolder holder, MenuItem menuItem, boolean clickable, boolean fullDescription) {
            holder.bind(menuItem, clickable, fullDescription);
        }

        public void loadRecommendedItems(List<MenuItem> recommended) {
            // The list is kept by reference and read by getItemCount and onBindViewHolder.
            this.recommended = recommended;

            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // Without a current item nothing is shown, even if recommendations have already
            // arrived.
            if (currentMenuItem == null) {
                return 0;
            }

            if (recommended == null) {
                // Created lazily so the size check below, and later binding, never see a null
                // list.
                recommended = new ArrayList<>();
            }

            return recommended.size() == 0 ? 1 : recommended.size() + 2;
        }

        @Override
        public int getItemViewType(int position) {
            // The type depends only on position, so getItemCount alone keeps position 1 from being
            // a label when no recommendations exist.
            switch (position) {
                case 0:
                    return CURRENT_MENU_ITEM;
                case 1:
                    return LABEL;
                default:
                    return MENU_ITEM;
            }
        }

        /**
         * Gives the column count per row for the two-column GridLayoutManager set in onCreate: 2
         * for the current item and the label, 1 for each recommendation.
         */
        public int getSpanSize(int itemPosition) {

            switch (getItemViewType(itemPosition)) {
                case CURRENT_MENU_ITEM:
                    return 2;
                case LABEL:
                    return 2;
                default:
                    return 1;
            }
        }
    }

    /**
     * The label layout is static, so this holder has nothing to bind and onBindViewHolder leaves
     * it untouched.
     */
    private static class LabelViewHolder extends RecyclerView.ViewHolder {
        public LabelViewHolder(View itemView) {
            super(itemView);
        }
    }

}
