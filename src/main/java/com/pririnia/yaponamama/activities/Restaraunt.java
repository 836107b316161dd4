/*
 * Every shown value is read from the intent extras, and no data is fetched except the picture. A
 * string extra that is absent yields null, which setText shows as empty. Picasso loads the image
 * into the view asynchronously.
 */
package com.pririnia.yaponamama.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.TextView;

import com.pririnia.yaponamama.R;
import com.squareup.picasso.Picasso;

/**
 * One branch, from the extras RestarauntAddresses puts: address, phone, hours, what it offers and
 * its picture.
 */
public class Restaraunt extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restaraunt);

        Intent intent = getIntent();
        ((TextView) findViewById(R.id.location_text)).setText(intent.getStringExtra("address"));
        ((TextView) findViewById(R.id.phone_text)).setText(intent.getStringExtra("phone"));
        ((TextView) findViewById(R.id.work_time_text)).setText(intent.getStringExtra("work_time"));

        // A flag counts only when it equals 1; an absent extra reads as 0 and its line is left
        // out. The trailing newline is trimmed, so Wi-Fi plus parking gives "Wi-Fi\nПарковка", and
        // no flags give an empty text.
        String features = "";
        if (intent.getIntExtra("has_wifi", 0) == 1) features += "Wi-Fi\n";
        if (intent.getIntExtra("has_parking", 0) == 1) features += "Парковка\n";
        if (intent.getIntExtra("has_reserve", 0) == 1) features += "Бронирование столиков\n";
        ((TextView) findViewById(R.id.features_text)).setText(features.trim());

        Picasso.with(this).load(intent.getStringExtra("image")).into((ImageView) findViewById(R.id.image_view));
    }
}
