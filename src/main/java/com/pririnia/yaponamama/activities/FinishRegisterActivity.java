/*
 * Second step of sign-up: it asks the server to send a code for the phone and name passed in, then
 * lets the user enter that code and confirm it. Every server reply comes back as a REGISTER_USER
 * local broadcast. A reply either shows an error status or stores authId, name, phone and token,
 * and a token in the reply ends the flow through returnAuthToken. Confirm sends the code with the
 * stored authId and any saved push token. Resend repeats the first request, greys out its button
 * and starts a countdown that re-enables it after three minutes.
 */
package com.pririnia.yaponamama.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pririnia.yaponamama.Application;
import com.pririnia.yaponamama.R;
import com.pririnia.yaponamama.services.ServerService;

public class FinishRegisterActivity extends AbstractRegisterActivity {

    EditText codeEditText;
    TextView timer;
    String phone;
    String name;
    String authId;
    String authToken;

    BroadcastReceiver broadcastReceiver;
    TextView resendCodeRequestTv;
    View confirmButton;

    private long startRecord;
    private Handler timerHandler;
    private Runnable timerRunnable;

    /**
     * onCreate and the resend button both read these two extras, so they must be set for the
     * requests to carry a phone and name.
     */
    public static Intent startActivityIntent(Context context, String phone, String name) {
        Intent intent = new Intent(context, FinishRegisterActivity.class);
        intent.putExtra("phone", phone);
        intent.putExtra("name", name);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finish_register);

        // Must run before startTimer can be called, because startTimer posts timerRunnable. The
        // runnable touches views only when it runs.
        setupTimer();

        codeEditText = (EditText) findViewById(R.id.code_edit_text);
        timer = (TextView) findViewById(R.id.timer);
        confirmButton = findViewById(R.id.confirm_button);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(codeEditText.getText())) {
                    Toast.makeText(FinishRegisterActivity.this, "Введте код", Toast.LENGTH_SHORT).show();
                } else {
                    //And request server to register user
                    String pushToken = Application.getPreferences().getString("pushToken", null);
                    // authId is set only by a successful REGISTER_USER broadcast, so it is null
                    // here until one arrives. phone and name here are the fields set from that
                    // broadcast, not the intent extras.
                    ServerService.registerUser(phone, name, authId, codeEditText.getText().toString(), pushToken);
                }
            }
        });

        resendCodeRequestTv = (TextView) findViewById(R.id.resend_button);
        resendCodeRequestTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //request server with phone and name values
                ServerService.registerUser(getIntent().getStringExtra("phone"), getIntent().getStringExtra("name"));
                // Stays disabled until the timer runnable passes three minutes. The first request
                // in onCreate starts no timer.
                resendCodeRequestTv.setEnabled(false);
                resendCodeRequestTv.setTextColor(ContextCompat.getColor(FinishRegisterActivity.this,R.color.darkGray));
                startTimer();
            }
        });

        // Registered before the first request below, so the reply broadcast to that request is
        // caught.
        registerBroadcastReceiver();

        //First call to register user
        ServerService.registerUser(getIntent().getStringExtra("phone"), getIntent().getStringExtra("name"));
    }

    private void startTimer() {
        timer.setVisibility(View.VISIBLE);
        // Elapsed time is measured from here, and the first tick runs one second later.
        startRecord = System.currentTimeMillis();
        timerHandler.postDelayed(timerRunnable, 1000);
    }

    private void setupTimer() {
        timerHandler = new Handler();
        timerRunnable = new Runnable() {
            @Override
            public void run() {
                long endRecord = System.currentTimeMillis();
                long time = endRecord - startRecord;
                // Example: at 70 s elapsed, seconds is 70, minutes 1 and seconds 10. That is not
                // over 50, minutes is under 10 and seconds is not 0, so timer_min gets 1 and 50.
                // At exactly 120 s, seconds is 0, so timer_min_sec gets 3 - 2 = 1 and 0.
                int seconds = (int) (time / 1000);
                int minutes = seconds / 60;
                seconds = seconds % 60;
                if (seconds > 50) {
                    if (minutes < 10) {
                        timer.setText(getString(R.string.timer_min_sec, (2 - minutes), seconds != 0 ? (60 - seconds) : seconds));
                    } else {
                        timer.setText(getString(R.string.timer_sec, (2 - minutes), seconds != 0 ? (60 - seconds) : seconds));
                    }
                } else if (minutes < 10) {
                    if (seconds > 50) {
                        timer.setText(getString(R.string.timer_min_sec, (2 - minutes), seconds != 0 ? (60 - seconds) : seconds));
                    } else {
                        if (seconds == 0){
                            timer.setText(getString(R.string.timer_min_sec, (3 - minutes), seconds != 0 ? (60 - seconds) : seconds));
                        } else {
                            timer.setText(getString(R.string.timer_min, (2 - minutes), seconds != 0 ? (60 - seconds) : seconds));
                        }
                    }
                } else {
                    timer.setText(getString(R.string.timer, (2 - minutes), seconds != 0 ? (60 - seconds) : seconds));
                }
                // Reschedules itself every second while under 180000 ms (three minutes). The first
                // tick at or past that hides the timer, restores its starting text and re-enables
                // both buttons instead of posting again.
                if (time < 180000) {
                    timerHandler.postDelayed(this, 1000);
                } else {
                    //timer finished - activate resend button
                    timer.setVisibility(View.GONE);
                    timer.setText(getString(R.string.timer_initial));
                    confirmButton.setEnabled(true);
                    resendCodeRequestTv.setEnabled(true);
                    resendCodeRequestTv.setTextColor(ContextCompat.getColor(FinishRegisterActivity.this, R.color.greenColor));
                }
            }
        };
    }

    private void registerBroadcastReceiver() {
        // Drops any earlier receiver, so calling this again never leaves two receivers listening
        // for the same action.
        if (broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        }
        broadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                switch (intent.getAction()) {
                    case "com.grime2d.yapona.REGISTER_USER":
                        //registration response: either an error status or the user data
                        String error = intent.getStringExtra("status");
                        // A non-null status extra is shown as the error text, and none of the
                        // fields are updated.
                        if (error != null) {
                            Toast.makeText(FinishRegisterActivity.this, error, Toast.LENGTH_LONG).show();
                        } else {
                            authId = intent.getStringExtra("authId");
                            name = intent.getStringExtra("name");
                            phone = intent.getStringExtra("phone");
                            authToken = intent.getStringExtra("auth_token");

                            // A reply without auth_token only stores the fields, which the confirm
                            // button then sends.
                            if (authToken != null)
                                returnAuthToken(authToken);
                        }
                        break;
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.grime2d.yapona.REGISTER_USER");
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes a pending tick so the runnable cannot touch the timer or buttons after the
        // activity is destroyed.
        timerHandler.removeCallbacks(timerRunnable);
        if (broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        }
    }
}
