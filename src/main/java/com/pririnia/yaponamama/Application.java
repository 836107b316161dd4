package com.pririnia.yaponamama;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Gives the app's context and its "Yaponamama" preferences to code that has no context of its own.
 */
public class Application extends android.app.Application {
    private static Application instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static Context getContext() {
        return instance;
    }

    public static SharedPreferences getPreferences() {
        return instance.getSharedPreferences("Yaponamama", Context.MODE_PRIVATE);
    }
}
