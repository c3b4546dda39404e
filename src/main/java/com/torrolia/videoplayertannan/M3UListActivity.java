/*
 * Lets the user either open channels from an M3U list link or switch to one of two login methods.
 * A click is routed by view id. The activate button opens NChannelsActivity with the link once it
 * is not blank. Each login button saves an ACTIVATION_MODE value in the "SP" preferences and opens
 * StartActivity with its own extra.
 */
package com.torrolia.videoplayertannan;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

    public class M3UListActivity extends android.support.v7.app.AppCompatActivity implements View.OnClickListener
    {
        private EditText txtM3UList;
        private Button btnActivate;
        private Button btnActivationCodeLogin;
        private Button btnUserPasswordLogin;

        @Override
        public void onClick(View view)
        {
            Intent intent;
            switch (view.getId()){
                case R.id.btn_activate:
                    // Blank or whitespace-only input shows a toast and returns before any screen
                    // opens; the link itself is passed on untrimmed.
                    if(this.txtM3UList.getText().toString().trim().length()>0){
                        intent = new Intent(this, NChannelsActivity.class);
                        intent.putExtra("M3U_LIST", true);
                        intent.putExtra("M3U_LIST_LINK", this.txtM3UList.getText().toString());
                    }else{
                        Toast.makeText(this, "Enter the m3u list link", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    break;
                case R.id.btn_activation_code_login:
                    intent = new Intent(this, StartActivity.class);
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background, so StartActivity can read the new value right away.
                    this.getSharedPreferences("SP", Context.MODE_APPEND).edit()
                            .putInt("ACTIVATION_MODE", 1).apply();
                    intent.putExtra("ACTIVATION_MODE", 0);
                    break;
                case R.id.btn_user_password_login:
                    intent = new Intent(this, StartActivity.class);
                    this.getSharedPreferences("SP", Context.MODE_APPEND).edit()
                            .putInt("ACTIVATION_MODE", 0).apply();
                    intent.putExtra("ACTIVATION_MODE", 1);
                    break;
                // Clicks from any other view return here, which also keeps intent assigned on
                // every path that reaches startActivity.
                default:
                    return;
            }
            this.startActivity(intent);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            this.setContentView(R.layout.activity_m3_ulist);
            this.txtM3UList = (EditText)this.findViewById(R.id.txt_m3u_list);
            this.btnActivate = (Button)this.findViewById(R.id.btn_activate);
            this.btnActivationCodeLogin = (Button)this.findViewById(R.id.btn_activation_code_login);
            this.btnUserPasswordLogin = (Button)this.findViewById(R.id.btn_user_password_login);
            this.btnActivate.setOnClickListener(this);
            this.btnActivationCodeLogin.setOnClickListener(this);
            this.btnUserPasswordLogin.setOnClickListener(this);
        }
    }
