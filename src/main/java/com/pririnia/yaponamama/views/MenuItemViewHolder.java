/*
 * Shows one menu item in a list row: its name, ingredient list, price and image. It also connects
 * the row's add-to-cart controls to CurrentCart. The row shows an add button when the cart holds
 * none of the item and a counter with plus and minus when it holds some. Each click changes
 * CurrentCart and then shows the count the cart returns. Adding is refused with a toast while a
 * signed-in user's stored order status is one of the active ones. The constructor's big flag sets
 * the image shape, and bind's separate big flag chooses how much text to show.
 */
package com.pririnia.yaponamama.views;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pririnia.yaponamama.Application;
import com.pririnia.yaponamama.R;
import com.pririnia.yaponamama.activities.ItemActivity;
import com.pririnia.yaponamama.model.MenuItem;
import com.pririnia.yaponamama.model.support.RealmString;
import com.pririnia.yaponamama.utils.CurrentCart;
import com.pririnia.yaponamama.utils.Metrics;
import com.pririnia.yaponamama.utils.NumberUtils;
import com.squareup.picasso.Picasso;

import io.realm.RealmList;

import java.util.Locale;

public class MenuItemViewHolder extends RecyclerView.ViewHolder {
    private Context mContext;
    private SharedPreferences preferences;
    public ImageView imageView;
    public TextView nameTextView;
    public TextView descriptionTextView;
    public TextView priceTextView;

    public View addToCartDefault;
    public View addToCartCounter;
    public TextView countView;
    public View addButton;
    public View plusButton;
    public View minusButton;

    public MenuItemViewHolder(Context context, View itemView, boolean big, SharedPreferences preferences) {
        super(itemView);
        mContext = context;
        this.preferences = preferences;

        imageView = (ImageView) itemView.findViewById(R.id.image_view);
        nameTextView = (TextView) itemView.findViewById(R.id.name_text_view);
        descriptionTextView = (TextView) itemView.findViewById(R.id.description_text_view);
        priceTextView = (TextView) itemView.findViewById(R.id.price_text_view);

        addToCartDefault = itemView.findViewById(R.id.add_to_cart_default_view);
        addToCartCounter = itemView.findViewById(R.id.add_to_cart_counter_view);

        countView = (TextView) itemView.findViewById(R.id.add_to_cart_count_text_view);

        addButton = itemView.findViewById(R.id.add_to_cart_button);
        plusButton = itemView.findViewById(R.id.add_to_cart_plus_button);
        minusButton = itemView.findViewById(R.id.add_to_cart_minus_button);

        // Runs after layout, when the image width is known, and sets the height to that width so
        // the image is square. Read in the constructor, the width would still be zero.
        if (big) {
            imageView.post(new Runnable() {
                @Override
                public void run() {
                    ViewGroup.LayoutParams lp = imageView.getLayoutParams();
                    lp.height = imageView.getWidth();
                    imageView.setLayoutParams(lp);
                }
            });
        } else {
            // Small rows always take exactly two lines of text, however long the ingredient list
            // is.
            descriptionTextView.setMinLines(2);
            descriptionTextView.setMaxLines(2);
        }
    }


    public void bind(final MenuItem menuItem) {
        bind(menuItem, true);
    }

    public void bind(final MenuItem menuItem, boolean clickable) {
        bind(menuItem, clickable, false);
    }

    /**
     * The shorter overloads pass clickable true and big false.
     */
    public void bind(final MenuItem menuItem, boolean clickable, boolean big) {
        String description = "";
        if (menuItem.realmGet$description() != null)
            description = menuItem.realmGet$description();

        String ingredients = "";
        if (menuItem.realmGet$ingredients() != null) {
            // Gives a trailing separator, for example "rice, nori, ".
            for (RealmString x : (RealmList<RealmString>) menuItem.realmGet$ingredients()) {
                ingredients += (x.realmGet$value() + ", ");
            }
        }

        // Drops the last ", ", so "rice, nori, " (12 chars) becomes "rice, nori". Math.max keeps
        // an empty string at substring(0, 0) rather than a negative end.
        ingredients = ingredients.substring(0, Math.max(0, ingredients.length() - 2));

        String weight = "";
        if (menuItem.realmGet$weight() != null)
            weight = menuItem.realmGet$weight();

        // Big text has three lines, and a missing description or weight leaves an empty line.
        if (big)
            description = ingredients + "\n" + description + "\n" + weight;
        else
            description = ingredients;

        nameTextView.setText(menuItem.realmGet$name());
        descriptionTextView.setText(description);
        priceTextView.setText(NumberUtils.formatNumber(menuItem.realmGet$price()));

        // A width of 0 tells Picasso to keep the aspect ratio while scaling the height to 145 dp.
        // The placeholder is shown while the image loads.
        Picasso.with(Application.getContext()).load(menuItem.realmGet$image()).resize(0, (int) Metrics.convertDpToPixel(145.0F)).placeholder(R.drawable.item_image_placeholder).into(imageView);

        // Both controls are set on every bind because a reused holder may still show the previous
        // item's state.
        int count = CurrentCart.itemCount(menuItem);
        if (count == 0) {
            addToCartDefault.setVisibility(View.VISIBLE);
            addToCartCounter.setVisibility(View.GONE);

        } else {
            addToCartDefault.setVisibility(View.GONE);
            addToCartCounter.setVisibility(View.VISIBLE);

            countView.setText(String.format(Locale.US, "%d", count));
        }

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The "" default matches no case, so adding goes ahead. Without a stored auth
                // token the status is not checked at all.
                String status = Application.getPreferences().getString("status", "");
                boolean authenticated = Application.getPreferences().getString("com.grime2d.yapona.AUTH_TOKEN", null) != null;
                if (authenticated)
                    switch (status) {
                        case "new":
                        case "accepted":
                        case "inprogress":
                        case "sent":
                            Toast.makeText(mContext, "Дождитесь доставки", Toast.LENGTH_LONG).show();
                            return;
                    }
                // The add button is only visible at count 0, so the count is written as "1"
                // directly instead of taken from addItem's result.
                addToCartDefault.setVisibility(View.GONE);
                addToCartCounter.setVisibility(View.VISIBLE);
                countView.setText("1");
                CurrentCart.addItem(menuItem);
            }
        });

        minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // removeItem returns the remaining count, and at 0 the row goes back to the add
                // button.
                int count = CurrentCart.removeItem(menuItem);

                if (count == 0) {
                    addToCartDefault.setVisibility(View.VISIBLE);
                    addToCartCounter.setVisibility(View.GONE);
                }

                countView.setText(String.format(Locale.US, "%d", count));
            }
        });

        plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int count = CurrentCart.addItem(menuItem);
                countView.setText(String.format(Locale.US, "%d", count));
            }
        });


        itemView.setClickable(clickable);
        if (clickable) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Application.getContext(), ItemActivity.class);
                    // The activity is started from the application context, not an activity, which
                    // Android only allows with NEW_TASK.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Only the item id is passed, under ItemActivity.CURRENT_ITEM.
                    intent.putExtra(ItemActivity.CURRENT_ITEM, menuItem.realmGet$id());
                    Application.getContext().startActivity(intent);
                }
            });
        }
    }
}
