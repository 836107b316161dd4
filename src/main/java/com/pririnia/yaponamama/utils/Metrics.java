package com.pririnia.yaponamama.utils;

import com.pririnia.yaponamama.Application;

public class Metrics {
    /**
     * Density-independent pixels to pixels on this screen, e.g. 55dp is 110px at density 2.
     */
    public static float convertDpToPixel(float dp) {
        return dp * Application.getContext().getResources().getDisplayMetrics().density;
    }
}
