/*
 * Shows a numeric PIN field and, on OK, tells the callback whether the typed text equals the
 * stored lock_pass meta value; Cancel closes the dialog without calling it.
 */
package com.torrolia.videoplayertannan;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.widget.EditText;

public class PasswordDialog extends DialogFragment {

    public interface PasswordCallback {
        void onResult(boolean ok);
    }

    /**
     * OK calls this with no null check, so setCallback must come before the user can press it.
     */
    private PasswordCallback callback;

    public void setCallback(PasswordCallback callback) {
        this.callback = callback;
    }

    /* Asks for the PIN and compares it with the lock password (DB meta lock_pass) */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText passwordInput = new EditText(getActivity());
        // Digits only, shown masked.
        passwordInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.txt_password)
                .setView(passwordInput)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // If getMetaValue returns null the result is false, since equals(null) is
                        // false for any typed text.
                        callback.onResult(passwordInput.getText().toString()
                                .equals(MyApplication.settings.getMetaValue("lock_pass")));
                    }
                })
                .setNegativeButton(R.string.btn_cancel, null);
        return builder.create();
    }
}
