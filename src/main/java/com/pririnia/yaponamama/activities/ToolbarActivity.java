/*
 * Base activity that owns the shared toolbar views. A subclass calls the static addToolbar after
 * setContentView. It finds each toolbar view in that layout, stores it in the activity's fields,
 * installs the toolbar as the support action bar and wires default clicks: the menu opens the
 * drawer, the cart opens CartActivity and back finishes the activity. Subclasses then set
 * visibility and may replace listeners.
 */
package com.pririnia.yaponamama.activities;

import android.content.Intent;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pririnia.yaponamama.R;

public abstract class ToolbarActivity extends AppCompatActivity {
    Toolbar toolbar;
    View menuButton;
    View backButton;
    TextView toolbarCart;
    public DrawerLayout drawerLayout;
    ImageView logo;
    TextView title;

    public static void addToolbar(final ToolbarActivity activity) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        // Java assertions are not enabled by default on Android, so a view missing from the layout
        // usually shows up later as a NullPointerException rather than here.
        assert toolbar != null;
        activity.toolbar = toolbar;
        activity.setSupportActionBar(toolbar);
        assert activity.getSupportActionBar() != null;
        // Hiding the action bar's own title leaves the layout's title view as the only one shown.
        activity.getSupportActionBar().setDisplayShowTitleEnabled(false);

        // The drawer layout is looked up without a check. Any layout that has
        // toolbar_animation_content also needs a drawer, since the listener is added to it.
        activity.drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        final View animationContent = activity.findViewById(R.id.toolbar_animation_content);
        if (animationContent != null) {
            activity.drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {
                    // Shift the toolbar content with the drawer, mirrored for RTL layouts
                    float viewMultiplier = 1;
                    if (ViewCompat.getLayoutDirection(drawerView) == ViewCompat.LAYOUT_DIRECTION_RTL) {
                        viewMultiplier = -1;
                    }
                    // Example: with a 300 px drawer half open (offset 0.5), the content moves 0.5
                    // / 2 * 300 = 75 px. Fully open, it moves 150 px, half the drawer's width, and
                    // in RTL it moves -75 px at half open.
                    animationContent.setTranslationX(viewMultiplier * slideOffset / 2 * drawerView.getWidth());
                }
            });
        }

        activity.menuButton = activity.findViewById(R.id.toolbar_menu_button);
        assert activity.menuButton != null;
        activity.menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // START follows the layout direction, so the drawer opens from the right in RTL.
                activity.drawerLayout.openDrawer(Gravity.START);
            }
        });

        activity.toolbarCart = (TextView) activity.findViewById(R.id.toolbar_cart_text_view);
        assert activity.toolbarCart != null;
        activity.toolbarCart.setClickable(true);
        // This is the default cart action; a subclass such as RestarauntAddresses may overwrite
        // it.
        activity.toolbarCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, CartActivity.class);
                activity.startActivity(intent);
            }
        });

        activity.logo = (ImageView) activity.findViewById(R.id.logo);
        assert activity.logo != null;

        activity.title = (TextView) activity.findViewById(R.id.title);
        assert activity.title != null;

        activity.backButton = activity.findViewById(R.id.toolbar_back_button);
        assert activity.backButton != null;
        activity.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
    }
}
