/*
 * Builds the courier-delivery form: a row that opens a saved-address picker, then one input per
 * entry of LABELS, kept in editTexts in label order. Addresses stored in Realm are copied into
 * mSerializableAddresses, with repeats of the same street and building dropped, and handed to
 * PickAddressActivity. The chosen address, or a street returned by MapActivity, fills the inputs
 * through onActivityResult. canPressNext checks that street and house are filled and writes the
 * form into the PaymentActivity.ORDER_DATA bundle. Positions 0 to 5 of editTexts are used by index
 * throughout, so their order must match LABELS.
 */
package com.pririnia.yaponamama.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pririnia.yaponamama.R;
import com.pririnia.yaponamama.activities.MapActivity;
import com.pririnia.yaponamama.activities.PaymentActivity;
import com.pririnia.yaponamama.activities.PickAddressActivity;
import com.pririnia.yaponamama.model.Address;
import com.pririnia.yaponamama.model.SerializableAddress;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PaymentShippingDeliveryFragment extends Fragment implements PaymentActivity.CanPressNext {

   /**
    * Inputs in LABELS order: 0 street, 1 house, 2 porch, 3 floor, 4 flat, 5 comment.
    * onActivityResult and canPressNext read them by these positions.
    */
   ArrayList<EditText> editTexts;
   private static final String[] LABELS = new String[]{"УЛИЦА/МАССИВ/РАЙОН", "ДОМ", "ПОДЪЕЗД", "ЭТАЖ", "КВАРТИРА", "КОММЕНТАРИЙ"};
   EditText address;

   EditText house;

   EditText porch;

   EditText floor;

   EditText flat;

   EditText comments;

   /**
    * The address last picked from the map or the saved list; its coordinates go into the order
    * data, and it stays null while the user only types.
    */
   SerializableAddress mSerializableAddress;

   /**
    * Serializable copies of the saved addresses, built only when Realm holds at least one Address,
    * so they can be passed as an Intent extra.
    */
   List<SerializableAddress> mSerializableAddresses;


   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      ViewGroup inflatedView = (ViewGroup) inflater.inflate(R.layout.fragment_payment_shipping_delivery, container, false);

      // The list outlives a view recreation as long as the fragment instance lives, so it is
      // cleared before refilling; without the clear, indexes 0 to 5 would point at the inputs of
      // an earlier layout.
      if (editTexts == null) editTexts = new ArrayList<>();

      editTexts.clear();

      // Added before the loop below, so it sits above all the inputs in the container.
      TextView pickSavedAddressTv = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.text_view, inflatedView, false);
      pickSavedAddressTv.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.whiteColor));
      inflatedView.addView(pickSavedAddressTv);

      // Reads every stored Address; the picker row is made visible only when there is at least
      // one.
      RealmQuery<Address> query = Realm.getDefaultInstance().where(Address.class);

      RealmResults<Address> addresses = query.findAll();
      if (!addresses.isEmpty()) {
         pickSavedAddressTv.setVisibility(View.VISIBLE);
         serializeAddresses(addresses);
      }

      pickSavedAddressTv.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            Intent intent = new Intent(getContext(), PickAddressActivity.class);
            intent.putExtra("address", (Serializable) mSerializableAddresses);
            // Request code 456 routes the chosen saved address to the second branch of
            // onActivityResult.
            startActivityForResult(intent, 456);
         }
      });

      // Each label gets its own inflated row: the first becomes the street field with the map
      // icon, and the rest become plain inputs.
      for (int i = 0; i < LABELS.length; i++) {
         final String label = LABELS[i];
         View editView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_delivery_edit_text, inflatedView, false);
         if (label.equals(LABELS[0])) {
            address = (EditText) editView.findViewById(R.id.edit_text);
            TextInputLayout textInputLayout = (TextInputLayout) editView.findViewById(R.id.text_input_layout);
            textInputLayout.setHint(label);
            editTexts.add(address);
            // The marker is the right-hand compound drawable, index 2 of getCompoundDrawables,
            // whose width the touch test below measures.
            address.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_map_marker, 0);
            address.setOnTouchListener(new View.OnTouchListener() {
               @Override
               public boolean onTouch(View v, MotionEvent event) {
                  // Returning true only for a release on the icon consumes that event; any other
                  // touch returns false, so the field still focuses and edits normally.
                  boolean res = false;
                  if (event.getAction() == MotionEvent.ACTION_UP) {
                     // Tap on the marker icon at the right edge opens the map picker
                     if (event.getRawX() >= address.getRight() - address.getCompoundDrawables()[2].getBounds().width()) {
                        res = true;

                        Intent intent = new Intent(getContext(), MapActivity.class);
                        // Request code 222 routes the map result to the first branch of
                        // onActivityResult.
                        startActivityForResult(intent, 222);
                     }
                  }
                  return res;
               }
            });
         } else {
            EditText editText = (EditText) editView.findViewById(R.id.edit_text);
            // House and comment get a Done keyboard action, while porch, floor and flat take
            // numbers only.
            if (label.equals(LABELS[LABELS.length - 1]) || label.equals(LABELS[1]))
               editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            else
               editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            TextInputLayout textInputLayout = (TextInputLayout) editView.findViewById(R.id.text_input_layout);
            textInputLayout.setHint(label);
            editTexts.add(editText);
         }
         inflatedView.addView(editView);
      }
      return inflatedView;
   }

   /**
    * Copies id, district, building, flat, flor, porch and street of a picked address into a new
    * Address; the coordinates are not carried over.
    */
   private Address deserializeAddress(SerializableAddress serializableAddress) {
      Address address = new Address();
      address.realmSet$id(serializableAddress.id);
      address.realmSet$district(serializableAddress.district);
      address.realmSet$building(serializableAddress.building);
      address.realmSet$flat(serializableAddress.flat);
      address.realmSet$flor(serializableAddress.flor);
      address.realmSet$porch(serializableAddress.porch);
      address.realmSet$street(serializableAddress.street);
      return address;
   }

   /**
    * Rebuilds mSerializableAddresses from the Realm rows, copying each row's fields and
    * coordinates into a plain object; addAddress filters out repeats.
    */
   private void serializeAddresses(RealmResults<Address> addresses) {
      mSerializableAddresses = new ArrayList<>();
      for (Address a : addresses) {
         SerializableAddress serializableAddress = new SerializableAddress();
         serializableAddress.id = a.realmGet$id();
         serializableAddress.building = a.realmGet$building();
         serializableAddress.flat = a.realmGet$flat();
         serializableAddress.flor = a.realmGet$flor();
         serializableAddress.porch = a.realmGet$porch();
         serializableAddress.street = a.realmGet$street();
         serializableAddress.lat = a.realmGet$lat();
         serializableAddress.lng = a.realmGet$lng();
         addAddress(serializableAddress);
      }

   }

   /**
    * Skips an address whose street and building both equal those of an entry already kept, so the
    * first one wins: two saved rows with street X and building 5 yield one entry. equals is called
    * on the kept entry's fields, so those must be non-null.
    */
   private void addAddress(SerializableAddress serializableAddress) {
      for (SerializableAddress s : mSerializableAddresses) {
         if (s.street.equals(serializableAddress.street) && s.building.equals(serializableAddress.building)) return;
      }
      mSerializableAddresses.add(serializableAddress);
   }

   /**
    * Only the first address line of the geocoder result is kept, as street. Building, porch, floor
    * and flat stay null, so the null checks below leave those inputs as the user typed them.
    */
   private SerializableAddress convertAddress(android.location.Address address) {
      SerializableAddress serializableAddress = new SerializableAddress();
      serializableAddress.street = address.getAddressLine(0);
      return serializableAddress;
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // A map result without an Address extra shows a toast and changes nothing.
      if (requestCode == 222 && resultCode == Activity.RESULT_OK) {
         android.location.Address address = data.getParcelableExtra("address_key");
         if (address == null) {
            Toast.makeText(getContext(), "Проверьте ваше интернет соединение", Toast.LENGTH_LONG).show();
            return;
         }
         this.address.setText(address.getAddressLine(0));
         mSerializableAddress = convertAddress(address);
         // Coordinates default to 0 when the extras are missing.
         mSerializableAddress.lat = data.getDoubleExtra("lat_key", 0);
         mSerializableAddress.lng = data.getDoubleExtra("lng_key", 0);
         if (mSerializableAddress != null) {
            this.address.setText(mSerializableAddress.street);
            if (mSerializableAddress.building != null) {
               editTexts.get(1).setText(mSerializableAddress.building);
            }
            if (mSerializableAddress.porch != null) {
               editTexts.get(2).setText(mSerializableAddress.porch);
            }
            if (mSerializableAddress.flor != null) {

               editTexts.get(3).setText(mSerializableAddress.flor);
            }
            if (mSerializableAddress.flat != null) {

               editTexts.get(4).setText(mSerializableAddress.flat);
            }
         }
      }

      // A saved address overwrites each input whose part is non-null; a null part leaves the
      // current text in place.
      if (requestCode == 456 && resultCode == Activity.RESULT_OK) {
         mSerializableAddress = (SerializableAddress) data.getSerializableExtra("address");

         if (mSerializableAddress != null) {
            this.address.setText(mSerializableAddress.street);
            if (mSerializableAddress.building != null) {
               editTexts.get(1).setText(mSerializableAddress.building);
            }
            if (mSerializableAddress.porch != null) {
               editTexts.get(2).setText(mSerializableAddress.porch);
            }
            if (mSerializableAddress.flor != null) {

               editTexts.get(3).setText(mSerializableAddress.flor);
            }
            if (mSerializableAddress.flat != null) {

               editTexts.get(4).setText(mSerializableAddress.flat);
            }
         }
      }
   }

   @Override
   public boolean canPressNext() {
      boolean flag = false;
      // Street (index 0) and house (index 1) must be filled. If either is empty, the same toast
      // appears and false is returned without touching the order data.
      if (TextUtils.isEmpty(address.getText())) {
         Toast.makeText(getContext(), "Вы должны ввести название улицы и номер дома", Toast.LENGTH_LONG).show();
      } else if (TextUtils.isEmpty(editTexts.get(1).getText())) {
         Toast.makeText(getContext(), "Вы должны ввести название улицы и номер дома", Toast.LENGTH_LONG).show();
      } else {
         Bundle orderData = PaymentActivity.ORDER_DATA;
         // Joins all six inputs with ", " and trims the trailing separator. Street A, house 1 and
         // the rest empty give "A, 1, , , , " of length 12; only its length is used, in the final
         // check.
         String address = "";
         for (EditText e : editTexts)
            address += e.getText().toString() + ", ";
         address = address.substring(0, address.length() - 2);

         String street = this.address.getText().toString();
         String house = editTexts.get(1).getText().toString();
         String porch = editTexts.get(2).getText().toString();
         String floor = editTexts.get(3).getText().toString();
         String flat = editTexts.get(4).getText().toString();

         // Writes into the Bundle held by PaymentActivity.ORDER_DATA, which the pickup tab also
         // writes deliverType into, so the value left is from whichever tab last passed its check.
         orderData.putString("street", street);
         orderData.putString("house", house);
         orderData.putString("porch", porch);
         orderData.putString("floor", floor);
         orderData.putString("flat", flat);
         orderData.putString("comment", editTexts.get(5).getText().toString());
         orderData.putString("deliverType", "courier");

         if (mSerializableAddress != null) {
            // Coordinates are stored only when an address came from the map or the saved list.
            // They are narrowed from double to float, which keeps about seven significant digits.
            orderData.putFloat("lat_key", (float) mSerializableAddress.lat);
            orderData.putFloat("lng_key", (float) mSerializableAddress.lng);
         }

         // The result is true only on this branch, after the order data has been written.
         if (address != null && address.length() > 4) {
            flag = true;
         }
      }
      return flag;
   }

   @Override
   public String nextButtonText() {
      return "Продолжить";
   }
}
