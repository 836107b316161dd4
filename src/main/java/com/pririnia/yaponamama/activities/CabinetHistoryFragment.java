/*
 * Fetches order history for an auth token and shows it as one scrolling list. Creating the view
 * starts a POST with the token from the fragment arguments. The OkHttp callback parses the JSON
 * with Gson off the main thread and posts the order list back to the main thread. The adapter
 * flattens each order into a header row, one row per meal and a footer row with the order total,
 * and picks each row's type from the element's class. Tapping a header or meal row opens the
 * details screen for the order that row belongs to.
 */
package com.pririnia.yaponamama.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.pririnia.yaponamama.Application;
import com.pririnia.yaponamama.R;
import com.pririnia.yaponamama.model.MenuItem;
import com.pririnia.yaponamama.utils.NumberUtils;
import com.squareup.picasso.Picasso;

import io.realm.Realm;

import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class CabinetHistoryFragment extends Fragment {
    LinearLayoutManager layoutManager;
    RecyclerView recyclerView;
    Adapter adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(R.layout.fragment_cabinet_history, container, false);
        recyclerView = (RecyclerView) inflatedView.findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(getContext());
        adapter = new Adapter(getContext());
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
        // The list starts empty, since the adapter has no data set, and fills when the response
        // arrives.
        loadOrderHistory();
        return inflatedView;
    }

    private void loadOrderHistory() {
        // getArguments must be non-null. A missing token is sent as an empty string.
        String authToken = getArguments().getString("authToken", "");
        OkHttpClient httpClient = new OkHttpClient();
        FormBody formBody = new FormBody.Builder()
                .add("authToken", authToken)
                .build();
        Request request = new Request.Builder()
                .url("https://shop.example/api/order/get")
                .post(formBody)
                .build();
        // enqueue runs the callbacks on an OkHttp worker thread. Toasts and adapter changes must
        // therefore be posted to the main looper.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Application.getContext(), "Проверьте ваше интернет соединение", Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String json = response.body().string();
                final OrderHistoryResponse orderHistoryResponse;
                try {
                    orderHistoryResponse = new Gson().fromJson(json, OrderHistoryResponse.class);
                } catch (JsonParseException e) {
                    // Malformed JSON is handled like a network failure, so the user sees the same
                    // connection toast.
                    onFailure(call, new IOException(e));
                    return;
                }
                // An error page or an empty body fails as a lost connection does. This checks the
                // status field in the JSON body, not the HTTP code. Any other value leaves the
                // list unchanged.
                if (orderHistoryResponse == null) {
                    onFailure(call, new IOException("Empty answer"));
                } else if (orderHistoryResponse.status == 200) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Assumes data and its orders list are present whenever status is 200.
                            adapter.loadOrders(orderHistoryResponse.data.orders);
                        }
                    });
                }
            }
        });
    }

    /**
     * Gson fills these fields by matching their names to the JSON keys. Renaming a field breaks
     * parsing of that key.
     */
    public static class OrderHistoryResponse {
        int status;
        Data data;

        public static class Data{
            ArrayList<Order> orders;
        }

        public static class Order implements Serializable{
            public ArrayList<Meal> meals;
            /**
             * Seconds since the epoch. The header multiplies it by 1000 to get milliseconds.
             */
            public int create_time;
            public String phone;
            public String address;
            /**
             * Whole-number order total. It becomes the Double footer row of the list.
             */
            public int price;
            public String paytype;
            public int is_paid;
            public String status;
            public int id;
        }

        public static class Meal implements Serializable{
            int id;
            int amount;
        }
    }

    /**
     * Shows a flat list that mixes three element classes: an Order, which is a header, Meal rows,
     * and a Double, which is a footer. Each row's view type and binding follow from the class of
     * its element.
     */
    private static class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private Context mContext;
        /**
         * Arbitrary ids that only need to differ from each other. getItemViewType returns 0 for
         * anything else.
         */
        private static final int HEADER = 326;
        private static final int ITEM = 253;
        private static final int FOOTER = 278;

        public Adapter(Context context) {
            mContext = context;
        }

        /**
         * Null until loadOrders runs, so getItemCount reports 0 before then.
         */
        private List<Object> dataSet;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder = null;
            switch (viewType){
                case HEADER:
                    View orderHeaderView = LayoutInflater.from(Application.getContext()).inflate(R.layout.history_order_header, parent, false);
                    viewHolder = new OrderHeaderViewHolder(orderHeaderView);
                    break;
                case ITEM:
                    View itemView = LayoutInflater.from(Application.getContext()).inflate(R.layout.history_order_item, parent, false);
                    viewHolder = new OrderItemViewHolder(itemView);
                    break;
                case FOOTER:
                    View orderFooterView = LayoutInflater.from(Application.getContext()).inflate(R.layout.history_order_footer, parent, false);
                    viewHolder = new OrderFooterViewHolder(orderFooterView);
                    break;
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Object object = dataSet.get(position);

            switch (getItemViewType(position)){
                case HEADER:
                    bindHeaderViewHolder((OrderHeaderViewHolder) holder, (OrderHistoryResponse.Order) object);
                    break;
                case ITEM:
                    bindItemViewHolder((OrderItemViewHolder) holder, (OrderHistoryResponse.Meal) object, position);
                    break;
                case FOOTER:
                    // Footer elements are the boxed doubles added in loadOrders.
                    bindFooterViewHolder((OrderFooterViewHolder) holder, (Double)object);
                    break;
            }
        }

        private void bindHeaderViewHolder(OrderHeaderViewHolder holder, final OrderHistoryResponse.Order order) {
            holder.orderId.setText(String.format(Locale.US, "Заказ №%d", order.id));
            holder.orderTime.setText("");
            try {
                // The long literal makes the multiplication 64-bit. With int math, a create_time
                // of 1,500,000,000 seconds times 1000 would overflow.
                long time = order.create_time * 1000L;
                // The Russian locale gives Russian month abbreviations. The pattern adds literal
                // text around the date.
                SimpleDateFormat sdf = new SimpleDateFormat("d MMM. yyyy г., HH:mm:ss", new Locale("ru"));
                String orderTime = sdf.format(new Date(time));
                // The formatted date begins with the day number, so upper-casing the first
                // character normally changes nothing visible.
                orderTime = orderTime.substring(0, 1).toUpperCase() + orderTime.substring(1);
                holder.orderTime.setText(orderTime);
            } catch (Throwable e) {
                e.printStackTrace();
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, OrderDetailsActivity.class);
                    // Order is Serializable, and so are its Meal elements, so the whole order fits
                    // into the intent extra.
                    intent.putExtra("orders", order);
                    mContext.startActivity(intent);
                }
            });
        }

        private void bindItemViewHolder(OrderItemViewHolder holder, OrderHistoryResponse.Meal m, final int position){
            // A Meal carries only id and amount. Name, description, price and image come from the
            // locally stored MenuItem with that id, so the shown price is the current menu price.
            // A dish no longer on the menu shows only its amount.
            Realm realm = Realm.getDefaultInstance();
            MenuItem item = realm.where(MenuItem.class).equalTo("id", m.id).findFirst();
            holder.descriptionTextView.setText(item == null ? null : item.realmGet$description());
            holder.nameTextView.setText(item == null ? null : item.realmGet$name());
            holder.priceTextView.setText(item == null ? null : NumberUtils.formatNumber(item.realmGet$price()));
            holder.countTextView.setText(String.valueOf(m.amount));
            Picasso.with(Application.getContext())
                    .load(item == null ? null : item.realmGet$image())
                    .fit()
                    .centerInside()
                    .into(holder.imageView);
            // The text has already been copied into the views, so closing the Realm here leaves
            // nothing on screen that depends on it.
            realm.close();
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A meal row stores no link to its order, so the order is found by scanning
                    // back through the flat list.
                    OrderHistoryResponse.Order order = getOrder(position);
                    if (order != null) {
                        Intent intent = new Intent(mContext, OrderDetailsActivity.class);
                        intent.putExtra("orders", order);
                        mContext.startActivity(intent);
                    }
                }
            });
        }

        private void bindFooterViewHolder(OrderFooterViewHolder holder, Double sum) {
            holder.sum.setText(NumberUtils.formatNumber(sum));
        }

        /**
         * Walks back from position to the nearest Order element. For orders A (two meals) and B,
         * the rows are 0 A, 1 meal, 2 meal, 3 total, 4 B. Position 2 finds A at 0, and position 4
         * finds B itself. It returns null if no Order comes at or before position.
         */
        public OrderHistoryResponse.Order getOrder(int position){
            OrderHistoryResponse.Order order = null;
            for (int i = position; i >= 0; i--) {
                if(dataSet.get(i) instanceof OrderHistoryResponse.Order){
                    order = (OrderHistoryResponse.Order) dataSet.get(i);
                    break;
                }
            }
            return order;
        }

        @Override
        public int getItemCount() {
            return dataSet == null ? 0 : dataSet.size();
        }

        /**
         * Replaces the whole list, giving each order meals.size() + 2 rows. An order with two
         * meals takes four rows. orders and each meals list must be non-null.
         */
        public void loadOrders(List<OrderHistoryResponse.Order> orders){
            dataSet = new ArrayList<>();
            for (OrderHistoryResponse.Order o : orders) {
                dataSet.add(o);
                dataSet.addAll(o.meals);
                // Boxed as a Double so getItemViewType can tell the total apart from Order and
                // Meal elements.
                dataSet.add((double) o.price);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            if(dataSet != null){
                Object object = dataSet.get(position);
                if(object instanceof OrderHistoryResponse.Order)
                    return HEADER;
                else if(object instanceof OrderHistoryResponse.Meal)
                    return ITEM;
                else if(object instanceof Double)
                    return FOOTER;
            }
            // Reached when there is no data yet or the element's class matches none of the three
            // types.
            return 0;
        }
    }

    /**
     * Holds the views of one meal row. The count view shows the ordered amount.
     */
    private static class OrderItemViewHolder extends RecyclerView.ViewHolder{
        ImageView imageView;
        TextView descriptionTextView;
        TextView nameTextView;
        TextView priceTextView;
        TextView countTextView;

        public OrderItemViewHolder(View itemView) {
            super(itemView);

            imageView = (ImageView) itemView.findViewById(R.id.image_view);
            descriptionTextView = (TextView) itemView.findViewById(R.id.description_text_view);
            nameTextView = (TextView) itemView.findViewById(R.id.name_text_view);
            priceTextView = (TextView) itemView.findViewById(R.id.price_text_view);
            countTextView = (TextView) itemView.findViewById(R.id.cart_count);
        }
    }

    /**
     * Holds the views of an order header: its number and its creation time.
     */
    private static class OrderHeaderViewHolder extends RecyclerView.ViewHolder{
        TextView orderId;
        TextView orderTime;

        public OrderHeaderViewHolder(View itemView) {
            super(itemView);

            orderId = (TextView) itemView.findViewById(R.id.order_id_text_view);
            orderTime = (TextView) itemView.findViewById(R.id.order_time_text_view);
        }
    }

    /**
     * Holds the view of an order footer, which shows the order total.
     */
    private static class OrderFooterViewHolder extends RecyclerView.ViewHolder{
        TextView sum;
        public OrderFooterViewHolder(View itemView) {
            super(itemView);
            sum = (TextView) itemView.findViewById(R.id.sum_text_view);
        }
    }
}
