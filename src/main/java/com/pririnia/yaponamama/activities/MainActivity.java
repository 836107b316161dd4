/*
 * Shows the shop's home screen: a two-column list with an optional promo slider, a few popular and
 * new menu items and all categories, plus a navigation drawer, a call button and a toolbar cart
 * badge. onCreate first fills the list from the local Realm database and then asks ServerService
 * for fresh categories, menu and popular IDs. A local broadcast receiver reloads the matching
 * section when categories, menu or popular IDs arrive. Slides and the latest order status come
 * from direct HTTP calls whose callbacks run off the main thread and post their UI work back to
 * it. The nested Adapter works out each row's type and data index from the current list sizes and
 * the slider flag, so list changes go through its load methods, which notify the list.
 */
package com.pririnia.yaponamama.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.google.gson.Gson;
import com.pririnia.yaponamama.Application;
import com.pririnia.yaponamama.R;
import com.pririnia.yaponamama.fragments.NavigationDrawerFragment;
import com.pririnia.yaponamama.model.Category;
import com.pririnia.yaponamama.model.MenuItem;
import com.pririnia.yaponamama.services.ServerService;
import com.pririnia.yaponamama.utils.CurrentCart;
import com.pririnia.yaponamama.utils.NumberUtils;
import com.pririnia.yaponamama.views.MenuItemViewHolder;
import com.pririnia.yaponamama.views.YaponaSliderView;
import com.squareup.picasso.Picasso;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Implements the drawer callback so the drawer fragment can call back into this activity.
 */
public class MainActivity extends ToolbarActivity implements NavigationDrawerFragment.DrawerCallback  {

    DrawerLayout drawerLayout;

    NavigationDrawerFragment mNavigationDrawerFragment;

    View callButton;

    RecyclerView recyclerView;

    GridLayoutManager layoutManager;

    Adapter adapter;

    /**
     * Kept as a field so onDestroy can unregister the same instance that onCreate registered.
     */
    BroadcastReceiver broadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mNavigationDrawerFragment = new NavigationDrawerFragment();
        // The callback is set before the fragment is added, so it is in place when the transaction
        // runs.
        mNavigationDrawerFragment.setDrawerCallback(this);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        getSupportFragmentManager().beginTransaction().add(
                R.id.navigation_view_holder, mNavigationDrawerFragment
        ).commit();

        addToolbar(this);

        // Registering here, before the ServerService calls below, means the receiver is in place
        // when those calls start.
        registerBroadcastManager();

        // setupContainer creates the adapter, so it must run before loadCategoriesFromDB,
        // loadMenuFromDB and loadSlider, which all hand their results to it.
        setupContainer();

        // A cart sum of exactly zero shows the cart title text instead of a formatted zero.
        toolbarCart.setText(CurrentCart.getCartSum().doubleValue() == 0.0 ? getString(R.string.cart) :
                NumberUtils.formatNumber(CurrentCart.getCartSum()));

        callButton = findViewById(R.id.call_button);
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_DIAL only opens the dialer with the number filled in; the user still
                // places the call.
                Intent intent = new Intent(Intent.ACTION_DIAL,
                        Uri.parse("tel:+10000000000"));
                startActivity(intent);
            }
        });


        // Local data is shown first; the server requests below may refresh it later through the
        // broadcast receiver.
        loadCategoriesFromDB();

        loadMenuFromDB();

        loadSlider();

        ServerService.getCategories();

        ServerService.getMenu();

        ServerService.getPopulars();
    }

    @Override
    public void resetStatus() {
        toolbarCart.setBackgroundResource(R.drawable.green_status);
        toolbarCart.setText("Корзина");
        toolbarCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, CartActivity.class);
                startActivity(intent);
            }
        });
    }

    private void setupContainer() {

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // The private preferences passed here reach every MenuItemViewHolder the adapter creates.
        adapter = new Adapter(this, getSharedPreferences("Yaponamama", Context.MODE_PRIVATE));
        layoutManager = new GridLayoutManager(this, 2);
        // Span sizes come from the adapter, so full-width rows and half-width menu items follow
        // the same position maths as the row types.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adapter.getSpanSize(position);
            }
        });

        // The slider height depends on the list width, so wait until it is measured
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                // Until this runs, recyclerViewWidth keeps its default of 100, which would give a
                // 50 px slider; a 1080 px wide list gives a 540 px slider instead.
                adapter.recyclerViewWidth = recyclerView.getWidth();
                // The adapter is attached only here, so no row is created before the width is
                // known.
                recyclerView.setAdapter(adapter);
                recyclerView.setLayoutManager(layoutManager);
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case NavigationDrawerFragment.AUTH_FOR_CABINET:
                // Only a successful sign-in for the cabinet opens CabinetActivity; the token comes
                // in under auth_token and is passed on under authToken.
                if (resultCode == RESULT_OK) {
                    Intent intent = new Intent(this, CabinetActivity.class);
                    intent.putExtra("authToken", data.getStringExtra("auth_token"));
                    startActivity(intent);
                }
                break;
            default:
                break;
        }
    }

    private void registerBroadcastManager() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each action reloads only its own section of the list.
                switch (intent.getAction()) {
                    case "com.grime2d.yapona.GET_CATEGORIES": {
                        loadCategoriesFromDB();
                        break;
                    }
                    case "com.grime2d.yapona.GET_MENU": {
                        loadMenuFromDB();
                        break;
                    }
                    case "com.grime2d.yapona.GET_POPULARS": {
                        // IDs are taken in the order given and matched against every stored menu
                        // item; IDs with no stored item are skipped. E.g. IDs 7, 9, 3 with no item
                        // 9 give items 7 and 3.
                        int[] ids = intent.getIntArrayExtra("data");
                        RealmResults<MenuItem> items = Realm.getDefaultInstance()
                                .where(MenuItem.class).findAll();
                        ArrayList<MenuItem> populars = new ArrayList<>();
                        outer:
                        for (int i : ids) {
                            // Checked before each ID, so the loop stops as soon as four items are
                            // collected.
                            if (populars.size() >= 4) {
                                break;
                            }
                            for (MenuItem item : items) {
                                if (item.id == i) {
                                    populars.add(item);
                                    // Jumping to the next ID after a match means one ID adds at
                                    // most one item.
                                    continue outer;
                                }
                            }
                        }
                        // loadPopularItems drops the last item when the count is odd, so three
                        // matches become two.
                        adapter.loadPopularItems(populars);
                        break;
                    }
                    case "com.grime2d.yapona.cart.CART_CHANGES": {
                        // The badge follows the same status preference that updateToolbarStatus
                        // writes.
                        SharedPreferences preferences = Application.getPreferences();
                        String status = preferences.getString("status", "");
                        setupToolbarCart(status);
                    }
                    default:
                        break;
                }
            }
        };
        // All four actions go through LocalBroadcastManager, so only broadcasts sent within this
        // app reach the receiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.grime2d.yapona.GET_CATEGORIES");
        intentFilter.addAction("com.grime2d.yapona.GET_MENU");
        intentFilter.addAction("com.grime2d.yapona.GET_POPULARS");
        intentFilter.addAction("com.grime2d.yapona.cart.CART_CHANGES");
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
                intentFilter);
    }

    private void loadCategoriesFromDB() {
        // All stored categories are shown, with no limit.
        RealmResults<Category> categories = Realm.getDefaultInstance().where(Category.class)
                .findAll();
        adapter.loadCategories(categories);
    }

    private void loadMenuFromDB() {
        // Only items whose is_new equals the string "1" are taken; the loop keeps the first four
        // and loadNewItems trims an odd count, so 5 matches give 4 and 3 give 2.
        RealmResults<MenuItem> items = Realm.getDefaultInstance().where(MenuItem.class)
                .equalTo("is_new", "1").findAll();
        ArrayList<MenuItem> list = new ArrayList<>();
        for (MenuItem item : items) {
            if (list.size() >= 4) {
                break;
            }
            list.add(item);
        }
        adapter.loadNewItems(list);
    }


    private void loadSlider() {
        // Slides are fetched directly rather than through ServerService, and the list only changes
        // once a usable answer arrives.
        OkHttpClient httpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url("http://shop.example/api/slide")
                .get()
                .build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // OkHttp runs this callback on a background thread, which is why the adapter is
                // updated through the main looper below.
                String json = response.body().string();
                Log.i("json", json);
                SlideResponse sliderResponse = new Gson().fromJson(json, SlideResponse.class);
                // A non-200 status or a missing or empty slide list returns early, leaving slider
                // at 0 and so leaving the list without a slider row.
                if (sliderResponse.status != 200 || sliderResponse.data == null
                        || sliderResponse.data.actions == null
                        || sliderResponse.data.actions.size() == 0) {
                    return;
                }
                final List<SlideResponse.Slide> slides = new ArrayList<>();
                for (SlideResponse.Slide slide : sliderResponse.data.actions) {
                    // Slides marked deleted are dropped; the rest keep their server order.
                    if (!slide.changed_status.equals("deleted")) {
                        slides.add(slide);
                    }
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.loadSliderItems(slides);
                    }
                });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinds every row so the views are refreshed after returning from another screen.
        adapter.notifyItemRangeChanged(0, adapter.getItemCount());
        mNavigationDrawerFragment.resetLogout();
        // Refreshes the badge from the cached order status and, when signed in, from the server.
        updateToolbarStatus();
    }

    private void setupToolbarCart(String status) {
        // Green with the formatted cart sum is the default for any status other than the four
        // handled below.
        int res = R.drawable.green_status;
        String title = NumberUtils.formatNumber(CurrentCart.getCartSum());
        // An order that is new, accepted, in progress or sent clears the local cart and shows
        // fixed status text in place of the sum.
        switch (status) {
            case "new":
            case "accepted": {
                res = R.drawable.yellow_status;
                title = "Ожидание";
                CurrentCart.clearAll();
                break;
            }
            case "inprogress": {
                res = R.drawable.blue_status;
                title = "Готовится";
                CurrentCart.clearAll();
                break;
            }
            case "sent": {
                res = R.drawable.cyan_status;
                title = "В пути";
                CurrentCart.clearAll();
                break;
            }
            default: {
                // With no active order, an empty cart shows the cart title instead of a zero sum.
                if (CurrentCart.getCartSum().doubleValue() == 0.0) {
                    title = "Корзина";
                }
                break;
            }
        }
        toolbarCart.setBackgroundResource(res);
        // A colour other than green means an order is active, so the badge opens its details
        // instead of the cart.
        if (res != R.drawable.green_status) {
            toolbarCart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(MainActivity.this, OrderDetailsActivity.class);
                    startActivity(intent);
                }
            });
        } else {
            toolbarCart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(MainActivity.this, CartActivity.class);
                    startActivity(intent);
                }
            });
        }
        toolbarCart.setText(title);
    }

    /**
     * Builds the home list from four lists and the slider flag without storing per-row data, so
     * every position is mapped back to a list index by arithmetic on the current sizes.
     */
    private static class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


        /**
         * These values act only as view type keys in getItemViewType and the switches; they just
         * need to differ from one another.
         */
        private static final int SLIDER = 60;
        private static final int LABEL = 342;
        private static final int SHOW_MORE = 326;
        private static final int MENU_ITEM = 191;
        private static final int CATEGORIES = 935;
        /**
         * 0 before any slides load and 1 after; it is both the number of slider rows and the
         * offset added to every later position.
         */
        private int slider = 0;

        private List<Category> categories;
        private List<MenuItem> popularItems;
        private List<MenuItem> newItems;
        private List<SlideResponse.Slide> slides;

        private Context mContext;
        private SharedPreferences preferences;
        private Picasso picasso;

        /**
         * Width in pixels used to size the slider; replaced by the measured list width before the
         * adapter is attached.
         */
        private int recyclerViewWidth = 100;



        public Adapter(Context context, SharedPreferences preferences) {
            this.mContext = context;
            this.preferences = preferences;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            switch (viewType) {
                case SLIDER: {
                    view = LayoutInflater.from(Application.getContext())
                            .inflate(R.layout.main_slider_item, parent, false);
                    ViewGroup.LayoutParams params = view.getLayoutParams();
                    // Half the list width gives a 2:1 slider box, e.g. 720 px wide makes it 360 px
                    // tall.
                    params.height = recyclerViewWidth / 2;
                    Log.d("SliderLayoutParams", params.width + "x" + params.height);
                    view.setLayoutParams(params);
                    return new SliderViewHolder(view);
                }
                case CATEGORIES: {
                    view = LayoutInflater.from(Application.getContext())
                            .inflate(R.layout.main_category_item, parent, false);
                    return new CategoryViewHolder(view);
                }
                case MENU_ITEM: {
                    view = LayoutInflater.from(Application.getContext())
                            .inflate(R.layout.main_menu_item_item, parent, false);
                    return new MenuItemViewHolder(mContext, view, false, preferences);
                }
                case LABEL: {
                    view = LayoutInflater.from(Application.getContext())
                            .inflate(R.layout.main_label_item, parent, false);
                    return new LabelViewHolder(view);
                }
                case SHOW_MORE: {
                    view = LayoutInflater.from(Application.getContext())
                            .inflate(R.layout.main_show_more_item, parent, false);
                    return new ShowMoreViewHolder(view);
                }
                default: {
                    view = LayoutInflater.from(Application.getContext())
                            .inflate(R.layout.main_label_item, parent, false);
                    return new MenuItemViewHolder(mContext, view, false, preferences);
                }
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            MenuItem item;
            Category category;
            switch (getItemViewType(position)) {
                case SLIDER: {
                    // The slider sits only at position 0, so this passes the first slide; all
                    // slides are still built into the slider.
                    bindSliderItemViewHolder((SliderViewHolder) holder, slides.get(position));
                    break;
                }
                case CATEGORIES: {
                    // Categories come after the five fixed rows (three labels, two show-more
                    // rows), the slider row and both item lists. With slider 1, 4 popular and 2
                    // new items, position 12 maps to 12 - 4 - 2 - 5 - 1 = 0.
                    category = categories.get(position - popularItems.size() - newItems.size() -
                            5 - slider);
                    bindCategoryItemViewHolder((CategoryViewHolder) holder, category);
                    break;
                }
                case MENU_ITEM: {
                    // With P popular and N new items, popular items sit at slider+1 to slider+P
                    // and new items at P+slider+3 to P+slider+N+2, so the position decides which
                    // list is read.
                    item = null;
                    if (position > slider && position < popularItems.size() + 1 + slider) {
                        item = popularItems.get(position - 1 - slider);
                    }
                    if (position > popularItems.size() + 2 + slider &&
                            position < popularItems.size() + 2 + slider + newItems.size() + 1) {
                        item = newItems.get(position - popularItems.size() - 3 - slider);
                    }
                    bindMenuItemViewHolder((MenuItemViewHolder) holder, item);
                    break;
                }
                case LABEL: {
                    // The three labels sit at slider, P+slider+2 and P+N+slider+4, and the header
                    // text is picked by which one matches.
                    if (position == slider) {
                        bindLabelViewHolder((LabelViewHolder) holder, "Популярное");
                    } else
                    if (position == popularItems.size() + 2 + slider) {
                        bindLabelViewHolder((LabelViewHolder) holder, "Новинки");
                    } else
                    if (position == popularItems.size() + newItems.size() + 4 + slider) {
                        bindLabelViewHolder((LabelViewHolder) holder, "Меню");
                    }
                    break;
                }
                case SHOW_MORE: {
                    // Show-more rows sit at P+slider+1 and P+N+slider+3, so any position before
                    // P+slider+2 is the popular one.
                    boolean isPopular = (position < popularItems.size() + 2 + slider);
                    // -2 opens the popular items, -1 the new items
                    bindShowMoreViewHolder((ShowMoreViewHolder) holder,
                            isPopular ? -2 : -1);
                }
            }
        }

        private void bindShowMoreViewHolder(ShowMoreViewHolder holder, final Integer id) {
            holder.itemView.setClickable(id != null);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Started from the application context, which needs FLAG_ACTIVITY_NEW_TASK to
                    // launch an activity.
                    Intent intent = new Intent(Application.getContext(), CategoryActivity.class);
                    intent.putExtra("id", id);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Application.getContext().startActivity(intent);
                }
            });
        }

        private void bindLabelViewHolder(LabelViewHolder holder, String label) {
            holder.setText(label);
        }

        private void bindMenuItemViewHolder(MenuItemViewHolder holder, MenuItem item) {
            holder.bind(item);
        }

        private void bindCategoryItemViewHolder(CategoryViewHolder holder, final
                                                Category category) {
            holder.nameTextView.setText(category.name);
            // fit().centerCrop() scales the image to the view's measured size and crops what
            // overflows.
            Picasso.with(Application.getContext())
                    .load(category.image)
                    .fit().centerCrop()
                    .into(holder.imageView);
            holder.itemView.setClickable(true);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Application.getContext(), CategoryActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // CategoryActivity gets the category id and its name for the title.
                    intent.putExtra("id", category.id);
                    intent.putExtra(CategoryActivity.TITLE, category.name);
                    Application.getContext().startActivity(intent);
                }
            });
        }

        private void bindSliderItemViewHolder(SliderViewHolder holder, final
                                              SlideResponse.Slide slide) {
            // A new SliderLayout is built on every bind, so rebinding this row, as onResume does,
            // rebuilds the slider from scratch.
            picasso = Picasso.with(mContext);
            final SliderLayout sliderLayout = new SliderLayout(Application.getContext());
            // A rebound row drops the slider it held, and stops that slider's cycling
            for (int i = 0; i < ((ViewGroup) holder.itemView).getChildCount(); i++) {
                ((SliderLayout) ((ViewGroup) holder.itemView).getChildAt(i)).stopAutoCycle();
            }
            ((ViewGroup) holder.itemView).removeAllViews();
            ((ViewGroup)holder.itemView).addView(sliderLayout, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Toast.makeText(mContext, slide.image, Toast.LENGTH_LONG).show();
                        }
                    });

            // Every slide becomes one page of the slider, not only the slide passed in.
            for (final SlideResponse.Slide currentSlide : slides) {
                YaponaSliderView sliderView = new YaponaSliderView(Application.getContext());

                sliderView.setScaleType(BaseSliderView.ScaleType.CenterCrop);
                sliderView.setLoadListener(new YaponaSliderView.ImageLoadListener() {
                    @Override
                    public void onStart(YaponaSliderView target) {
                        // Start cycling once the last slide begins loading
                        if (slides.get(slides.size() - 1).image.equals(target.getUrl())) {
                            sliderLayout.startAutoCycle();
                        }
                    }

                    @Override
                    public void onEnd(boolean result, YaponaSliderView target) {

                    }
                });
                sliderView.image(currentSlide.image)
                        .setOnSliderClickListener(new BaseSliderView.OnSliderClickListener() {
                            @Override
                            public void onSliderClick(BaseSliderView slider) {
                                Intent intent = new Intent(mContext, SaleActivity.class);
                                // The slide travels as a Serializable extra, which is why Slide
                                // implements Serializable.
                                intent.putExtra("slide_key", currentSlide);
                                mContext.startActivity(intent);
                            }
                        });
                sliderLayout.addSlider(sliderView);
            }

            sliderLayout.setPresetTransformer(SliderLayout.Transformer.Default);
            sliderLayout.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
            // Pages change every 3000 ms while cycling runs.
            sliderLayout.setDuration(3000);
            sliderLayout.stopAutoCycle();
        }

        @Override
        public int getItemCount() {
            // Returns 0 until both categories and newItems are loaded; after that it is the five
            // fixed rows plus slider plus all three lists, e.g. 5 + 1 + 4 + 2 + 3 = 15.
            int count = 0;
            if (categories != null) {

                // An empty popular list stands in here so the position maths can read its size
                // before any populars arrive.
                if (popularItems == null) {
                    popularItems = new ArrayList<>();
                }

                if (newItems != null) {

                    count = 1 + slider + popularItems.size() + 1 + 1 + newItems.size() + 1 + 1 + categories.size();
                }
            }
            return count;
        }

        public void loadCategories(List<Category> items) {
            categories = items;
            notifyDataSetChanged();
        }

        public void loadPopularItems(List<MenuItem> items) {
            // An odd count loses its last item so the one-span items fill whole rows of the
            // two-column grid.
            if (items.size() % 2 == 1) {
                items.remove(items.size() - 1);
            }
            if (popularItems != null) {
                // The old block is removed and the new one inserted at the same start, right after
                // the popular label, so only that block is animated.
                notifyItemRangeRemoved(1 + slider, popularItems.size());
            }
            popularItems = items;
            notifyItemRangeInserted(1 + slider, popularItems.size());
        }

        public void loadNewItems(List<MenuItem> items) {
            if (items.size() % 2 == 1) {
                items.remove(items.size() - 1);
            }
            newItems = items;
            notifyDataSetChanged();
        }

        public void loadSliderItems(List<SlideResponse.Slide> list) {
            // Setting slider to 1 shifts every other row down by one, so the whole list is
            // redrawn.
            slider = 1;
            slides = list;
            notifyDataSetChanged();
        }

        // Order: optional slider, popular label, popular items, show more,
        // new label, new items, show more, menu label, categories
        @Override
        public int getItemViewType(int position) {
            // With slider 0 this test is position == -1 and never matches, so there is no slider
            // row.
            if (position == slider - 1) {
                return SLIDER;
            } else if (position == slider) {
                return LABEL;
            } else if (position > slider && position < popularItems.size() + 1 + slider) {
                return MENU_ITEM;
            } else if (position == popularItems.size() + 1 + slider) {
                return SHOW_MORE;
            } else if (position == popularItems.size() + 2 + slider) {
                return LABEL;
            } else if (position > popularItems.size() + 2 + slider &&
                    position < popularItems.size() + 2 + slider + newItems.size() + 1) {
                return MENU_ITEM;
            } else if (position == popularItems.size() + 2 + slider + newItems.size() + 1) {
                return SHOW_MORE;
            } else if (position == popularItems.size() + 2 + slider + newItems.size() + 2) {
                return LABEL;
            } else {
                return CATEGORIES;
            }
        }

        /**
         * Feeds the grid's SpanSizeLookup: 2 fills a whole row of the two-column grid, 1 puts two
         * menu items side by side.
         */
        public int getSpanSize(int position) {
            switch (getItemViewType(position)) {
                case CATEGORIES:
                case SHOW_MORE:
                case LABEL:
                case SLIDER:
                    return 2;
                default:
                    return 1;
            }
        }
    }

    private static class ShowMoreViewHolder extends RecyclerView.ViewHolder {

        public ShowMoreViewHolder(View itemView) {
            super(itemView);
        }
    }

    private static class SliderViewHolder extends RecyclerView.ViewHolder {

        public SliderViewHolder(View itemView) {
            super(itemView);
        }
    }

    private static class LabelViewHolder extends RecyclerView.ViewHolder {

        public LabelViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * The label layout's root view must be a TextView, since itemView is cast to it directly.
         */
        public void setText(String text) {
            ((TextView)itemView).setText(text);
        }
    }

    private static class CategoryViewHolder extends RecyclerView.ViewHolder {

        ImageView imageView;
        TextView nameTextView;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            // Views are looked up once when the holder is created and reused on each bind.
            imageView = (ImageView) itemView.findViewById(R.id.image_view);
            nameTextView = (TextView) itemView.findViewById(R.id.name_text_view);
        }

    }


    /**
     * Gson target for the slide list answer; Gson matches JSON keys to field names, so renaming a
     * field breaks parsing.
     */
    public static class SlideResponse {

        int status;
        Data data;

        /**
         * Serializable so a slide can be put in an Intent for SaleActivity.
         */
        public static class Slide implements Serializable {
            String changed_status, name, description, image;
        }

        private static class Data {
            ArrayList<Slide> actions;
        }
    }

    /**
     * Gson target for the latest-order answer; only the status of the first order is read.
     */
    private static class LastOrderResponse {

        int status;
        Data data;

        private static class Order {
            String status;
        }

        private static class Data {
            ArrayList<Order> last_order;
        }
    }

    private void updateToolbarStatus() {
        // Without a stored auth token nothing happens, and the badge stays as onCreate or the last
        // broadcast left it.
        String authToken = Application.getPreferences()
                .getString("com.grime2d.yapona.AUTH_TOKEN", null);
        String oldStatus = Application.getPreferences().getString("status", "");
        if (authToken != null) {
            // The cached status is shown first so the badge is already set before the server
            // answers.
            setupToolbarCart(oldStatus);
            OkHttpClient httpClient = new OkHttpClient();
            FormBody formBody = new FormBody.Builder()
                    .add("authToken", authToken)
                    .build();
            Request request = new Request.Builder()
                    .url("https://shop.example/api/order/getlast")
                    .post(formBody)
                    .build();

            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String json = response.body().string();
                    final LastOrderResponse lastOrderResponse = new Gson().fromJson(json, LastOrderResponse.class);
                    Log.v("LastOrder", json);
                    // A non-200 status or an empty order list keeps the cached status.
                    if (lastOrderResponse.status != 200 || lastOrderResponse.data.last_order.size() == 0) {
                        return;
                    }
                    final LastOrderResponse.Order lastOrder = lastOrderResponse.data.last_order.get(0);
                    // commit writes synchronously on this background thread, so a cart-change
                    // broadcast that reads the preference afterwards sees the new status.
                    Application.getPreferences()
                            .edit().putString("status", lastOrder.status).commit();
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    // Views may only be changed on the main thread, so the badge update is posted
                    // to the main looper.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            setupToolbarCart(lastOrder.status);
                        }
                    });

                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver so broadcasts no longer call into this destroyed activity.
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(broadcastReceiver);

    }
}
