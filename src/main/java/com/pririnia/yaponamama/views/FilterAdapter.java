/*
 * Shows ingredients as checkbox rows, and tapping a row flips that item's selected flag. The list
 * of chosen names returned by getSelectedItems is not changed by the tap itself. The view holder's
 * setSelected changes it while a row is being bound. The tap calls notifyItemChanged, which
 * rebinds the row and so updates the list. loadIngredients copies a set into the list, so rows
 * appear in that set's iteration order.
 */
package com.pririnia.yaponamama.views;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pririnia.yaponamama.Application;
import com.pririnia.yaponamama.R;
import com.pririnia.yaponamama.model.FilterIngredients;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.FilterViewHolder> {
    private List<FilterIngredients> ingredients = new ArrayList<>();
    /**
     * Display names of checked rows, in the order they were first bound as checked. Equal names
     * share one entry because entries are matched by text.
     */
    private List<String> selectedItems = new ArrayList<>();

    @Override
    public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(Application.getContext()).inflate(R.layout.ingredient_item, parent, false);
        return new FilterViewHolder(v);
    }

    @Override
    public void onBindViewHolder(FilterViewHolder holder, final int position) {
        FilterIngredients item = ingredients.get(position);
        bindFilterViewHolder(holder, item);
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the model flag changes here. The rebind from notifyItemChanged redraws the
                // checkbox and updates selectedItems. The position is the one captured when this
                // row was bound.
                ingredients.get(position).selected = !ingredients.get(position).selected;
                notifyItemChanged(position);
            }
        });
    }

    private void bindFilterViewHolder(FilterViewHolder holder, FilterIngredients item) {
        holder.bind(item);
    }

    public void loadIngredients(Set<FilterIngredients> ingredients) {
        this.ingredients = new ArrayList<>(ingredients);
        notifyDataSetChanged();
    }

    public List<String> getSelectedItems() {
        return selectedItems;
    }

    @Override
    public int getItemCount() {
        // Shows zero rows if the list is null.
        return ingredients == null ? 0 : ingredients.size();
    }

    public class FilterViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout container;
        TextView ingredient;
        CheckBox selected;

        public FilterViewHolder(View itemView) {
            super(itemView);
            container = (RelativeLayout) itemView.findViewById(R.id.container);
            ingredient = (TextView) itemView.findViewById(R.id.ingredient);
            selected = (CheckBox) itemView.findViewById(R.id.checkbox);
        }

        public void bind(final FilterIngredients item) {
            ingredient.setText(item.value);
            setSelected(item.selected);
        }

        /**
         * Matches selectedItems entries by the row's current text, so bind must set the ingredient
         * text before calling this.
         */
        public void setSelected(boolean selected) {
            this.selected.setChecked(selected);

            if (this.selected.isChecked()) {
                // Rebinding the same row must not add the name twice
                if (!selectedItems.contains(ingredient.getText().toString()))
                    selectedItems.add(ingredient.getText().toString());
            } else
                selectedItems.remove(ingredient.getText().toString());
        }
    }
}
