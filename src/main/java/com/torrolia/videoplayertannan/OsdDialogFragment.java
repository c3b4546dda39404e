/*
 * Shows the text in message with a single OK button that only closes the dialog; message must be
 * set before the dialog is created.
 */
package com.torrolia.videoplayertannan;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public class OsdDialogFragment extends DialogFragment {
    public String message;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity()).setMessage(message)
                .setPositiveButton(R.string.btn_ok, null).create();
    }
}
