/*
 * Four buttons open the background and player dialogs, the help screen and an about page whose
 * address comes from UrlConfig, and a radio group picks the start screen. The choice is stored
 * under DEFAULT_ACTIVITY in the "sp" preferences as the checked button's view id, and rbtn_iptv is
 * checked when nothing is saved. A result for request code 1 stores the returned URI as the bg
 * meta value.
 */
package com.torrolia.videoplayertannan;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.RadioGroup;

public class SettingsActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        findViewById(R.id.btn_background).setOnClickListener(this);
        findViewById(R.id.btn_player).setOnClickListener(this);
        findViewById(R.id.btn_help).setOnClickListener(this);
        findViewById(R.id.btn_about).setOnClickListener(this);

        // The saved value is a generated view id, so any reader of DEFAULT_ACTIVITY must compare
        // it with the same R.id constants.
        final SharedPreferences sp = getSharedPreferences("sp", Context.MODE_APPEND);
        RadioGroup startScreenGroup = (RadioGroup) findViewById(R.id.rg_start_screen);
        // The saved choice is checked before the listener is attached, so restoring it does not
        // write it back.
        startScreenGroup.check(sp.getInt("DEFAULT_ACTIVITY", R.id.rbtn_iptv));
        startScreenGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // apply writes in the background and reports no failure.
                sp.edit().putInt("DEFAULT_ACTIVITY", checkedId).apply();
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_background:
                new BackgroundDialogFragment().show(getSupportFragmentManager(), "background");
                break;
            case R.id.btn_player:
                new PlayerDialogFragment().show(getSupportFragmentManager(), "player");
                break;
            case R.id.btn_help:
                startActivity(new Intent(this, HelpActivity.class));
                break;
            case R.id.btn_about:
                Intent intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("URL", new UrlConfig().getAboutUrl());
                startActivity(intent);
                break;
        }
    }

    /* The image chosen in BackgroundDialogFragment (request 1) becomes the background */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Checking RESULT_OK first keeps a cancelled pick, whose data may be null, away from
        // getData.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            MyApplication.settings.updateMetaValue("bg", data.getData().toString());
        }
    }
}
