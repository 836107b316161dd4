package com.pririnia.yaponamama.activities;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.pririnia.yaponamama.R;
import com.pririnia.yaponamama.utils.PermissionManager;

import java.io.IOException;
import java.util.List;

/**
 * Picks the point of an address. The map renderer is not part of this app: a plain placeholder
 * stands where the map would be, and the point is the one passed in, else the last known
 * location. Confirming returns the point and the first address the Geocoder finds there, or null.
 */
public class MapActivity extends AppCompatActivity {
    double lat;
    double lng;
    Geocoder geocoder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        geocoder = new Geocoder(this);

        lat = getIntent().getDoubleExtra("lat_key", 0);
        lng = getIntent().getDoubleExtra("lng_key", 0);
        if (!getIntent().hasExtra("lat_key") && new PermissionManager(this).canAccessLocation()) {
            Location location = ((LocationManager) getSystemService(LOCATION_SERVICE))
                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location != null) {
                lat = location.getLatitude();
                lng = location.getLongitude();
            }
        }

        findViewById(R.id.confirm_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent()
                        .putExtra("lat_key", lat)
                        .putExtra("lng_key", lng)
                        .putExtra("address_key", findAddress());
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    private Address findAddress() {
        try {
            List<Address> addresses = geocoder.getFromLocation(lat, lng, 1);
            return addresses == null || addresses.isEmpty() ? null : addresses.get(0);
        } catch (IOException e) {
            return null;
        }
    }
}
