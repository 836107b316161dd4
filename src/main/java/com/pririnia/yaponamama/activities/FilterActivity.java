/*
 * Lets the user pick ingredients from a set passed in by the caller and hands the picked ones back
 * as an activity result. The set arrives in the INGREDIENTS extra and is loaded into a
 * FilterAdapter shown as a vertical list. The apply button returns adapter.getSelectedItems()
 * under SELECTED_INGREDIENTS with RESULT_OK and then finishes.
 */
package com.pririnia.yaponamama.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pririnia.yaponamama.R;
import com.pririnia.yaponamama.model.FilterIngredients;
import com.pririnia.yaponamama.views.FilterAdapter;

import java.io.Serializable;
import java.util.Set;

public class FilterActivity extends AppCompatActivity {

    public static final String INGREDIENTS = "ingredients";
    public static final String SELECTED_INGREDIENTS = "selected_ingredients";

    public static final int REQUEST_KEY = 123;

    Set<FilterIngredients> ingredients;
    RecyclerView ingredientsRv;
    TextView applyFilter;
    RelativeLayout content;
    TextView emptyList;
    FilterAdapter adapter;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);

        // The extra must be present, because isEmpty is called on it just below without a null
        // check.
        ingredients = (Set<FilterIngredients>) getIntent().getSerializableExtra(INGREDIENTS);

        applyFilter = (TextView) findViewById(R.id.apply_filter);
        content = (RelativeLayout) findViewById(R.id.content);
        emptyList = (TextView) findViewById(R.id.empty_list);
        ingredientsRv = (RecyclerView) findViewById(R.id.ingredients);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        ingredientsRv.setLayoutManager(layoutManager);
        // An empty set swaps the list area for the empty message, but the adapter is still created
        // and loaded, so the apply button is wired up the same way.
        if (ingredients.isEmpty()) {
            content.setVisibility(View.GONE);
            emptyList.setVisibility(View.VISIBLE);
        }
        adapter = new FilterAdapter();
        adapter.loadIngredients(ingredients);
        ingredientsRv.setAdapter(adapter);

        applyFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // The cast compiles for any return type but throws at run time unless the selected
                // collection is Serializable. Leaving with back instead sets no result, so the
                // caller sees RESULT_CANCELED.
                intent.putExtra(SELECTED_INGREDIENTS, (Serializable) adapter.getSelectedItems());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
