package com.pririnia.yaponamama.activities;

import com.pririnia.yaponamama.R;
import com.pririnia.yaponamama.services.ServerService;

/**
 * The About page: the delivery page's screen with the "about us" text.
 */
public class AboutUsActivity extends DeliveryInfoActivity {

    @Override
    protected String textKey() {
        return ServerService.ABOUT_US;
    }

    @Override
    protected int titleRes() {
        return R.string.about_us;
    }
}
