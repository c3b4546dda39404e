/*
 * The home screen shows a categories fragment over a background image. Buttons, menu items and one
 * remote key route to channel lists, settings, recordings and other screens, and a database
 * refresh is offered. The refresh hands DatabaseUpdater listener callbacks that post their work
 * through a Handler made in onCreate, so dialog and activity calls run on the main thread; success
 * restarts this activity from its own intent. The background image comes from the "bg" settings
 * value in both onCreate and onResume. An OSD broadcast receiver built in onCreate is registered
 * in onResume and unregistered in onStop, alongside starting and stopping OSDMessageService.
 */
package com.torrolia.videoplayertannan;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

public class MainActivity extends android.support.v7.app.AppCompatActivity implements View.OnClickListener
{
    /**
     * Shown while an update runs and dismissed by either outcome.
     */
    ProgressDialog progressDialog;
    /**
     * Holds the last dialog built by showAlert; showUpdateResult builds it and then shows it.
     */
    private AlertDialog alertDialog;
    private Button allChannelsButton;
    private Button settingsButton;
    private Button settingsAltButton;
    private Button refreshButton;
    private Button exitButton;
    private ImageView backgroundView;
    private Toolbar toolbar;
    /**
     * Created in onCreate on the main thread, so runnables posted to it from the updater's
     * callbacks run on the main thread.
     */
    private Handler handler;
    private CategoriesFragment categoriesFragment;
    private BroadcastReceiver osdReceiver;

    /**
     * The clicked row's position in the categories list is passed as PARENT_CATEGORY, so the
     * fragment's row order decides which category ChannelsActivity opens.
     */
    AdapterView.OnItemClickListener channelClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {

            Intent i = new Intent(MainActivity.this.getApplicationContext(), ChannelsActivity.class);
            i.putExtra("PARENT_CATEGORY", position);
            startActivity(i);
        }
    };

    /**
     * Both outcomes share the update title and differ only in the message. The progress dialog is
     * dismissed first so it does not stay under the result.
     */
    private void showUpdateResult(Boolean status){
        progressDialog.dismiss();

        String title;
        String msg;

        if(status){
            title = MyApplication.getAppContext().getString(R.string.txt_database_update);
            msg = MyApplication.getAppContext().getString(R.string.txt_database_updated_successfully);
        }else{
            title = MyApplication.getAppContext().getString(R.string.txt_database_update);
            msg = MyApplication.getAppContext().getString(R.string.txt_database_update_error);
        }

        showAlert(title, msg);
        this.alertDialog.show();
    }
    /**
     * Builds the dialog but does not show it; the caller shows alertDialog afterwards. The
     * inflated alert_title view is set as the custom title and given the same text.
     */
    private void showAlert(String title, String msg){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(msg)
                .setCancelable(true);
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialog, int which ) {
                dialog.dismiss();
            }
        });
        View alertTitle = View.inflate(this,
                com.torrolia.videoplayertannan.R.layout.alert_title, null);
        final TextView txtTitle = (TextView)alertTitle.findViewById(
                com.torrolia.videoplayertannan.R.id.txtTitle);
        txtTitle.setText(title);
        builder.setCustomTitle(alertTitle);
        this.alertDialog = builder.create();
    }
    /**
     * Confirming hides the whole task with moveTaskToBack instead of finishing, so the activity
     * stays alive and resumes where it was.
     */
    private void showExitDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Exit").setMessage("are you sure you want to exit?").setCancelable(true);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialog, int which ) {
                moveToBackground();
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialog, int which ) {
                dialog.dismiss();
            }
        });
        View v = View.inflate(this, R.layout.alert_title, null);
        builder.setCustomTitle(v);
        builder.create().show();
    }
    private void moveToBackground(){
        this.moveTaskToBack(true);
    }
    /**
     * Each call replaces the holder's fragment with a fresh top-level CategoriesFragment (IS_CHILD
     * false, PARENT_ID 0, MODE 0). The lock flow calls it again to rebuild the list after
     * LockMoviesDialog is confirmed.
     */
    private void showCategories() {
        android.support.v4.app.FragmentTransaction fragmentTransaction = this.getSupportFragmentManager().beginTransaction();
        this.categoriesFragment = new CategoriesFragment();
        this.categoriesFragment.setContext(this);
        this.categoriesFragment.setOnItemClickListener(this.channelClickListener);
        Bundle args = new Bundle();
        args.putBoolean("IS_CHILD", false);
        args.putInt("PARENT_ID", 0);
        args.putInt("MODE", 0);
        this.categoriesFragment.setArguments(args);
        fragmentTransaction.replace(com.torrolia.videoplayertannan.R.id.categories_holder, this.categoriesFragment);
        fragmentTransaction.commit();
    }
    private void confirmUpdate(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.txt_update)
                .setMessage(R.string.txt_database_update_confirm)
                .setCancelable(true);
        builder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialog, int which ) {
                dialog.dismiss();
                progressDialog.show();
                // The callbacks post to handler instead of touching views directly, which keeps
                // dialog and activity calls on the main thread whichever thread DatabaseUpdater
                // reports from.
                DatabaseUpdater du = new DatabaseUpdater(new DatabaseUpdater.UpdateListener() {
                    @Override
                    public void onSuccess() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Success restarts this screen: the current intent is kept, the
                                // activity is finished and the same intent is started again, so
                                // onCreate rebuilds everything, including the categories.
                                Intent intent = getIntent();
                                progressDialog.dismiss();
                                finish();
                                startActivity(intent);
                            }
                        });
                    }

                    @Override
                    public void onFailure() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showUpdateResult(false);
                            }
                        });
                    }
                });
                du.start();
            }
        });
        builder.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialog, int which ) {
                dialog.dismiss();
            }
        });
        View alertTitle = View.inflate(this, com.torrolia.videoplayertannan.R.layout.alert_title, null);
        final TextView txtTitle = (TextView)alertTitle.findViewById(
                com.torrolia.videoplayertannan.R.id.txtTitle);
        txtTitle.setText(R.string.txt_database_update);
        builder.setCustomTitle(alertTitle);
        builder.create().show();
    }
    private void showDefaultBackground(){
        this.backgroundView.setImageResource(R.drawable.main_background);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Every key press is logged with its code at error level.
            Log.e("KEY", "Key down, code " + event.getKeyCode());
            // The back key sends the task to the background; the event is still passed to super
            // afterwards.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                moveTaskToBack(true);
            }
            else if(event.getKeyCode() == 239)
            {
                // Key code 239 opens the same screen as the favorites menu item:
                // AFChannelsActivity with REQUEST -2.
                Intent i = new Intent(MainActivity.this.getApplicationContext(), AFChannelsActivity.class);
                i.putExtra("REQUEST", -2);
                MainActivity.this.startActivity(i);
            }
        }
        return super.dispatchKeyEvent(event);
    }

    public void setupToolbar(){
        this.toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        this.toolbar.setTitle(R.string.app_name);
        this.setSupportActionBar(this.toolbar);


        // The navigation icon shows the logo; its click listener does nothing.
        this.toolbar.setNavigationIcon(R.drawable.ic_logo);
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick( View v ) {
            }
        });
    }

    @Override
    public void onClick( View v )
    {
        Intent i;
        // Ids are compared against the stored buttons. Only the all-channels and settings branches
        // build an intent; the other branches act directly and return before startActivity.
        // REQUEST -1 matches the all-channels menu item, and -2 is what the favorites item sends.
        if(v.getId() == this.allChannelsButton.getId())
        {
            i = new Intent(getApplicationContext(), AFChannelsActivity.class);
            i.putExtra("REQUEST", -1);
        }
        else if(v.getId() == this.settingsButton.getId())
        {
            i = new Intent(getApplicationContext(), SettingsActivity.class);
        }
        else if(v.getId() == this.settingsAltButton.getId())
        {
            // The alternate settings button reuses the main settings button's click path, as does
            // the settings menu item.
            this.settingsButton.performClick();
            return;
        }
        else if(v.getId() == this.refreshButton.getId())
        {
            this.confirmUpdate();
            return;
        }
        else if(v.getId() == this.exitButton.getId())
        {
            this.showExitDialog();
            return;
        }
        else
        {
            return;
        }
        this.startActivity(i);
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_main);
        // The handler must exist before any update can be confirmed, since the updater callbacks
        // post to it.
        this.handler = new Handler();
        this.backgroundView = (ImageView)this.findViewById(R.id.activityBG);
        String bgPath = MyApplication.settings.getMetaValue("bg");
        this.allChannelsButton = (Button)this.findViewById(R.id.btn_allChannels);
        this.allChannelsButton.setOnClickListener(this);
        this.settingsButton = (Button)this.findViewById(R.id.btn_settings);
        this.settingsButton.setOnClickListener(this);
        this.settingsAltButton = (Button)this.findViewById(R.id.btn_settingss);
        this.settingsAltButton.setOnClickListener(this);
        this.refreshButton = (Button)this.findViewById(R.id.btn_refresh);
        this.refreshButton.setOnClickListener(this);
        this.exitButton = (Button)this.findViewById(R.id.btn_exit);
        this.exitButton.setOnClickListener(this);

        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setIndeterminate(true);
        this.progressDialog.setMessage("Updating Channels List...");
        // Not cancelable, so the user cannot dismiss it while the update runs; only the updater's
        // callbacks close it.
        this.progressDialog.setCancelable(false);

        View alertTitle = View.inflate(this, com.torrolia.videoplayertannan.R.layout.alert_title, null);
        TextView txtTitle = (TextView)alertTitle.findViewById(
                com.torrolia.videoplayertannan.R.id.txtTitle);
        txtTitle.setText("Please Wait ... ");
        this.progressDialog.setCustomTitle(alertTitle);

        // A "bg" value whose trimmed length is 4 keeps the default drawable. Any other value is
        // parsed as a URI and loaded through MediaStore, with a fallback to the default drawable
        // on IOException.
        if(bgPath.trim().length() != 4) {
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), Uri.parse(bgPath));
                this.backgroundView.setImageBitmap(bitmap);
            } catch (IOException e) {
                this.showDefaultBackground();
                e.printStackTrace();
            }
        } else {
            this.showDefaultBackground();
        }
        MyApplication.masterActivity = this;
        this.showCategories();
        // The expiry comes from the ActivationInfo singleton's expire field. It is shown on every
        // creation, including the restart after a successful update.
        Toast.makeText(this, "Your account expires on : " +
                ActivationInfo.getInstance().expire, Toast.LENGTH_LONG).show();
        this.setupToolbar();

        DatabaseHelper dh = new DatabaseHelper(this);
        dh.getChannelFavorites();

        // The receiver reacts only to OSD_MESSAGE broadcasts and shows the message extra in an
        // OsdDialogFragment. It receives nothing until onResume registers it.
        this.osdReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if("OSD_MESSAGE".equals(intent.getAction()))
                {
                    OsdDialogFragment d = new OsdDialogFragment();
                    d.message = intent.getStringExtra("message");
                    d.show(MainActivity.this.getFragmentManager(), "OSD");
                }
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Several items reuse existing paths: settings clicks the settings button, and exit and
        // refresh open the same dialogs as the buttons.
        if (id == R.id.action_settings) {
            this.settingsButton.performClick();
        }
        else if(id == R.id.action_exit){
            this.showExitDialog();
        }

        else if(id == R.id.action_favorites){
            Intent i = new Intent(this.getApplicationContext(), AFChannelsActivity.class);
            i.putExtra("REQUEST", -2);
            startActivity(i);
        }
        else if(id == R.id.action_recordings){
            Intent i = new Intent(this, RecordingsActivity.class);
            startActivity(i);
        }
        else if(id == R.id.action_refresh){
            this.confirmUpdate();
        }
        else if(id == R.id.action_all_channels){
            Intent i = new Intent(this.getApplicationContext(), AFChannelsActivity.class);
            i.putExtra("REQUEST", -1);
            startActivity(i);
        }
        else if(id == R.id.action_logout){
            // Logout clears the REMEMBER_ME flag in the "RSP" preferences and blanks the stored
            // activation code, then finishes this screen.
            getSharedPreferences("RSP", Context.MODE_APPEND).edit().putBoolean("REMEMBER_ME", false).apply();
            MyApplication.settings.updateMetaValue("activation_code", "");
            this.finish();
        }

        else if(id == R.id.action_movies){
            Intent i = new Intent(this, NewMainActivity.class);
            startActivity(i);
        }
        else if(id == R.id.action_search){
            // Search opens AFChannelsActivity without a REQUEST extra, unlike the all-channels and
            // favorites items.
            Intent i = new Intent(this.getApplicationContext(), AFChannelsActivity.class);
            startActivity(i);
        }

        else if(id == R.id.action_lock){
            // The lock item first asks for a password with PasswordDialog in mode 0. Only a
            // correct result opens LockMoviesDialog, and confirming that dialog rebuilds the
            // categories list; a wrong password shows a toast.
            final PasswordDialog dialog = new PasswordDialog();
            Bundle args = new Bundle();
            args.putInt("mode", 0);
            dialog.setArguments(args);
            dialog.setCallback(new PasswordDialog.PasswordCallback() {
                @Override
                public void onResult( boolean value ) {
                    if(value) {
                        LockMoviesDialog eDialog = new LockMoviesDialog();
                        eDialog.setOnMoviesLockConfirmListener(new LockMoviesDialog.OnMoviesLockConfirmListener() {
                            @Override
                            public void onConfirm() {
                                showCategories();
                            }
                        });
                        eDialog.show(getSupportFragmentManager(), "lock_packages");
                    }else{
                        Toast.makeText(MainActivity.this, "Wrong Password", Toast.LENGTH_LONG).show();
                    }
                }
            });
            dialog.show(this.getSupportFragmentManager(), "password_fragment");
        }
        // Every branch falls through to the superclass result rather than returning true itself.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume()
    {
        // Each resume starts OSDMessageService and registers the OSD receiver; onStop stops the
        // service and unregisters the receiver.
        this.startService(new Intent(this, OSDMessageService.class));
        IntentFilter filter = new IntentFilter("OSD_MESSAGE");
        this.registerReceiver(this.osdReceiver, filter);
        super.onResume();
        // Reloaded on every resume so a changed bg setting appears when this screen returns. The
        // same length-4 check and fallback as in onCreate apply.
        String bgPath = MyApplication.settings.getMetaValue("bg");
        if(bgPath.trim().length() != 4) {
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), Uri.parse(bgPath));
                this.backgroundView.setImageBitmap(bitmap);
            } catch (IOException e) {
                this.showDefaultBackground();
                e.printStackTrace();
            }
        } else {
            this.showDefaultBackground();
        }
    }

    @Override
    protected void onStop() {
        this.unregisterReceiver(this.osdReceiver);
        this.stopService(new Intent(this, OSDMessageService.class));
        super.onStop();
    }
}
