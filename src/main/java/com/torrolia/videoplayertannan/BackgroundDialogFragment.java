/*
 * Dialog that lets the user choose the screen background. Browse opens the system content picker
 * for images, Default clears the stored background and restores the bundled image, and Cancel only
 * closes the dialog. The dialog body and its custom title come from two separate layouts inflated
 * here.
 */
package com.torrolia.videoplayertannan;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class BackgroundDialogFragment extends DialogFragment {
    private Button browseButton;
    private Button defaultButton;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction

        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View dv = layoutInflater.inflate(R.layout.dialog_choose_background, null);


        View titleView = layoutInflater.inflate(R.layout.alert_title, null);
        TextView titleText = (TextView) titleView.findViewById(R.id.txtTitle);
        titleText.setText(R.string.txt_background);

        browseButton = (Button) dv.findViewById(R.id.btn_browse);
        browseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                // Started on the activity, not the fragment, so the picked image arrives in the
                // hosting activity's onActivityResult with request code 1; the dialog is dismissed
                // right after.
                getActivity().startActivityForResult(intent, 1);

                dismiss();
            }
        });
        defaultButton = (Button) dv.findViewById(R.id.btn_default);
        defaultButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Stores the literal text "null" under key bg as the marker for the default
                // background.
                MyApplication.settings.updateMetaValue("bg", "null");
                ImageView actBg = (ImageView) getActivity().findViewById(R.id.activityBG);
                // The host activity may lack an activityBG view; in that case only the stored
                // value changes.
                if (actBg != null) {
                    actBg.setImageResource(R.drawable.bg);
                }

                dismiss();
            }
        });


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCustomTitle(titleView);
        builder.setView(dv)

                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dismiss();
                    }
                });



        return builder.create();
    }
}
