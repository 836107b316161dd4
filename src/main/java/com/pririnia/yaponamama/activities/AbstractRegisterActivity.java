/*
 * Base screen for subclasses that close by handing an auth token back to the activity that started
 * them.
 */
package com.pririnia.yaponamama.activities;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;

public abstract class AbstractRegisterActivity extends AppCompatActivity {
    /**
     * A null token reports a cancel with no data. Otherwise the token goes out under the
     * "auth_token" extra, and the screen always finishes.
     */
    protected void returnAuthToken(String authToken) {
        if (authToken == null) {
            setResult(Activity.RESULT_CANCELED);
        } else {
            Intent intent = new Intent();
            intent.putExtra("auth_token", authToken);
            setResult(Activity.RESULT_OK, intent);
        }
        finish();
    }
}
