/*
 * Drives the app's side drawer: a RecyclerView lists menu categories stored in Realm, then fixed
 * submenu rows and, when an auth token is saved in preferences, a logout row. onCreateView builds
 * the list and registers a local broadcast receiver for the categories action before asking
 * ServerService for categories. When that broadcast arrives, the receiver reads every Category
 * from Realm and hands them to the adapter on the main looper. Row clicks close the host
 * ToolbarActivity's drawer and open other screens, and the cabinet row goes through a login screen
 * whose result returns to onActivityResult here. The host must call setDrawerCallback before the
 * view is created, because the adapter keeps the callback it receives then.
 */
package com.pririnia.yaponamama.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pririnia.yaponamama.Application;
import com.pririnia.yaponamama.R;
import com.pririnia.yaponamama.activities.AboutUsActivity;
import com.pririnia.yaponamama.activities.CabinetActivity;
import com.pririnia.yaponamama.activities.CategoryActivity;
import com.pririnia.yaponamama.activities.DeliveryInfoActivity;
import com.pririnia.yaponamama.activities.LoginActivity;
import com.pririnia.yaponamama.activities.MainActivity;
import com.pririnia.yaponamama.activities.RestarauntAddresses;
import com.pririnia.yaponamama.activities.ToolbarActivity;
import com.pririnia.yaponamama.model.Category;
import com.pririnia.yaponamama.services.ServerService;
import com.pririnia.yaponamama.utils.CurrentCart;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Request code for the login screen started from the "Мой кабинет" row; onActivityResult
     * matches on it to open the cabinet after a successful login.
     */
    public static final int AUTH_FOR_CABINET = 639;

    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    TextView logout;
    BroadcastReceiver broadcastReceiver;
    public Adapter adapter;

    /**
     * Copied into the adapter in onCreateView, so setting it after that does not reach the logout
     * handler, which calls resetStatus on the adapter's own reference.
     */
    public DrawerCallback mDrawerCallback;
    public NavigationDrawerFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(R.layout.navigation_drawer, container, false);
        recyclerView = (RecyclerView)inflatedView.findViewById(R.id.navigation_drawer_recycler_view);
        // The adapter reads getActivity() in its constructor, so it is built here, once the
        // fragment is attached, and every click handler treats that activity as a ToolbarActivity.
        adapter = new Adapter(this, mDrawerCallback);
        layoutManager = new LinearLayoutManager(Application.getContext());
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);

        View borderedLogo = inflatedView.findViewById(R.id.logo_bordered);
        borderedLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the logo finishes any screen other than MainActivity, returning to the
                // screen beneath it; on MainActivity the tap does nothing.
                if (!(getActivity() instanceof MainActivity)){
                    getActivity().finish();
                }
            }
        });

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The query runs when the broadcast arrives, so it sees what has just been written
                // to Realm; copying into an editable list happens later in loadCategories.
                final RealmResults<Category> categories = Realm.getDefaultInstance().where(Category.class).findAll();
                // Posting to the main looper keeps the adapter's list changes and
                // notifyDataSetChanged on the UI thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.loadCategories(categories);
                    }
                });
            }
        };
        // Registered before the request on the next line so the reply has a listener;
        // onDestroyView unregisters it, and a new receiver is made each time the view is
        // recreated.
        LocalBroadcastManager.getInstance(Application.getContext()).registerReceiver(broadcastReceiver, new IntentFilter("com.grime2d.yapona.GET_CATEGORIES"));
        ServerService.getCategories();
        return inflatedView;
    }

    /**
     * Lets the host add the logout row after a login that happens while the drawer already holds
     * its list; nothing happens when no token is saved or the list has not been loaded yet, and
     * addCategory drops the row when an equal one is already present.
     */
    public void resetLogout(){
        if (Application.getPreferences().getString("com.grime2d.yapona.AUTH_TOKEN", null) != null){
            adapter.addCategory(new Category("Выйти", 9999));
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(Application.getContext()).unregisterReceiver(broadcastReceiver);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            case AUTH_FOR_CABINET:
                // Only a successful login opens the cabinet; a cancelled login returns with
                // another result code and nothing is started.
                if (resultCode == Activity.RESULT_OK) {
                    Intent intent = new Intent(getContext(), CabinetActivity.class);
                    // The token comes back from the login screen under "auth_token" and is passed
                    // to CabinetActivity under "authToken".
                    intent.putExtra("authToken", data.getStringExtra("auth_token"));
                    startActivity(intent);
                }
                break;
            default:
                break;
        }
    }



    public void setDrawerCallback(DrawerCallback drawerCallback){
        this.mDrawerCallback = drawerCallback;
    }

    public interface DrawerCallback{
        void resetStatus();
    }




    /**
     * Holds one flat list: category rows first, then submenu rows, then the optional logout row at
     * the very end. The row type is chosen per item from its itemCount, and each click handler
     * relies on the activity captured at construction being a ToolbarActivity with a drawerLayout.
     */
    private static class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

        private static final int SUBMENU = 999;
        private static final int CATEGORY = 91;

        private Activity activity;
        private Fragment fragment;

        private List<Category> categories;
        private Category submenu[] = {
                new Category("", 9999),
                new Category("Мой кабинет", 9999),
                new Category("Доставка и оплата", 9999),
                new Category("Адреса ресторанов", 9999),
                new Category("О нас", 9999),
        };
        /**
         * Arrays.asList gives a fixed-size view of the array; loadCategories copies its elements
         * into its own ArrayList with addAll, so the adapter's list can grow and shrink without
         * touching this one.
         */
        public List<Category> submenuList = Arrays.asList(submenu);

        private DrawerCallback drawerCallback;

        public Adapter(Fragment fragment, DrawerCallback drawerCallback) {
            this.fragment = fragment;
            this.activity = fragment.getActivity();
            this.drawerCallback = drawerCallback;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            // getItemViewType returns only SUBMENU or CATEGORY, so the default branch builds the
            // category rows.
            switch(viewType){
                case SUBMENU: {
                    View view = LayoutInflater.from(Application.getContext()).inflate(R.layout.submenu_item, parent, false);
                    holder = new SubmenuViewHolder(view);
                    break;
                }
                default: {
                    View view = LayoutInflater.from(Application.getContext()).inflate(R.layout.navigation_drawer_category_item, parent, false);
                    holder = new CategoryViewHolder(view);
                    break;
                }
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            switch(getItemViewType(position)) {
                case CATEGORY: {
                    bindCategoryViewHolder((CategoryViewHolder) holder, categories.get(position));
                    break;
                }
                case SUBMENU: {
                    bindSubmenuViewHolder((SubmenuViewHolder) holder, categories.get(position));
                    break;
                }
                default: { break; }
            }
        }

        public void bindSubmenuViewHolder(SubmenuViewHolder holder, final Category category){
            holder.textView.setText(category.realmGet$name());
            holder.textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Submenu rows are told apart by their displayed name, so renaming an entry in
                    // the submenu array or the logout rows means changing the matching case here
                    // too; a name with no case does nothing on click.
                    switch(category.realmGet$name()) {
                        case "Мой кабинет":
                            ((ToolbarActivity) activity).drawerLayout.closeDrawer(GravityCompat.START);
                            Intent intent = new Intent(Application.getContext(), LoginActivity.class);
                            // Started through the fragment rather than the activity so the login
                            // result is delivered to this fragment's onActivityResult with
                            // AUTH_FOR_CABINET.
                            fragment.startActivityForResult(intent, AUTH_FOR_CABINET);
                            break;
                        case "Доставка и оплата":
                            ((ToolbarActivity) activity).drawerLayout.closeDrawer(GravityCompat.START);
                            Intent intentDelivery = new Intent(Application.getContext(), DeliveryInfoActivity.class);
                            activity.startActivity(intentDelivery);
                            break;
                        case "Адреса ресторанов":
                            ((ToolbarActivity) activity).drawerLayout.closeDrawer(GravityCompat.START);
                            Intent intentRest = new Intent(Application.getContext(), RestarauntAddresses.class);
                            activity.startActivity(intentRest);
                            break;
                        case "О нас":
                            ((ToolbarActivity) activity).drawerLayout.closeDrawer(GravityCompat.START);
                            Intent intentAbout = new Intent(Application.getContext(), AboutUsActivity.class);
                            activity.startActivity(intentAbout);
                            break;
                        case "Выйти":
                            ((ToolbarActivity) activity).drawerLayout.closeDrawer(GravityCompat.START);
                            // Logging out clears the saved token and status and empties the cart
                            // before the list and the host are updated.
                            Application.getPreferences().edit().putString("com.grime2d.yapona.AUTH_TOKEN", null).commit();
                            Application.getPreferences().edit().putString("status", "").commit();
                            CurrentCart.clearAll();
                            // Removes the last item, relying on the logout row being appended last
                            // by both loadCategories and addCategory.
                            categories.remove(categories.size() -1);
                            notifyDataSetChanged();
                            // Lets the host refresh whatever depends on login status; this is the
                            // callback captured when the adapter was built, and it must not be
                            // null here.
                            drawerCallback.resetStatus();
                            Toast.makeText(activity, "Log out", Toast.LENGTH_LONG).show();
                            break;
                        default:
                            break;
                    }
                }
            });
        }

        public void bindCategoryViewHolder(CategoryViewHolder holder, final Category category){
            holder.textView.setText(category.realmGet$name());
            holder.textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ToolbarActivity)activity).drawerLayout.closeDrawer(GravityCompat.START);
                    Intent intent = new Intent(Application.getContext(), CategoryActivity.class);
                    intent.putExtra("id", category.realmGet$id());
                    intent.putExtra(CategoryActivity.TITLE, category.realmGet$name());
                    activity.startActivity(intent);
                    // Same rule as the logo: outside MainActivity the current screen is finished
                    // once the category screen is started, so going back from it skips the
                    // finished screen.
                    if (!(activity instanceof MainActivity)){
                        activity.finish();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // Zero before the first broadcast, while no list is loaded, so RecyclerView asks for
            // no rows until then.
            return categories == null ? 0 : categories.size();
        }

        @Override
        public int getItemViewType(int position) {
            // A row whose itemCount is above 9000, e.g. 9999, is drawn as a submenu row; 9000 or
            // less gives a category row.
            return categories.get(position).realmGet$itemCount() > 9000 ? SUBMENU : CATEGORY;
        }

        /**
         * Rebuilds the list from scratch on every categories broadcast: fresh copies of the Realm
         * results, then all submenu rows, then the logout row if a token is saved, so repeated
         * loads do not duplicate submenu or logout rows.
         */
        public void loadCategories(RealmResults<Category> categories){
            if (this.categories !=null){
                this.categories.clear();
            }
            this.categories = listConvert(categories);
            this.categories.addAll(submenuList);
            if (Application.getPreferences().getString("com.grime2d.yapona.AUTH_TOKEN", null) != null){
                this.categories.add(new Category("Выйти", 9999));
            }
            notifyDataSetChanged();
        }

        public void addCategory(Category category){
            if (categories != null) {
                // Guards resetLogout from adding a second logout row; the check uses Category's
                // equals, so two separately built "Выйти" rows match only if that method compares
                // them by value.
                if (!categories.contains(category)) {
                    categories.add(category);
                    notifyDataSetChanged();
                }
            }
        }

        /**
         * Copies the Realm results into a plain ArrayList that the adapter is free to append to
         * and remove from.
         */
        private List<Category> listConvert(RealmResults<Category> categories){
            List<Category> list = new ArrayList<>();
            for (Category c:categories){
                list.add(c);
            }
            return list;
        }


    }


    private static class CategoryViewHolder extends RecyclerView.ViewHolder {
        TextView textView;
        public CategoryViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.text_view);
        }
    }

    /**
     * Same lookup as CategoryViewHolder but for the submenu_item layout; onBindViewHolder casts
     * each holder to the class chosen by getItemViewType, so these two must stay paired with
     * onCreateViewHolder's choice.
     */
    private static class SubmenuViewHolder extends RecyclerView.ViewHolder {
        TextView textView;
        public SubmenuViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(R.id.text_view);
        }
    }

}
