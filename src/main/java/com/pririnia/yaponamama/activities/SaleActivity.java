/*
 * Three views are filled from the single Serializable slide in the intent. Picasso loads the image
 * by its address asynchronously.
 */
package com.pririnia.yaponamama.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.TextView;

import com.pririnia.yaponamama.R;
import com.squareup.picasso.Picasso;

/**
 * A promotion: the image, name and description of the slide passed under "slide_key".
 */
public class SaleActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sale);

        // The cast throws ClassCastException unless the extra holds that Slide type; with no
        // extra, slide is null and the next line throws.
        MainActivity.SlideResponse.Slide slide = (MainActivity.SlideResponse.Slide) getIntent().getSerializableExtra("slide_key");
        ((TextView) findViewById(R.id.name_text_view)).setText(slide.name);
        ((TextView) findViewById(R.id.description_text_view)).setText(slide.description);
        Picasso.with(this).load(slide.image).into((ImageView) findViewById(R.id.image_view));
    }
}
