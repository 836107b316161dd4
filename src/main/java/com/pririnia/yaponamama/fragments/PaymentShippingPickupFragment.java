/*
 * Shows the branches a customer can pick up from: the list is fetched as JSON over HTTP with
 * OkHttp, parsed with Gson and shown as radio buttons. onViewCreated starts the request, and the
 * callbacks hand the result to the main thread. The view then shows either the filled list or the
 * empty-list text, with the loader hidden in both cases. Checking a branch tells the delegate to
 * show the next button, and canPressNext records the checked branch in the order data.
 */
package com.pririnia.yaponamama.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.pririnia.yaponamama.R;
import com.pririnia.yaponamama.activities.PaymentActivity;
import com.pririnia.yaponamama.utils.interfaces.Delegate;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

@SuppressWarnings("all")
public class PaymentShippingPickupFragment extends Fragment implements PaymentActivity.CanPressNext {

    ScrollView content;

    /**
     * Each radio button's view id is set to its branch id, so getCheckedRadioButtonId yields the
     * chosen branch, or -1 while none is checked.
     */
    RadioGroup radioGroup;

    ProgressBar loader;

    TextView emptyList;

    /**
     * The parent sets it in its onCreateView; the check listener calls it without a null test.
     */
    private Delegate delegate;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payment_shipping_pickup, container, false);
        radioGroup = (RadioGroup) view.findViewById(R.id.radio_group);
        content = (ScrollView) view.findViewById(R.id.content);
        loader = (ProgressBar) view.findViewById(R.id.loader);
        emptyList = (TextView) view.findViewById(R.id.empty_list);

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Every check, the first one included, shows the button that the parent hid while
                // no pickup branch was chosen.
                delegate.setButtonVisibility(View.VISIBLE);
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A new request goes out each time the view is created, so a recreated view fetches and
        // fills the list again.
        getFilials();
    }

    private void getFilials() {
        OkHttpClient httpClient = new OkHttpClient();

        Request request = new Request.Builder()
                .url("http://shop.example/api/filials")
                .get()
                .build();

        httpClient.newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Failures are logged, and the empty-list view replaces the loader.
                        Log.i("TAG", "error");
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                showEmptyList();
                            }
                        });
                    }

                    @Override
                    public void onResponse(final Call call, final Response response) throws IOException {
                        // OkHttp callbacks run off the main thread, and views may only be touched
                        // on the main thread, so the body is read here and the rest is posted there.
                        final String json = response.body().string();
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Gson gson = new Gson();
                                    FilialsResponse filialsResponse = gson.fromJson(json, FilialsResponse.class);
                                    // Any status other than 200 counts as having no branches.
                                    if (filialsResponse.status != 200) {
                                        showEmptyList();
                                    } else {
                                        // If the reply has no data array, the field stays null and
                                        // this loop throws, which the catch turns into the
                                        // empty-list view.
                                        for (FilialsResponse.Data data : filialsResponse.data) {
                                            RadioButton radioButton = (RadioButton) LayoutInflater.from(getContext()).inflate(R.layout.fragment_pickup_checkbox, radioGroup, false);
                                            radioButton.setId(data.id);
                                            // The string resource R.string.address is formatted
                                            // with the branch address first and its name second.
                                            radioButton.setText(getString(R.string.address, data.address, data.name));
                                            radioGroup.addView(radioButton);
                                        }
                                        content.setVisibility(View.VISIBLE);
                                        loader.setVisibility(View.GONE);
                                        emptyList.setVisibility(View.GONE);
                                    }
                                } catch (Throwable throwable) {
                                    // An unreadable answer shows the empty-list view too.
                                    showEmptyList();
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Hides the list and the loader and shows the empty-list text. It runs on the main thread on
     * request failure, on a non-200 status and on a reply that cannot be read.
     */
    private void showEmptyList() {
        content.setVisibility(View.GONE);
        loader.setVisibility(View.GONE);
        emptyList.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean canPressNext() {
        // With no branch checked, returns false and writes nothing.
        if (radioGroup.getCheckedRadioButtonId() < 0) {

            return false;
        } else {

            Bundle orderData = PaymentActivity.ORDER_DATA;
            // Overwrites any deliverType the delivery tab wrote into the same Bundle and adds the
            // branch id under filialId.
            orderData.putString("deliverType", "pickup");
            orderData.putInt("filialId", radioGroup.getCheckedRadioButtonId());

            return true;
        }
    }

    @Override
    public String nextButtonText() {
        return "";
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Gson fills these by field name from the reply: status as an int, and data as a list of
     * objects with id, name and address.
     */
    private static class FilialsResponse {
        int status;

        ArrayList<Data> data;

        private static class Data {
            int id;

            String name;

            String address;
        }
    }
}
