/*
 * Only inflates activity_start; it has no logic of its own.
 */
package com.torrolia.videoplayertannan;

import android.app.Activity;
import android.os.Bundle;

public class StartActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
    }
}
