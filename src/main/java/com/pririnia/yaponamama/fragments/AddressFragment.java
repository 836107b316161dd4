/*
 * Lists the user's saved addresses. Records stored locally in Realm are loaded into a list shared
 * with AddressAdapter. If an auth token is stored, the user's info is fetched from the server, any
 * of its addresses not already stored are written to Realm, and the list is rebuilt. The floating
 * button opens AddressActivity to add a new address.
 */
package com.pririnia.yaponamama.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.pririnia.yaponamama.Application;
import com.pririnia.yaponamama.R;
import com.pririnia.yaponamama.activities.AddressActivity;
import com.pririnia.yaponamama.adapters.AddressAdapter;
import com.pririnia.yaponamama.model.Address;
import com.pririnia.yaponamama.model.User;

import io.realm.Realm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AddressFragment extends Fragment {

    private RecyclerView recyclerView;
    private FloatingActionButton button;
    /**
     * This is the same list object the adapter holds. It is cleared and refilled in place, never
     * replaced, so the adapter always sees the current contents.
     */
    private List<Address> addresses;
    private AddressAdapter addressAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addresses = new ArrayList<>();
        // The adapter exists before onCreateView, so populateAddresses can notify it even before a
        // RecyclerView is attached.
        addressAdapter = new AddressAdapter(getActivity(), addresses);

        populateAddresses();
        getAuthInfo();
    }

    /**
     * Clearing first matters because populateAddresses only appends; without it, every row would
     * appear twice.
     */
    public void resetAddresses() {
        addresses.clear();
        populateAddresses();
    }

    public void populateAddresses() {
        Realm realm = Realm.getDefaultInstance();
        // The HashSet drops records that Address.equals treats as equal. Its iteration order is
        // unspecified, so rows may not follow Realm's order.
        Set<Address> temp_addresses = new HashSet<>();

        temp_addresses.addAll(realm.where(Address.class).findAll());
        addresses.addAll(new ArrayList<>(temp_addresses));
        addressAdapter.notifyDataSetChanged();
    }

    private void getAuthInfo() {
        // Without a stored token no request is sent, and only the local addresses are shown.
        final String authToken = Application.getPreferences().getString("com.grime2d.yapona.AUTH_TOKEN", null);
        if (authToken != null) {
            OkHttpClient client = new OkHttpClient();
            FormBody.Builder formBuilder = new FormBody.Builder();
            formBuilder.add("authToken", authToken);

            Request request = new Request.Builder().url("https://shop-api.example/api/auth/info").post(formBuilder.build()).build();
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String responseString = response.body().string();

                    Log.i("ADDR", responseString);
                    JSONObject responseObj = null;
                    String userObj = null;
                    try {
                        responseObj = new JSONObject(responseString);
                        // The body is expected in the form {"data":{"user":{...}}}. If it cannot
                        // be parsed, userObj stays null.
                        userObj = new JSONObject(responseObj.get("data").toString()).get("user").toString();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    final User user = new Gson().fromJson(userObj, User.class);

                    // The Realm writes and the adapter refresh are done on the UI thread, and the
                    // Realm instance is obtained on that same thread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Realm realm = Realm.getDefaultInstance();
                            // New ids start one above the largest stored id; with no stored
                            // addresses max returns null and numbering starts at 0.
                            Number id = realm.where(Address.class).max("id");
                            Set<Address> temp_addresses = new HashSet<>();

                            temp_addresses.addAll(realm.where(Address.class).findAll());

                            int next_id = 0;
                            if (id != null) {
                                next_id = id.intValue() + 1;
                            }

                            // Store server addresses that are not yet saved locally
                            if (user.addresses != null) {
                                for (int i = 0; i < user.addresses.size(); i++) {
                                    boolean isExist = false;
                                    for (Address address : temp_addresses) {
                                        // Whether a server address is already stored is decided by
                                        // Address.equals.
                                        if (address.equals(user.addresses.get(i))) {
                                            isExist = true;

                                            break;
                                        }
                                    }

                                    if (!isExist) {
                                        // A single transaction is opened only when the first new
                                        // address turns up, and it is committed once after the
                                        // loop; if nothing is new, none is opened.
                                        if (!realm.isInTransaction()) {
                                            realm.beginTransaction();
                                        }

                                        Address address = user.addresses.get(i);
                                        // Example: the stored max id is 4, so next_id is 5, and a
                                        // new address at index 2 gets id 7. Adding the index keeps
                                        // ids distinct within the batch, and every new id is above
                                        // any id already stored.
                                        address.realmSet$id(next_id + i);
                                        realm.copyToRealmOrUpdate(address);
                                    }
                                }

                                if (realm.isInTransaction()){
                                    realm.commitTransaction();
                                }
                            }

                            // The list is rebuilt so the adapter shows the merged set of local and
                            // server addresses.
                            resetAddresses();
                        }
                    });
                }
            });
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cabinet_address, container, false);

        button = (FloatingActionButton) view.findViewById(R.id.add_address);
        recyclerView = (RecyclerView) view.findViewById(R.id.list);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(addressAdapter);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // edit false and no id put AddressActivity into add mode, unlike the adapter's
                // tap, which sends edit true plus an id.
                Intent i = new Intent(getActivity(), AddressActivity.class)
                        .putExtra("edit", false);
                startActivity(i);
            }
        });

        return view;
    }

    /**
     * Only calls super, so the list is not reloaded when the fragment returns to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
    }


}
