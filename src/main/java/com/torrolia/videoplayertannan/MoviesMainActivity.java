/*
 * Runs the main menu screen: a fixed set of buttons, a top-level categories fragment and a toolbar
 * options menu, each routed to other activities or to dialogs. All button clicks go through
 * onClick, which compares view ids; the options menu and a hardware key reuse the same
 * destinations. A database refresh is confirmed in a dialog, shows a progress dialog and then runs
 * a DatabaseUpdater. The updater's callbacks are posted through a Handler made in onCreate:
 * success restarts this activity with its own intent, and failure shows an alert. The background
 * image is loaded from stored settings in both onCreate and onResume.
 */
package com.torrolia.videoplayertannan;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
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

public class MoviesMainActivity extends AppCompatActivity implements View.OnClickListener {

    private CategoriesFragment categoriesFragment;

    private Button btnAllChannels;
    private Button btnSettings;
    private Button btnSettingsAlt;
    private Button btnRefresh;
    private Button btnExit;

    private ImageView backgroundView;

    private Toolbar toolbar;

    /**
     * Built by showAlert and shown by onUpdateFinished. confirmExit and confirmUpdate build their
     * dialogs in locals instead, so they don't replace this field.
     */
    private AlertDialog alertDialog;

    /**
     * Created in onCreate on the main thread, so Runnables posted from the updater callbacks run
     * on the UI thread, where dialogs can be dismissed and the activity restarted.
     */
    private Handler handler;

    /**
     * Passes the clicked row position, not a category id, as PARENT_CATEGORY, so the value depends
     * on the order in which the fragment lists its rows.
     */
    AdapterView.OnItemClickListener channelClickListener = new AdapterView.OnItemClickListener(){
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent channelIntent = new Intent(getApplicationContext(),ChannelsActivity.class);
            channelIntent.putExtra("PARENT_CATEGORY",position);
            startActivity(channelIntent);
        }
    };
    /**
     * Created once in onCreate and not cancelable; shown when an update starts and dismissed on
     * both outcomes.
     */
    ProgressDialog progressDialog;

    /**
     * Only the failure path calls this. showAlert has to run first because it builds the
     * alertDialog field that is shown right after.
     */
    private void onUpdateFinished(Boolean success) {
        progressDialog.dismiss();

        String title;
        String message;
        if (success){
            title = MyApplication.getAppContext().getString(R.string.txt_database_update);
            message = MyApplication.getAppContext().getString(R.string.txt_database_updated_successfully);
        }else{
            title = MyApplication.getAppContext().getString(R.string.txt_database_update);
            message = MyApplication.getAppContext().getString(R.string.txt_database_update_error);
        }

        showAlert(title,message);

        alertDialog.show();
    }


    /**
     * Builds the dialog but does not show it. The inflated alert_title view replaces the standard
     * title and gets the same text, and the result is stored in the field.
     */
    private void showAlert(String title,String message){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(title)
                .setMessage(message)
                .setCancelable(true)
        ;

        alertDialogBuilder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                dialog.dismiss();
            }
        });

        View view = View.inflate(this, R.layout.alert_title, null);

        TextView titleView = (TextView) view.findViewById(R.id.txtTitle);
        titleView.setText(title);

        alertDialogBuilder.setCustomTitle(view);
        alertDialog = alertDialogBuilder.create();
    }
    /**
     * The custom title view is inflated without its text being set, so it shows whatever
     * alert_title contains instead of the Exit title.
     */
    private void confirmExit() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle("Exit")
                .setMessage("are you sure you want to exit?")
                .setCancelable(true)
        ;

        alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                exitApp();
            }
        });
        alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                dialog.dismiss();
            }
        });
        alertDialogBuilder.setCustomTitle(View.inflate(this,R.layout.alert_title,null));
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Sends the whole task to the background instead of finishing, so the activity and the app's
     * state stay alive.
     */
    private void exitApp() {
        moveTaskToBack(true);
    }

    /**
     * Creates a new fragment on every call and replaces whatever categories_holder contains. The
     * arguments ask for the top level: not a child, parent 0, mode 0. Also called after a movies
     * lock is confirmed, to rebuild the list.
     */
    private void showCategories(){

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        categoriesFragment = new CategoriesFragment();
        categoriesFragment.setContext(this);

        categoriesFragment.setOnItemClickListener(channelClickListener);

        Bundle args = new Bundle();
        args.putBoolean("IS_CHILD",false);
        args.putInt("PARENT_ID", 0);
        args.putInt("MODE",0);

        categoriesFragment.setArguments(args);

        fragmentTransaction.replace(R.id.categories_holder, categoriesFragment);
        fragmentTransaction.commit();
    }

    private void confirmUpdate() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle(R.string.txt_update)
                .setMessage(R.string.txt_database_update_confirm)
                .setCancelable(true)
        ;

        // Yes closes the question before the progress dialog appears; the update only begins at
        // start(), and its outcome arrives through the listener.
        alertDialogBuilder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                dialog.dismiss();
                progressDialog.show();
                DatabaseUpdater dbUpdater = new DatabaseUpdater(new DatabaseUpdater.UpdateListener() {
                    @Override
                    public void onSuccess() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Restart the activity to show the updated data
                                Intent i = getIntent();
                                progressDialog.dismiss();
                                finish();
                                startActivity(i);
                            }
                        });
                    }

                    @Override
                    public void onFailure() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onUpdateFinished(false);
                            }
                        });
                    }
                });
                dbUpdater.start();
            }
        });
        alertDialogBuilder.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                dialog.dismiss();
            }
        });

        View view = View.inflate(this, R.layout.alert_title, null);

        TextView title = (TextView) view.findViewById(R.id.txtTitle);
        title.setText(R.string.txt_database_update);

        alertDialogBuilder.setCustomTitle(view);

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Sees every key event before normal handling. Only ACTION_DOWN events are checked, and super
     * is still called in every case, so the key keeps its normal dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            Log.e("KEY", "Key down, code " + event.getKeyCode());

            if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                // Back moves the task to the background instead of closing the screen, the same as
                // exitApp.
                moveTaskToBack(true);
            }else if(event.getKeyCode() == 239){
                Intent channelIntent = new Intent(getApplicationContext(),AFChannelsActivity.class);
                channelIntent.putExtra("REQUEST",-2); // <-- Favorites request
                startActivity(channelIntent);
            }
        }

        return super.dispatchKeyEvent(event);
    }

    private void showDefaultBackground(){
        backgroundView.setImageResource(R.drawable.main_background);
    }

    public void setupToolbar(){
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        toolbar.setTitle(R.string.app_name);
        setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.drawable.ic_logo);

        // The logo is set as the navigation icon, but its click handler is empty, so tapping it
        // does nothing.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * Finds the button by its id. Only the two branches that set channelIntent reach
     * startActivity, and every other branch returns early. REQUEST -1 asks AFChannelsActivity for
     * all channels.
     */
    @Override
    public void onClick(View v) {
        Intent channelIntent;
        if (v.getId() == btnAllChannels.getId()){
            channelIntent = new Intent(getApplicationContext(),AFChannelsActivity.class);
            channelIntent.putExtra("REQUEST",-1); // <-- All Channels request
        }else if (v.getId() == btnSettings.getId()){
            channelIntent = new Intent(getApplicationContext(),SettingsActivity.class);
        }else if (v.getId() == btnSettingsAlt.getId()){
            // The second settings button takes the first button's path through performClick.
            btnSettings.performClick();
            return;
        }else if (v.getId() == btnRefresh.getId()){
            confirmUpdate();
            return;
        }else if (v.getId() == btnExit.getId()){
            confirmExit();
            return;
        }else {
            return;
        }

        startActivity(channelIntent);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Created before any update can start, because the updater callbacks post to it.
        handler = new android.os.Handler();

        backgroundView = (ImageView) findViewById(R.id.activityBG);

        final String background = MyApplication.settings.getMetaValue("bg");

        btnAllChannels = (Button) findViewById(R.id.btn_allChannels);
        btnAllChannels.setOnClickListener(this);
        btnSettings = (Button) findViewById(R.id.btn_settings);
        btnSettings.setOnClickListener(this);
        btnSettingsAlt = (Button) findViewById(R.id.btn_settingss);
        btnSettingsAlt.setOnClickListener(this);
        btnRefresh =  (Button) findViewById(R.id.btn_refresh);
        btnRefresh.setOnClickListener(this);
        btnExit = (Button) findViewById(R.id.btn_exit);
        btnExit.setOnClickListener(this);

        // Configured once here; setCustomTitle replaces the default title with alert_title showing
        // the wait text.
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Updating Channels List...");
        progressDialog.setCancelable(false);
        View progressDialogView = View.inflate(this, R.layout.alert_title, null);

        TextView titleView = (TextView) progressDialogView.findViewById(R.id.txtTitle);
        titleView.setText("Please Wait ... ");

        progressDialog.setCustomTitle(progressDialogView);

        // Same rule as in onResume: a trimmed value of exactly four characters means the built-in
        // background. Otherwise the value is read as a content URI, with a fallback to the default
        // on IOException.
        if (background.trim().length() != 4){
            try {
                Bitmap bg = MediaStore.Images.Media.getBitmap(this.getContentResolver(), Uri.parse(background));
                backgroundView.setImageBitmap(bg);
            } catch (IOException e) {
                showDefaultBackground();
                e.printStackTrace();
            }
        }else{
            showDefaultBackground();
        }

        // Stores this activity in the static MyApplication.mainContext field, where it stays
        // reachable app-wide.
        MyApplication.mainContext = this;

        showCategories();

        // Reads the expiry straight from the ActivationInfo singleton and prints whatever expire
        // holds.
        Toast.makeText(this,"Your account expires on : "+ ActivationInfo.getInstance().expire,Toast.LENGTH_LONG).show();

        setupToolbar();

        DatabaseHelper dbHelper = new DatabaseHelper(this);
        dbHelper.getChannelFavorites();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_movies, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            btnSettings.performClick();
        }else if(id == R.id.action_exit){
            confirmExit();
        }else if(id == R.id.action_favorites){
            Intent channelIntent = new Intent(getApplicationContext(),AFChannelsActivity.class);
            channelIntent.putExtra("REQUEST",-2); // <-- Favorites request
            startActivity(channelIntent);
        }else if(id == R.id.action_refresh){
            confirmUpdate();
        }else if(id == R.id.action_all_channels){
            Intent channelIntent = new Intent(getApplicationContext(),AFChannelsActivity.class);
            channelIntent.putExtra("REQUEST",-1); // <-- All Channels request
            startActivity(channelIntent);
        }else if(id == R.id.action_logout){
            // Logout clears the remember-me flag and the stored activation code, then finishes
            // this screen.
            getSharedPreferences("RSP", Context.MODE_APPEND).edit().putBoolean("REMEMBER_ME", false).apply();
            MyApplication.settings.updateMetaValue("activation_code","");
            finish();
        }else if(id == R.id.action_movies){
            Intent moviesIntent = new Intent(this,MoviesActivity.class);
            startActivity(moviesIntent);
        }else if(id == R.id.action_search_movies){
            Intent moviesIntent = new Intent(this,SearchMoviesActivity.class);
            startActivity(moviesIntent);
            // The toast is shown while the search screen is being started.
            Toast.makeText(MoviesMainActivity.this,"Coming Soon...",Toast.LENGTH_LONG).show();
        }else if(id == R.id.action_lock){
            // Lock flow: a password dialog in mode 0 comes first. Only a true result opens
            // LockMoviesDialog, and confirming the lock rebuilds the categories fragment.
            PasswordDialog passwordDialog = new PasswordDialog();

            Bundle args = new Bundle();
            args.putInt("mode",0);

            passwordDialog.setArguments(args);

            passwordDialog.setCallback(new PasswordDialog.PasswordCallback() {
                @Override
                public void onResult(boolean result) {
                    if (result){
                        LockMoviesDialog lockDialog = new LockMoviesDialog();
                        lockDialog.setOnMoviesLockConfirmListener(new LockMoviesDialog.OnMoviesLockConfirmListener() {
                            @Override
                            public void onConfirm() {
                                showCategories();
                            }
                        });

                        lockDialog.show(getSupportFragmentManager(), "lock_packages");
                    }else{
                        Toast.makeText(MoviesMainActivity.this,"Wrong Password",Toast.LENGTH_LONG).show();
                    }
                }
            });

            passwordDialog.show(getSupportFragmentManager(),"password_fragment");
        }

        // Every branch, handled or not, still falls through to the superclass and returns its
        // result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        final String background = MyApplication.settings.getMetaValue("bg");

        if (background.trim().length() != 4){
            try {
                Bitmap bg = MediaStore.Images.Media.getBitmap(this.getContentResolver(), Uri.parse(background));
                backgroundView.setImageBitmap(bg);
            } catch (IOException e) {
                showDefaultBackground();
                e.printStackTrace();
            }
        }else{
            showDefaultBackground();
        }
    }

}
