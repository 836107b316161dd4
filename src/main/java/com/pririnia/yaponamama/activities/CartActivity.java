/*
 * Shows the shopping cart held in the static CurrentCart list and lets the user change quantities,
 * delete items and go on to checkout. The Adapter keeps no data of its own: it reads CurrentCart
 * on every count, type and bind call, so each change to the cart must be followed by a notify
 * call. The row buttons make those calls, and so does the receiver when a cart-change broadcast
 * arrives. Confirming opens LoginActivity for a result, and on success the returned token is
 * handed to PaymentActivity. setVisibility swaps the list and button for the empty-cart text as
 * the cart empties or refills.
 */
package com.pririnia.yaponamama.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pririnia.yaponamama.Application;
import com.pririnia.yaponamama.R;
import com.pririnia.yaponamama.utils.CurrentCart;
import com.pririnia.yaponamama.utils.Metrics;
import com.pririnia.yaponamama.utils.NumberUtils;
import com.squareup.picasso.Picasso;

import java.util.Locale;

public class CartActivity extends AppCompatActivity {
    /**
     * Request code for the login screen, matched in onActivityResult to start payment.
     */
    private final static int AUTH_TOKEN = 529;

    /**
     * Listens for cart-change broadcasts while the activity exists; null when no receiver is
     * registered.
     */
    BroadcastReceiver broadcastReceiver;

    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    Adapter adapter;
    View confirmButton;
    TextView emptyCart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart);

        registerBroadcastReceiver();

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(this);
        adapter = new Adapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);

        confirmButton = findViewById(R.id.confirm_button);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty cart shows a short "cart is empty" message instead of opening login.
                if (CurrentCart.cartItemArrayList.size() == 0) {
                    Toast.makeText(CartActivity.this, "Корзина пуста", Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(CartActivity.this, LoginActivity.class);
                    startActivityForResult(intent, AUTH_TOKEN);
                }
            }
        });
        emptyCart = (TextView) findViewById(R.id.empty_list);
        // Runs after all three views are found, since it touches each of them.
        setVisibility();
    }

    /**
     * Shows either the list with the confirm button or the empty-cart text, never both, depending
     * on whether CurrentCart has any item.
     */
    private void setVisibility() {
        if (CurrentCart.cartItemArrayList.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            confirmButton.setVisibility(View.GONE);
            emptyCart.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            confirmButton.setVisibility(View.VISIBLE);
            emptyCart.setVisibility(View.GONE);
        }
    }


    private void registerBroadcastReceiver() {
        // Dropping any earlier receiver first means a repeated call never leaves two receivers
        // registered.
        unregisterBroadcastReceiver();

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()) {
                    case "com.grime2d.yapona.cart.CART_CHANGES": {
                        // Only the action is read from the intent, so nothing says what changed;
                        // the panel state and every row are refreshed.
                        setVisibility();
                        adapter.notifyDataSetChanged();
                    }
                    break;
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter("com.grime2d.yapona.cart.CART_CHANGES");
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter);
    }

    private void unregisterBroadcastReceiver() {
        // The null check and the reset below make every call after the first a no-op until a new
        // receiver is registered.
        if (broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterBroadcastReceiver();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case AUTH_TOKEN: {
                // Only a successful login continues; a cancelled one leaves the cart screen as it
                // is. The token from the result goes both into the intent extras and into
                // PaymentActivity's shared ORDER_DATA under "authToken".
                if (resultCode == RESULT_OK) {
                    Intent intent = new Intent(this, PaymentActivity.class);
                    intent.putExtra("auth_token", data.getStringExtra("auth_token"));
                    PaymentActivity.ORDER_DATA.putString("authToken", data.getStringExtra("auth_token"));
                    startActivity(intent);
                }
            }
            break;
        }
    }

    /**
     * Static, so it holds no reference to the activity. Rows are the cart items in CurrentCart
     * order followed by one sum row, or no rows at all for an empty cart.
     */
    private static class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int ITEM = 435;
        private static final int LABEL = 720;

        public Adapter() {

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            switch (viewType) {
                case ITEM: {
                    View view = LayoutInflater.from(Application.getContext()).
                            inflate(R.layout.cart_menu_item_item, parent, false);
                    holder = new ItemViewHolder(view);
                }
                break;
                // Any view type other than ITEM falls through to the sum-row layout.
                case LABEL:
                default: {
                    View view = LayoutInflater.from(Application.getContext()).
                            inflate(R.layout.cart_label_item, parent, false);
                    holder = new LabelViewHolder(view);
                }
                break;
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            switch (getItemViewType(position)) {
                case ITEM: {
                    // The position indexes straight into the cart list, which holds because item
                    // rows come first and the sum row sits after them.
                    bindItemViewHolder((ItemViewHolder) holder, CurrentCart.cartItemArrayList.get(position));
                }
                break;
                case LABEL: {
                    bindLabelViewHolder((LabelViewHolder) holder);
                }
                break;
            }
        }

        private void bindItemViewHolder(final ItemViewHolder holder, final CurrentCart.CartItem cartItem) {
            holder.nameTextView.setText(cartItem.getMenuItem().name);
            holder.descriptionTextView.setText(cartItem.getMenuItem().description);
            holder.priceTextView.setText(NumberUtils.formatNumber(cartItem.getMenuItem().price));
            // Locale.US keeps the count in ASCII digits whatever the device locale.
            holder.countTextView.setText(String.format(Locale.US, "%d", cartItem.getCount()));
            // Rows are recycled, so a row left swiped open for a previous item is closed again on
            // bind.
            holder.swipeableView.setTranslationX(0f);
            holder.swipeableView.setOnTouchListener(new View.OnTouchListener() {

                // Last raw X seen, so each MOVE applies only the change since the previous event.
                float x;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            x = event.getRawX();
                        }
                        break;
                        case MotionEvent.ACTION_MOVE: {
                            float dx = event.getRawX() - x;
                            float tx = holder.swipeableView.getTranslationX() + dx;
                            // Clamps the slide between 55dp to the left and closed, so a row can't
                            // be pulled to the right. Example: a row already at -50dp dragged a
                            // further -10dp would reach -60dp and is clamped to -55dp.
                            tx = Math.max(-Metrics.convertDpToPixel(55), Math.min(tx, 0f));
                            holder.swipeableView.setTranslationX(tx);
                            x = event.getRawX();
                        }
                        break;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP: {
                            // Releasing past the halfway mark of -27dp snaps the row fully open at
                            // -55dp, and anything less springs back to 0. For example, -30dp opens
                            // and -20dp closes. CANCEL is handled like UP, so an interrupted drag
                            // still settles.
                            final boolean show = holder.swipeableView.getTranslationX() < Metrics.convertDpToPixel(-27);
                            holder.swipeableView.animate().translationX(show ? Metrics.convertDpToPixel(-55) : 0f);
                        }
                        break;
                    }
                    // Returning true consumes every touch, so the row receives the whole gesture.
                    return true;
                }
            });

            // Picasso loads the item image asynchronously into the recycled image view.
            Picasso.with(Application.getContext()).
                    load(cartItem.getMenuItem().image).
                    into(holder.imageView);

            holder.incrementButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CurrentCart.addItem(cartItem.getMenuItem());
                    // The sum row is always the last position, and the total changed, so it is
                    // refreshed as well. The row's place is read now: rows above may have left.
                    notifyItemChanged(holder.getAdapterPosition());
                    notifyItemChanged(getItemCount() - 1);
                }
            });

            holder.decrementButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // removeItem returns the count left for this menu item; zero means its row has
                    // left the list.
                    int count = CurrentCart.removeItem(cartItem.getMenuItem());
                    if (count > 0) {
                        notifyItemChanged(holder.getAdapterPosition());
                    } else if (CurrentCart.cartItemArrayList.isEmpty()) {
                        // The last item takes the sum row with it
                        notifyDataSetChanged();
                        return;
                    } else {
                        // Other items remain, so only this row is removed, and the sum row is
                        // refreshed after it.
                        notifyItemRemoved(holder.getAdapterPosition());
                    }
                    notifyItemChanged(getItemCount() - 1);
                }
            });

            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes the item whatever its count. A full refresh covers this row, the sum
                    // row and the case where the cart became empty.
                    CurrentCart.clearItem(cartItem.getMenuItem());
                    notifyDataSetChanged();
                }
            });
        }

        private void bindLabelViewHolder(LabelViewHolder holder) {
            holder.sumTextView.setText(NumberUtils.formatNumber(CurrentCart.getCartSum()));
        }

        @Override
        public int getItemCount() {
            // An empty cart has no rows, not even the sum row; otherwise the sum row adds one.
            // Example: 3 items give 4 rows.
            return CurrentCart.cartItemArrayList.isEmpty() ? CurrentCart.cartItemArrayList.size() : CurrentCart.cartItemArrayList.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // With 3 items, positions 0–2 are ITEM and position 3 is LABEL.
            return (!CurrentCart.cartItemArrayList.isEmpty() && position >= CurrentCart.cartItemArrayList.size()) ? LABEL : ITEM;
        }
    }

    /**
     * Holds the text view showing the formatted cart total.
     */
    private static class LabelViewHolder extends RecyclerView.ViewHolder {

        TextView sumTextView;

        public LabelViewHolder(View itemView) {
            super(itemView);

            sumTextView = (TextView) itemView.findViewById(R.id.sum_text_view);
        }
    }

    /**
     * Caches the item row's views so binding does no view lookups.
     */
    private static class ItemViewHolder extends RecyclerView.ViewHolder {

        View swipeableView;
        ImageView imageView;
        TextView descriptionTextView;
        TextView nameTextView;
        TextView priceTextView;
        View deleteButton;
        View incrementButton;
        View decrementButton;
        TextView countTextView;

        public ItemViewHolder(View itemView) {
            super(itemView);

            swipeableView = itemView.findViewById(R.id.swipeable_content);
            imageView = (ImageView) itemView.findViewById(R.id.image_view);
            descriptionTextView = (TextView) itemView.findViewById(R.id.description_text_view);
            nameTextView = (TextView) itemView.findViewById(R.id.name_text_view);
            priceTextView = (TextView) itemView.findViewById(R.id.price_text_view);
            deleteButton = itemView.findViewById(R.id.delete_action_button);
            incrementButton = itemView.findViewById(R.id.cart_increment);
            decrementButton = itemView.findViewById(R.id.cart_decrement);
            countTextView = (TextView) itemView.findViewById(R.id.cart_count);
        }
    }
}
