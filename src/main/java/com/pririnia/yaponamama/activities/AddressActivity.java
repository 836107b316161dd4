/*
 * Screen for creating a new address or editing a stored one in the default Realm. The "edit" extra
 * picks the mode; in edit mode the address is found by the "id" extra and its fields fill the
 * form. Save requires street and house, gives a new address the next free id and writes every
 * field in one transaction. The location button opens the map screen, whose result can set
 * coordinates and replace the street text with the first geocoded address line.
 */
package com.pririnia.yaponamama.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pririnia.yaponamama.R;
import com.pririnia.yaponamama.model.Address;

import io.realm.Realm;

public class AddressActivity extends AppCompatActivity {
    private TextView action;
    private ImageView location;
    private ImageView back;
    private EditText street;
    private EditText home;
    private EditText porch;
    private EditText floor;
    private EditText flat;
    private Button save;
    /**
     * Set once from the "edit" extra. It decides whether an id is assigned on save and whether map
     * coordinates are stored.
     */
    private boolean isEdit;
    /**
     * In edit mode this is the stored Realm object. Otherwise it is a new unmanaged Address that
     * is filled in and copied into Realm on save.
     */
    Address address;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.address_activity);

        action = (TextView) findViewById(R.id.action);
        location = (ImageView) findViewById(R.id.location);
        back = (ImageView) findViewById(R.id.back);
        street = (EditText) findViewById(R.id.street);
        home = (EditText) findViewById(R.id.home);
        porch = (EditText) findViewById(R.id.porch);
        floor = (EditText) findViewById(R.id.floor);
        flat = (EditText) findViewById(R.id.flat);
        save = (Button) findViewById(R.id.save);

        isEdit = getIntent().getBooleanExtra("edit", false);
        action.setText(!isEdit ? "Создание адреса" : "Редактирование адреса");
        if (isEdit) {
            Realm realm = Realm.getDefaultInstance();
            // Missing extras give id 0. If no address has that id, findFirst returns null.
            address = realm.where(Address.class).equalTo("id", getIntent().getIntExtra("id", 0)).findFirst();
            // Street and district are joined for display, with null parts dropped. For example,
            // "Lenina" with district "Center" gives "Lenina, Center". Saving writes this combined
            // text back into street and clears district, so the district is not joined twice.
            String streetText = (address.realmGet$street() == null ? "" : address.realmGet$street()) + (address.realmGet$district() == null ? "" : ", " + address.realmGet$district()) ;
            street.setText(streetText);
            // Empty optional fields show "-". If the user leaves the dash, "-" is saved as the
            // value.
            home.setText(address.realmGet$building() == null ? "-" : address.realmGet$building());
            porch.setText(address.realmGet$porch() == null ? "-" : address.realmGet$porch());
            floor.setText(address.realmGet$flor() == null ? "-" : address.realmGet$flor());
            flat.setText(address.realmGet$flat() == null ? "-" : address.realmGet$flat());
        }
        else {
            address = new Address();
        }

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only street and house are required. Porch, floor and flat may be saved empty.
                if (!TextUtils.isEmpty(street.getText()) && !TextUtils.isEmpty(home.getText())) {
                    Realm realm = Realm.getDefaultInstance();
                    // A new address gets the current largest id plus one, so ids 1, 2 and 5 give
                    // 6. When no address exists, max is null and the id stays as the new Address
                    // holds it. An edited address keeps its id.
                    if (!isEdit && realm.where(Address.class).max("id") != null) {
                        address.realmSet$id(realm.where(Address.class).max("id").intValue() + 1);
                    }
                    realm.beginTransaction();
                    address.realmSet$street(street.getText().toString());
                    // The street text already holds the district, as shown above.
                    address.realmSet$district(null);
                    address.realmSet$building(home.getText().toString());
                    address.realmSet$porch(porch.getText().toString());
                    address.realmSet$flor(floor.getText().toString());
                    address.realmSet$flat(flat.getText().toString());
                    // This inserts a new address, or overwrites the stored row with the same id.
                    realm.copyToRealmOrUpdate(address);
                    realm.commitTransaction();
                    realm.close();

                    finish();
                }
                else {
                    Toast.makeText(AddressActivity.this, "Введите район улицу и номер дома", Toast.LENGTH_LONG).show();
                }
            }
        });

        location.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the current coordinates so the map can open at them. Request code 222 must
                // match the check in onActivityResult.
                startActivityForResult(
                        new Intent(AddressActivity.this, MapActivity.class)
                        .putExtra("lat_key", address.realmGet$lat())
                        .putExtra("lng_key", address.realmGet$lng()),
                        222);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 222 && resultCode == Activity.RESULT_OK) {
            android.location.Address address = data.getParcelableExtra("address_key");
            // Coordinates from the map are stored only for a new address. In edit mode the saved
            // lat and lng stay unchanged.
            if (!isEdit) {
                this.address.realmSet$lat(data.getDoubleExtra("lat_key", 0));
                this.address.realmSet$lng(data.getDoubleExtra("lng_key", 0));
            }
            // The coordinates are already set by this point. Only the street text is skipped when
            // no geocoded address arrives.
            if (address == null) {
                Toast.makeText(AddressActivity.this, "Проверьте ваше интернет соединение", Toast.LENGTH_LONG).show();
                return;
            }
            street.setText(address.getAddressLine(0));
        }
    }
}
