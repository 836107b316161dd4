/*
 * Shows a two-column grid of menu items for one category chosen by the "id" intent extra. With -2
 * it asks the server for popular items, which arrive later by local broadcast; -1 loads items
 * flagged new from Realm; any other value loads the Realm items with that category_id.
 * menuItemRealmResults is the base list: text search and the ingredient filter from FilterActivity
 * each build a subset of it and hand that to the adapter without changing it. The toolbar cart
 * button shows either the current order status stored in preferences or the cart sum, and it is
 * refreshed when a cart-change broadcast arrives.
 */
package com.pririnia.yaponamama.activities;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pririnia.yaponamama.Application;
import com.pririnia.yaponamama.R;
import com.pririnia.yaponamama.fragments.NavigationDrawerFragment;
import com.pririnia.yaponamama.model.FilterIngredients;
import com.pririnia.yaponamama.model.MenuItem;
import com.pririnia.yaponamama.model.support.RealmString;
import com.pririnia.yaponamama.services.ServerService;
import com.pririnia.yaponamama.utils.CurrentCart;
import com.pririnia.yaponamama.utils.NumberUtils;
import com.pririnia.yaponamama.views.MenuItemViewHolder;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CategoryActivity extends ToolbarActivity implements NavigationDrawerFragment.DrawerCallback {

    BroadcastReceiver broadcastReceiver;

    NavigationDrawerFragment mNavigationDrawerFragment;

    RecyclerView recyclerView;
    TextView consistencyFilterTv;
    GridLayoutManager layoutManager;
    Adapter adapter;
    /**
     * Starts empty, so search or filtering before any load finds nothing instead of failing.
     */
    List<MenuItem> menuItemRealmResults = new ArrayList<>();

    public final static String TITLE = "title";

    @Override
    public void resetStatus() {

        // Puts the toolbar button back to the plain green "Cart" state that opens CartActivity,
        // whatever order status was shown before.
        int res = R.drawable.green_status;
        String text = "Корзина";

        toolbarCart.setBackgroundResource(res);
        toolbarCart.setText(text);

        toolbarCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CategoryActivity.this, CartActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);

        final SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) findViewById(R.id.search_bar);
        // The searchable configuration comes from this activity's component through the system
        // SearchManager.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submission to the default SearchView handling; the list
                // is already filtered as the text changes.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Lowercasing here pairs with lowercasing the names in searchImpl, which makes the
                // match case-insensitive.
                searchImpl(newText.toLowerCase());
                return true;
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing the search shows the whole base list again, undoing both the search and
                // any ingredient filter.
                adapter.loadMenuItems(menuItemRealmResults);
                return false;
            }
        });

        // Added in code into the navigation holder, with this activity receiving its callbacks.
        mNavigationDrawerFragment = new NavigationDrawerFragment();
        mNavigationDrawerFragment.setDrawerCallback(this);
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.navigation_view_holder, mNavigationDrawerFragment)
                .commit();

        addToolbar(this);

        // Category screens show the passed title in place of the logo.
        logo.setVisibility(View.GONE);
        title.setVisibility(View.VISIBLE);
        title.setText(getIntent().getStringExtra(TITLE));

        // Registered before loading starts, so the receiver is listening before loadPopularItems
        // sends its request.
        registerBroadcastReceiver();

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // The preferences file is passed through the adapter to each MenuItemViewHolder.
        adapter = new Adapter(this, getSharedPreferences("Yaponamama", Context.MODE_PRIVATE));
        layoutManager = new GridLayoutManager(this, 2);
        // Every position spans one of the two columns, so items sit two per row.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adapter.getSpanSize(position);
            }
        });
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);

        consistencyFilterTv = (TextView) findViewById(R.id.consistency_filter);
        consistencyFilterTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterOptions();
            }
        });

        setToolbarCart();

        // With no "id" extra the value 0 goes to the default branch and queries category 0.
        int category_id = getIntent().getIntExtra("id", 0);

        switch (category_id) {
            case -2: {
                // The grid stays empty until the GET_POPULARS broadcast delivers the list.
                loadPopularItems();
            }
            break;
            case -1: {
                loadNewItems();
            }
            break;
            default: {
                // Kept as the base list, so later search and filter work on this category.
                menuItemRealmResults = Realm.getDefaultInstance().where(MenuItem.class).
                        equalTo("category_id", category_id).
                        findAll();
                adapter.loadMenuItems(menuItemRealmResults);
            }
        }
    }

    private void setToolbarCart() {
        SharedPreferences preferences = Application.getPreferences();

        // A missing status reads as "" and falls to the default branch, which shows the cart sum.
        String status = preferences.getString("status", "");
        int res = R.drawable.green_status;
        String text = NumberUtils.formatNumber(CurrentCart.getCartSum());

        // While an order is waiting, being prepared or on the way, the local cart is cleared. The
        // button then shows that status and opens OrderDetailsActivity instead of the cart.
        switch (status) {
            case "new":
            case "accepted": {
                res = R.drawable.yellow_status;
                text = "Ожидание";
                CurrentCart.clearAll();
            }
            break;
            case "inprogress": {
                res = R.drawable.blue_status;
                text = "Готовится";
                CurrentCart.clearAll();
            }
            break;
            case "sent": {
                res = R.drawable.cyan_status;
                text = "В пути";
                CurrentCart.clearAll();
            }
            break;
            default: {
                // With no active order, a zero sum shows "Cart" instead of a formatted 0.
                if (CurrentCart.getCartSum().doubleValue() == 0.0)
                    text = "Корзина";
            }
        }

        toolbarCart.setBackgroundResource(res);

        // Green is the colour the default branch leaves in place, so it marks the no-active-order
        // case.
        if (res != R.drawable.green_status) {
            toolbarCart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(CategoryActivity.this, OrderDetailsActivity.class);
                    startActivity(intent);
                }
            });
        } else {
            toolbarCart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(CategoryActivity.this, CartActivity.class);
                    startActivity(intent);
                }
            });
        }

        toolbarCart.setText(text);
    }

    private void searchImpl(String query) {
        List<MenuItem> results = new ArrayList<>();
        // Scans the base list, not the one currently shown, so each keystroke searches from
        // scratch. An empty query matches every item, because every string contains "".
        for (MenuItem m : menuItemRealmResults) {

            if (m.name.toLowerCase().contains(query)) {
                results.add(m);
            }
        }

        adapter.loadMenuItems(results);
    }

    /**
     * Collects the ingredient strings of every item in the base list. Whether equal values merge
     * in the set depends on FilterIngredients' equals and hashCode.
     */
    private Set<FilterIngredients> getIngredients() {
        Set<FilterIngredients> ingredients = new HashSet<>();
        for (MenuItem item : menuItemRealmResults) {
            for (RealmString str : item.ingredients) {
                FilterIngredients ingredient = new FilterIngredients();
                ingredient.value = str.value;
                ingredients.add(ingredient);
            }
        }

        return ingredients;
    }

    private void showFilterOptions() {

        Set<FilterIngredients> ingredients = getIngredients();

        Intent intent = new Intent(this, FilterActivity.class);
        // HashSet is Serializable, so the cast lets the set travel as an intent extra.
        intent.putExtra(FilterActivity.INGREDIENTS, (Serializable) ingredients);
        // The request code is matched in onActivityResult.
        startActivityForResult(intent, FilterActivity.REQUEST_KEY);
    }

    private void loadPopularItems() {
        ServerService.getPopulars();
    }

    private void loadNewItems() {
        menuItemRealmResults = Realm.getDefaultInstance().where(MenuItem.class).
                equalTo("is_new", "1").
                findAll();
        adapter.loadMenuItems(menuItemRealmResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case FilterActivity.REQUEST_KEY: {
                if (resultCode == RESULT_OK) {
                    List<String> selectedIngredients = (List<String>) data.getSerializableExtra(FilterActivity.SELECTED_INGREDIENTS);

                    // An empty selection keeps the current list on screen.
                    if (!selectedIngredients.isEmpty()) {
                        // Filtering starts from the base list, so an earlier search result is
                        // discarded.
                        adapter.loadMenuItems(filterAdapterContent(selectedIngredients));
                    }
                }
            }
            break;
            // Login started from the navigation drawer for the cabinet; on success the returned
            // token opens CabinetActivity.
            case NavigationDrawerFragment.AUTH_FOR_CABINET: {
                if (resultCode == RESULT_OK) {
                    Intent intent = new Intent(this, CabinetActivity.class);
                    intent.putExtra("authToken", data.getStringExtra("auth_token"));
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Keeps only items that contain every selected ingredient. Example: with rice and salmon
     * selected, an item with only rice is dropped. The inner search for salmon ends with contains
     * false, and the outer loop stops there.
     */
    private List<MenuItem> filterAdapterContent(List<String> list) {
        List<MenuItem> menuItems = new ArrayList<>();
        for (MenuItem menuItem : menuItemRealmResults) {
            boolean contains = false;
            for (String filterIngredient : list) {
                // Reset for each ingredient, so after the loop the flag reflects the first missing
                // ingredient or, if none is missing, the last one checked.
                contains = false;
                for (RealmString item : menuItem.ingredients) {
                    if (filterIngredient.equals(item.value)) {
                        contains = true;
                        break;
                    }
                }
                if (!contains) break;
            }

            if (contains) {
                menuItems.add(menuItem);
            }

        }
        return menuItems;
    }

    private void registerBroadcastReceiver() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()) {
                    case "com.grime2d.yapona.cart.CART_CHANGES": {
                        setToolbarCart();
                    }
                    break;
                    case "com.grime2d.yapona.GET_POPULARS": {
                        // Ids are looked up against all items in the order the server sent them,
                        // so the list keeps that order. Ids with no local item are dropped.
                        // menuItemRealmResults now holds the popular list, so search, filter and
                        // closing the search work on that set afterwards.
                        int[] popularMeals = intent.getIntArrayExtra("data");
                        RealmResults<MenuItem> allItems = Realm.getDefaultInstance().where(MenuItem.class).
                                findAll();
                        ArrayList<MenuItem> menuItems = new ArrayList<>();
                        // Each id scans all items, so the cost grows with the number of ids times
                        // the number of items.
                        for (int id : popularMeals) {
                            for (MenuItem menuItem : allItems) {
                                if (menuItem.id == id) {
                                    menuItems.add(menuItem);
                                    break;
                                }
                            }
                        }

                        menuItemRealmResults = menuItems;
                        adapter.loadMenuItems(menuItems);
                    }
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.grime2d.yapona.cart.CART_CHANGES");
        // Only the popular screen (id -2) takes the popular list
        if (getIntent().getIntExtra("id", 0) == -2) intentFilter.addAction("com.grime2d.yapona.GET_POPULARS");
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinds every row without replacing the list, so rows show data that changed while this
        // screen was hidden.
        adapter.notifyItemRangeChanged(0, adapter.getItemCount());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration made in onCreate, which always creates the receiver.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Single-type grid adapter over whatever list loadMenuItems last received; it keeps that list
     * by reference.
     */
    private static class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int MENU_ITEM = 201;

        private List<MenuItem> menuItems;
        private Context mContext;
        private SharedPreferences preferences;

        public Adapter(Context context, SharedPreferences preferences) {
            mContext = context;
            this.preferences = preferences;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            switch (viewType) {
                case MENU_ITEM: {
                    View view = LayoutInflater.from(Application.getContext()).
                            inflate(R.layout.main_menu_item_item, parent, false);
                    holder = new MenuItemViewHolder(mContext, view, false, preferences);
                }
                break;
                default: {
                    holder = null;
                }
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            switch (getItemViewType(position)) {
                case MENU_ITEM: {
                    MenuItem menuItem = menuItems.get(position);
                    bindMenuItemViewHolder((MenuItemViewHolder) holder, menuItem);
                }
                break;
            }
        }

        private void bindMenuItemViewHolder(MenuItemViewHolder holder, MenuItem menuItem) {
            holder.bind(menuItem);
        }

        public void loadMenuItems(List<MenuItem> menuItems) {
            this.menuItems = menuItems;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // The list is null until the first load, for example on the popular screen before the
            // broadcast arrives, and then counts as zero rows.
            return menuItems == null ? 0 : menuItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            return MENU_ITEM;
        }

        /**
         * One column for every position; the layout manager's span lookup reads this.
         */
        public int getSpanSize(int position) {
            return 1;
        }

    }

}
