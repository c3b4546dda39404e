/*
 * Offers a text field and, on OK, sends its text to the panel as demand with mode user_demand
 * through ApiClient. A JSON object reply shows its message field in a long toast, and any Volley
 * error shows the server-not-available text instead; Cancel sends nothing.
 */
package com.torrolia.videoplayertannan;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDemandDialog extends DialogFragment {

    /* Sends the typed demand to the panel (mode user_demand) and shows the reply's message */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Captured while the dialog is built, because the reply comes after the dialog is
        // dismissed, when the fragment may be detached and getActivity could return null.
        final Context context = getActivity();
        final EditText demandInput = new EditText(context);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.txt_user_demands)
                .setView(demandInput)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        JSONObject request = new JSONObject();
                        try {
                            request.put("mode", "user_demand");
                            // The text is sent as typed, even when empty, and ApiClient encodes it
                            // into the query.
                            request.put("demand", demandInput.getText().toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        ApiClient.getInstance().request(request, new ApiClient.ApiCallback() {
                            @Override
                            public void onSuccess(JSONObject response) {
                                // optString gives an empty string when the reply has no message,
                                // and the toast is then blank.
                                Toast.makeText(context, response.optString("message"), Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void onError(VolleyError error) {
                                // A reply that is not a JSON object lands here too and shows the
                                // same text as a network failure.
                                Toast.makeText(context, R.string.txt_server_not_available, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                })
                .setNegativeButton(R.string.btn_cancel, null);
        return builder.create();
    }
}
