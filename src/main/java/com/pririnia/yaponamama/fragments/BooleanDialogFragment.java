/*
 * Yes/no dialog that asks whether to delete an address. The caller sets a Presenter and a position
 * before calling show. Yes calls presenter.delete with that position, and No only closes the
 * dialog. Both values are plain fields and are not saved in the fragment's arguments.
 */
package com.pririnia.yaponamama.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

public class BooleanDialogFragment extends DialogFragment {

    /**
     * This stays 0 if setPosition is never called before show.
     */
    int position;
    Context mContext;
    Presenter presenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Remade by the system, after a rotation, it has no presenter or position: it goes, and
        // nothing is deleted.
        if (presenter == null) {
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setTitle("Удаление адреса");
        alertDialogBuilder.setMessage("Вы уверены?");
        alertDialogBuilder.setPositiveButton("Да",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The presenter gets the position set when the dialog was shown, and the
                        // delete runs before the dialog closes.
                        presenter.delete(position);
                        dialog.dismiss();
                    }
        });
        alertDialogBuilder.setNegativeButton("Нет",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        return alertDialogBuilder.create();
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setPresenter(Presenter presenter) {
        this.presenter = presenter;
    }

    /**
     * AddressAdapter implements this to remove the address at the given position from Realm and
     * from its list.
     */
    public interface Presenter {
        void delete(int position);
    }
}
