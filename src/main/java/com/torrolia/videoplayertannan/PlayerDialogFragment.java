/*
 * Dialog with two radio buttons that choose which player later opens channels. The choice is
 * stored as DEFAULT_PLAYER in the diptv preferences: 0 for the Exo player screen and 1 for the VLC
 * one. The saved value is checked when the dialog is built and is written again on every change,
 * so the OK button has nothing left to do.
 */
package com.torrolia.videoplayertannan;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;

public class PlayerDialogFragment extends DialogFragment {


    SharedPreferences preferences;
    RadioGroup playerRadioGroup;

    // Build dialog
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        preferences = getActivity().getSharedPreferences("diptv", Context.MODE_APPEND);

        // Get the layout inflater
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dv = inflater.inflate(R.layout.fragment_change_player, null);
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout

        playerRadioGroup = (RadioGroup) dv.findViewById(R.id.player_radio_group);
        // A missing value counts as 1, matching the default ChannelsFragment reads.
        int dp = preferences.getInt("DEFAULT_PLAYER", 1);

        // A stored value other than 0 or 1 leaves no button checked and
        // MyApplication.defaultPlayer unchanged.
        switch (dp) {
            case 0: {
                playerRadioGroup.check(R.id.rbtn_exo_player);
                MyApplication.defaultPlayer = 0;
                break;
            }
            case 1: { //VLC
                playerRadioGroup.check(R.id.rbtn_vlc_player);
                MyApplication.defaultPlayer = 1;
                break;
            }

            default:
                break;
        }


        // Attached after the initial check, so restoring the saved choice does not write it back.
        // Later taps save immediately, and MyApplication.defaultPlayer is updated only when the
        // dialog is next built.
        playerRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup rg, int checkedId) {
                SharedPreferences.Editor editor;
                switch (checkedId) {

                    case R.id.rbtn_exo_player:
                        editor = preferences.edit();
                        // apply updates the in-memory preferences at once and writes them to disk
                        // in the background.
                        editor.putInt("DEFAULT_PLAYER", 0).apply();
                        break;
                    case R.id.rbtn_vlc_player:
                        editor = preferences.edit();
                        editor.putInt("DEFAULT_PLAYER", 1).apply();
                        break;

                    default:
                        break;
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Select Player")
                .setView(dv)

                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });


        return builder.create();

    }
}
