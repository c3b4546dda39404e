/*
 * Asks the user for a name in a dialog that a back press or an outside touch cannot dismiss. On
 * OK, it stores the trimmed text under USERNAME in the "sp" preferences.
 */
package com.torrolia.videoplayertannan;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

public class NameDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.fragment_name, null);
        EditText nameInput = (EditText) v.findViewById(R.id.txt_name);

        android.support.v7.app.AlertDialog.Builder adb = new android.support.v7.app.AlertDialog.Builder(getActivity());
        adb.setView(v).setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // apply() saves in the background without blocking the click, and leading and
                // trailing spaces are trimmed before saving.
                getActivity().getSharedPreferences("sp", Context.MODE_PRIVATE).edit().putString("USERNAME", nameInput.getText().toString().trim()).apply();
            }
        });
        // Set on the fragment, this blocks dismissal by back press. The outside-touch flag below
        // is set on the dialog itself, which leaves OK as the dialog's only close action.
        setCancelable(false);

        android.support.v7.app.AlertDialog dialog = adb.create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
