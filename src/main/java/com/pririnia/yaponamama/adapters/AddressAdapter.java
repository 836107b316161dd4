/*
 * RecyclerView adapter over a list of Address objects; the list is owned by the caller, and
 * AddressFragment passes the same list it refills. Each row shows district, street and building. A
 * tap opens AddressActivity in edit mode with the address id. A long press shows
 * BooleanDialogFragment, which calls delete back with the row's position. delete removes matching
 * records from Realm and from the list, then refreshes the whole list.
 */
package com.pririnia.yaponamama.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pririnia.yaponamama.R;
import com.pririnia.yaponamama.activities.AddressActivity;
import com.pririnia.yaponamama.fragments.BooleanDialogFragment;
import com.pririnia.yaponamama.model.Address;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.List;

public class AddressAdapter extends RecyclerView.Adapter<AddressAdapter.ViewHolder> implements BooleanDialogFragment.Presenter {

    private List<Address> addresses;
    private Context context;
    private LayoutInflater inflater;

    public AddressAdapter(Context context, List<Address> addresses) {
        this.context = context;
        this.addresses = addresses;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = inflater.inflate(R.layout.item_address, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // A null part is left out together with its separator. Example: a null district, street
        // "Lenina" and building "5" give "Lenina, ДОМ 5", and a null building alone leaves the
        // text ending in "street, ".
        holder.address.setText(
                (addresses.get(position).realmGet$district() == null ? "" : (addresses.get(position).realmGet$district() + ", "))
                        + (addresses.get(position).realmGet$street() == null ? "" : (addresses.get(position).realmGet$street() + ", "))
                        + (addresses.get(position).realmGet$building() == null ? "" : ("ДОМ " + addresses.get(position).realmGet$building())));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends edit true plus the record id. The add button in AddressFragment opens the
                // same screen with edit false and no id.
                Intent i = new Intent(context, AddressActivity.class)
                        .putExtra("edit", true)
                        .putExtra("id", addresses.get(position).realmGet$id());
                context.startActivity(i);
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                BooleanDialogFragment dialogFragment = new BooleanDialogFragment();
                dialogFragment.setPresenter(AddressAdapter.this);
                dialogFragment.setPosition(position);
                // The context must be a FragmentActivity; any other context makes this cast throw
                // on a long press.
                dialogFragment.show(((FragmentActivity) context).getSupportFragmentManager(), "MyDialog");
                // Returning true consumes the long press, so the tap's edit screen does not open too.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return addresses.size();
    }

    /**
     * Records are matched by street and building, not by id, so every stored address with that
     * pair is removed. Realm deletions need an open transaction, and the instance is closed once
     * the change is committed.
     */
    @Override
    public void delete(int position) {
        Realm realm = Realm.getDefaultInstance();

        RealmResults<Address> rows = realm
                .where(Address.class)
                .equalTo("street", addresses.get(position).realmGet$street())
                .equalTo("building", addresses.get(position).realmGet$building())
                .findAll();

        realm.beginTransaction();
        rows.deleteAllFromRealm();
        realm.commitTransaction();
        realm.close();
        // The list object is shared with AddressFragment, so this removal changes its list too.
        addresses.remove(position);
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView address;

        public ViewHolder(View itemView) {
            super(itemView);
            address = (TextView) itemView.findViewById(R.id.address);
        }
    }
}
