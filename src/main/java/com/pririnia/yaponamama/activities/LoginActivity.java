/*
 * Sign-in state lives in a single preferences entry under AUTH_TOKEN, and every path ends in the
 * inherited returnAuthToken. onCreate reads the preferences first. With a token already kept it
 * leaves before any layout is set. Otherwise the confirm button starts FinishRegisterActivity for
 * a result under REGISTER. onActivityResult then stores the "auth_token" it gets back before
 * returning it, so the next launch takes the early path.
 */
package com.pririnia.yaponamama.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.pririnia.yaponamama.Application;
import com.pririnia.yaponamama.R;

/**
 * Sign-in. A token already kept is returned at once. Otherwise the phone and name go on to
 * FinishRegisterActivity, and the token it returns is kept and returned.
 */
public class LoginActivity extends AbstractRegisterActivity {
    /**
     * Preference key for the kept token; OrderDetailsActivity and the tests read the same key, so
     * renaming it here moves the token for all of them.
     */
    public static final String AUTH_TOKEN = "com.grime2d.yapona.AUTH_TOKEN";

    /**
     * Request code that links the registration result to onActivityResult; results under any other
     * code are passed over there.
     */
    private static final int REGISTER = 107;

    EditText phoneEditText;
    EditText nameEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String authToken = Application.getPreferences().getString(AUTH_TOKEN, null);
        // With a token kept, the method returns before setContentView, so phoneEditText and
        // nameEditText stay null in that case.
        if (authToken != null) {
            returnAuthToken(authToken);
            return;
        }
        setContentView(R.layout.activity_login);

        phoneEditText = (EditText) findViewById(R.id.phone_edit_text);
        nameEditText = (EditText) findViewById(R.id.name_edit_text);
        findViewById(R.id.confirm_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only emptiness is checked here; a phone such as "12-34" passes on, and
                // FinishRegisterActivity rejects its format.
                if (TextUtils.isEmpty(phoneEditText.getText()) || TextUtils.isEmpty(nameEditText.getText())) {
                    Toast.makeText(LoginActivity.this, "Введите номер телефона и имя", Toast.LENGTH_SHORT).show();
                } else {
                    startActivityForResult(FinishRegisterActivity.startActivityIntent(LoginActivity.this,
                            phoneEditText.getText().toString(), nameEditText.getText().toString()), REGISTER);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from registration is acted on; a cancel leaves the form open and
        // stores nothing.
        if (requestCode == REGISTER && resultCode == RESULT_OK) {
            String authToken = data.getStringExtra("auth_token");
            // commit writes synchronously, so the token is already in preferences when
            // returnAuthToken runs.
            Application.getPreferences().edit().putString(AUTH_TOKEN, authToken).commit();
            returnAuthToken(authToken);
        }
    }
}
