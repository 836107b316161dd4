/*
 * Each passed address becomes one text row in the list, added in the order given. A tapped row is
 * mapped back by its position to the address at the same index. The rows and the address list are
 * built in the same loop and share indexes, which is what keeps the lookup correct.
 */
package com.pririnia.yaponamama.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pririnia.yaponamama.R;
import com.pririnia.yaponamama.model.SerializableAddress;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the saved addresses passed under "address"; a tap returns that one under "address".
 */
public class PickAddressActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_address);

        // The extra must be present and hold a List of SerializableAddress; the cast is unchecked,
        // and a missing extra makes the loop below throw NullPointerException.
        final List<SerializableAddress> addresses = (List<SerializableAddress>) getIntent().getSerializableExtra("address");
        List<String> rows = new ArrayList<>();
        for (SerializableAddress address : addresses) {
            // Row text is the street and building joined by a comma, e.g. "ул. Навои, 20".
            rows.add(address.street + ", " + address.building);
        }
        ListView listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The chosen object goes back under the same "address" key it came in under.
                setResult(RESULT_OK, new Intent().putExtra("address", addresses.get(position)));
                finish();
            }
        });
    }
}
