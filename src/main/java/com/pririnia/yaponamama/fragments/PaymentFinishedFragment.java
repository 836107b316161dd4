/*
 * Shows the outcome of an order inside PaymentActivity: a progress view stays up until a local
 * broadcast with action "ORDER_READY" or "ORDER_ERROR" arrives. On "ORDER_READY" the receiver
 * reads the shared PaymentActivity.ORDER_DATA bundle; pay types "mbank" and "uzcard" count as
 * finished only when "bankPayed" is true, and any other pay type finishes at once. The receiver is
 * registered in onCreateView and removed in onDestroyView. canPressNext, from PaymentActivity's
 * CanPressNext interface, returns the finished flag and, once finished, opens MainActivity.
 */
package com.pririnia.yaponamama.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pririnia.yaponamama.R;
import com.pririnia.yaponamama.activities.MainActivity;
import com.pririnia.yaponamama.activities.OrderDetailsActivity;
import com.pririnia.yaponamama.activities.PaymentActivity;

import java.util.Locale;

public class PaymentFinishedFragment extends Fragment implements PaymentActivity.CanPressNext{

    public static final String ORDER_ID = "orderId";

    /**
     * Set only by an "ORDER_READY" broadcast that completes the order; an error or an unpaid bank
     * order leaves it false, so canPressNext keeps returning false.
     */
    boolean isFinished = false;

    TextView orderIdTextView;
    View progressBarHolder;
    View finishView;

    BroadcastReceiver broadcastReceiver;

    public PaymentFinishedFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(R.layout.fragment_payment_finished, container, false);
        progressBarHolder = inflatedView.findViewById(R.id.progressbar_holder);
        progressBarHolder.setVisibility(View.VISIBLE);
        finishView = inflatedView.findViewById(R.id.finish_view);
        finishView.setVisibility(View.GONE);

        orderIdTextView = (TextView) inflatedView.findViewById(R.id.order_id_text_view);
        inflatedView.findViewById(R.id.order_details).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), OrderDetailsActivity.class));
            }
        });

        registerBroadcastReceiver();
        return inflatedView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unregisterBroadcastReceiver();
    }


    private void registerBroadcastReceiver(){
        // Dropping any earlier receiver first prevents a second registration from handling each
        // broadcast twice.
        unregisterBroadcastReceiver();
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Static bundle shared with PaymentActivity; this receiver reads the pay details
                // from it and resets its order and transaction ids.
                Bundle orderData = PaymentActivity.ORDER_DATA;
                switch (intent.getAction()){
                    case "ORDER_READY":{
                        if (orderData.getString("payType", "").contentEquals("mbank") || orderData.getString("payType", "").contentEquals("uzcard")){
                            if (orderData.getBoolean("bankPayed", false)) {
                                isFinished = true;
                                progressBarHolder.setVisibility(View.GONE);
                                finishView.setVisibility(View.VISIBLE);
                            } else {
                                // Bank payment not confirmed: the progress view is hidden, but the
                                // finish view stays gone and isFinished stays false.
                                progressBarHolder.setVisibility(View.GONE);
                            }
                        } else {
                            isFinished = true;
                            progressBarHolder.setVisibility(View.GONE);
                            finishView.setVisibility(View.VISIBLE);
                        }
                        // Locale.US keeps the digits ASCII; a broadcast without an "orderId" extra
                        // shows "№ -1".
                        orderIdTextView.setText(String.format(Locale.US, "№ %d", intent.getIntExtra("orderId", -1)));
                        // Resetting both ids to -1 after each ready broadcast leaves no old order
                        // id in the shared bundle for the next order.
                        orderData.putInt("orderId", -1);
                        orderData.putInt("transId", -1);
                        break;
                    }
                    case "ORDER_ERROR":{
                        progressBarHolder.setVisibility(View.GONE);
                        // An error only hides the progress and shows a toast; the finish view and
                        // isFinished are left unchanged.
                        Toast.makeText(getContext(), "Ошибка, попробуйте заново", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    default:{
                        break;
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ORDER_READY");
        intentFilter.addAction("ORDER_ERROR");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(broadcastReceiver, intentFilter);
    }

    private void unregisterBroadcastReceiver(){
        if (broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver);
        }
        // Cleared even when it was already null, so a later call finds nothing to unregister.
        broadcastReceiver = null;
    }

    @Override
    public boolean canPressNext() {
        // Once finished, this starts MainActivity, finishes the payment screen and resets the
        // shared order id to -1; until then it does nothing and returns false.
        if (isFinished){
            getActivity().startActivity(new Intent(getContext(), MainActivity.class));
            getActivity().finish();
            PaymentActivity.ORDER_DATA.putInt("orderId", -1);
        }
        return isFinished;
    }

    @Override
    public String nextButtonText() {
        // Label for the step's next button, read by the host through the CanPressNext interface.
        return "Завершить";
    }
}
