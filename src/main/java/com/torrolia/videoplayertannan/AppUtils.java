/*
 * Small static helpers for the screens: a dp-to-pixel conversion and two dialog builders. One
 * builds an alert whose only button dismisses it, and the other builds a confirm dialog whose OK
 * and Cancel handlers come from the caller. Both dialogs use the AppCompat light dialog theme.
 * Both log any exception under APPLICATION_UTIL instead of throwing it.
 */
package com.torrolia.videoplayertannan;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

public class AppUtils {

    public static float dpToPixels(Context context, int dp) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Scales by the display density, so 16 dp on a 2.0-density screen gives 32.0 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    public static void showAlert(Context ctx, String title, String message) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(ctx, R.style.Theme_AppCompat_Light_Dialog);

            builder.setTitle(title).setMessage(message)
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                            int id) {
                            dialog.dismiss();
                        }
                    });

            builder.create().show();
        } catch(Exception ex){
            // Any failure while building or showing the dialog ends here, so callers get no signal
            // that nothing was shown.
            Log.e("APPLICATION_UTIL", ex.getMessage());
        }


    }

    public static void showConfirm(Context ctx, String title, String message, DialogInterface.OnClickListener positiveClick, DialogInterface.OnClickListener negativeClick) {
        try {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx, R.style.Theme_AppCompat_Light_Dialog);

        builder.setTitle(title).setMessage(message)

                .setNegativeButton(R.string.txt_cancel, negativeClick)
                .setPositiveButton(R.string.txt_ok, positiveClick);

        builder.create().show();
        } catch(Exception ex){
            Log.e("APPLICATION_UTIL", ex.getMessage());
        }
    }

}
