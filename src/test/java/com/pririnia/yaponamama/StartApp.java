package com.pririnia.yaponamama;

import static com.pririnia.yaponamama.AppDriver.*;

import com.pririnia.yaponamama.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app: the launcher screen under Robolectric, against the shop server stand-in, and
 * prints what it shows. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        freshShop();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        runServices();
        waitUntil(() -> main.findViewById(R.id.daimajia_slider_image) != null);
        openDrawer(main);
        for (String text : texts(main)) {
            System.out.println(text);
        }
    }
}
