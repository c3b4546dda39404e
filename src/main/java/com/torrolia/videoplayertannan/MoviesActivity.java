/*
 * Runs the main movies menu. It shows a categories fragment, plus buttons and menu entries that
 * open the channel, settings, search and IPTV screens, refresh the database, exit, log out, or
 * lock packages behind a password. onCreate wires the buttons, prepares the progress dialog, loads
 * the background from the "bg" setting, registers itself in MyApplication.masterActivity and
 * builds the fragment. onResume reloads the background. Database update results come back through
 * the handler created in onCreate, which runs them on the thread that created the activity.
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
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;

public class MoviesActivity extends android.support.v7.app.AppCompatActivity implements View.OnClickListener {

    private ImageView backgroundView;
    private Button allChannelsButton;
    private Button settingsButton;
    private Button refreshButton;
    private Button exitButton;
    private Button settingsAltButton;
    private CategoriesFragment categoriesFragment;
    private List<Category> categories;
    /**
     * Rebuilt by each showAlert call; showUpdateResult shows it.
     */
    private AlertDialog alertDialog;
    /**
     * Created in onCreate. The DatabaseUpdater callbacks post their UI work through it.
     */
    private Handler handler;
    /**
     * Created once in onCreate. It is shown when an update starts and dismissed either by the
     * restart on success or by showUpdateResult on failure.
     */
    ProgressDialog progressDialog;
    private Toolbar toolbar;

    /**
     * Passes the clicked row's list position, not its id, to ChannelsActivity as PARENT_CATEGORY.
     */
    AdapterView.OnItemClickListener categoryClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            Intent intent = new Intent(getApplicationContext(),
                    ChannelsActivity.class);
            intent.putExtra("PARENT_CATEGORY", position);
            startActivity(intent);
        }
    };

    /**
     * Dismisses the progress dialog, then builds the result alert and shows it. In this class it
     * is only called with false, from the update failure callback.
     */
    private void showUpdateResult(Boolean res) {
        progressDialog.dismiss();
        String title = MyApplication.getAppContext().getString(
                R.string.txt_database_update);
        String message;
        if (res)
            message = MyApplication.getAppContext().getString(
                    R.string.txt_database_updated_successfully);
        else
            message = MyApplication.getAppContext().getString(
                    R.string.txt_database_update_error);
        showAlert(title, message);
        alertDialog.show();
    }

    /**
     * Builds the alert into alertDialog but does not show it; callers call show() themselves. The
     * inflated custom title view carries the title text.
     */
    private void showAlert(String title, String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title).setMessage(message).setCancelable(true);
        builder.setPositiveButton(R.string.btn_ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        View v = View.inflate(this, R.layout.alert_title, null);
        ((TextView) v.findViewById(R.id.txtTitle)).setText(title);
        builder.setCustomTitle(v);
        alertDialog = builder.create();
    }

    /**
     * Yes sends the whole task to the background with moveTaskToBack instead of finishing, so the
     * activity stays alive. The custom title view gets no text here.
     */
    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Exit")
                .setMessage("are you sure you want to exit?").setCancelable(true);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                moveToBackground();
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        View v = View.inflate(this, R.layout.alert_title, null);
        builder.setCustomTitle(v);
        builder.create().show();
    }

    private void moveToBackground() {
        moveTaskToBack(true);
    }

    /**
     * Replaces whatever is in categories_holder with a new fragment each time it runs. It runs in
     * onCreate and again after a lock change, so the list is rebuilt.
     */
    private void setupCategories() {
        android.support.v4.app.FragmentTransaction tran = getSupportFragmentManager().beginTransaction();
        categoriesFragment = new CategoriesFragment();
        categoriesFragment.setContext(this);
        categoriesFragment.setCategories(categories);
        categoriesFragment
                .setOnItemClickListener(categoryClickListener);
        Bundle args = new Bundle();
        args.putBoolean("IS_CHILD", false);
        args.putInt("PARENT_ID", 0);
        args.putInt("MODE", 1);
        categoriesFragment.setArguments(args);
        tran.replace(R.id.categories_holder, categoriesFragment);
        tran.commit();
    }

    /**
     * Asks for confirmation, then shows the progress dialog and starts a DatabaseUpdater. On
     * success the activity restarts with its own intent; on failure an error alert appears.
     */
    private void confirmDatabaseUpdate() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.txt_update)
                .setMessage(
                        this.getString(R.string.txt_database_update_confirm))
                .setCancelable(true);
        builder.setPositiveButton(R.string.btn_yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        progressDialog.show();
                        DatabaseUpdater dbUpdater = new DatabaseUpdater(
                                new DatabaseUpdater.UpdateListener() {
                                    @Override
                                    public void onSuccess() {
                                        // Restart the activity to show the updated data
                                        Runnable masterRunnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                // The intent is read before finish so the restarted
                                                // activity gets the same extras.
                                                Intent intent = getIntent();
                                                progressDialog.dismiss();
                                                finish();
                                                startActivity(intent);
                                            }
                                        };
                                        handler.post(masterRunnable);
                                    }

                                    @Override
                                    public void onFailure() {
                                        Runnable masterRunnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                showUpdateResult(false);
                                            }
                                        };
                                        handler.post(masterRunnable);
                                    }
                                });
                        dbUpdater.start();
                    }
                });
        builder.setNegativeButton(R.string.btn_no,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        View v = View.inflate(this, R.layout.alert_title, null);
        ((TextView) v.findViewById(R.id.txtTitle))
                .setText(R.string.txt_database_update);
        builder.setCustomTitle(v);
        builder.create().show();
    }

    private void setDefaultBackground() {
        backgroundView.setImageResource(R.drawable.main_background);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_movies_main);
        handler = new Handler();
        backgroundView = (ImageView) findViewById(R.id.activityBG);
        // Must be non-null, because trim is called on it below.
        String bgPath = MyApplication.settings.getMetaValue("bg");
        allChannelsButton = (Button) findViewById(R.id.btn_allChannels);
        allChannelsButton.setOnClickListener(this);
        settingsButton = (Button) findViewById(R.id.btn_settings);
        settingsButton.setOnClickListener(this);
        settingsAltButton = (Button) findViewById(R.id.btn_settingss);
        settingsAltButton.setOnClickListener(this);
        refreshButton = (Button) findViewById(R.id.btn_refresh);
        refreshButton.setOnClickListener(this);
        exitButton = (Button) findViewById(R.id.btn_exit);
        exitButton.setOnClickListener(this);
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Updating System Database...");
        progressDialog.setCancelable(false);
        View v = View.inflate(this, R.layout.alert_title, null);
        ((TextView) v.findViewById(R.id.txtTitle)).setText("Progress");
        progressDialog.setCustomTitle(v);

        // Load the custom background, falling back to the default one
        if (bgPath.trim().length() != 4) {
            Bitmap bitmap = null;
            try {
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(),
                        Uri.parse(bgPath));
                backgroundView.setImageBitmap(bitmap);

            } catch (IOException e) {
                setDefaultBackground();
                e.printStackTrace();
            }
        } else
            setDefaultBackground();
        // Stores this activity in a static field, so other code can reach it for as long as the
        // field is not replaced.
        MyApplication.masterActivity = this;
        setupCategories();

        Toast.makeText(this,
                "Your account expires on : " + ActivationInfo.getInstance().expire,
                Toast.LENGTH_LONG).show();

        setupToolbar();
        DatabaseHelper db = new DatabaseHelper(this);
        db.getChannelFavorites();
    }

    /**
     * Makes the toolbar the action bar, so onCreateOptionsMenu fills its menu. The navigation icon
     * click does nothing.
     */
    public void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_logo);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    /**
     * Chooses the target by view id. Branches that open dialogs or delegate return early, and an
     * unknown view also returns, so startActivity runs only when intent was set. The second
     * settings button calls performClick on the first, so both follow the same path.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        if (v.getId() == allChannelsButton.getId()) {
            intent = new Intent(getApplicationContext(), AFChannelsActivity.class);
            // The all-channels screen is opened with REQUEST -1; the favorites menu entry uses -2
            // on the same activity.
            intent.putExtra("REQUEST", -1);
        } else if (v.getId() == settingsButton.getId())
            intent = new Intent(getApplicationContext(), SettingsActivity.class);
        else if (v.getId() == settingsAltButton.getId()) {
            settingsButton.performClick();
            return;
        } else if (v.getId() == refreshButton.getId()) {
            confirmDatabaseUpdate();
            return;
        } else if (v.getId() == exitButton.getId()) {
            showExitDialog();
            return;
        } else
            return;
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reads the setting again on every resume, so a background changed on another screen shows
        // up when the user returns.
        String bgPath = MyApplication.settings.getMetaValue("bg");
        if (bgPath.trim().length() != 4) {
            Bitmap bitmap = null;
            try {
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(),
                        Uri.parse(bgPath));
                backgroundView.setImageBitmap(bitmap);

            } catch (IOException e) {
                setDefaultBackground();
                e.printStackTrace();
            }
        } else
            setDefaultBackground();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_movies, menu);
        return true;
    }

    /**
     * The menu entries share targets with the buttons: settings goes through performClick, and
     * refresh and exit open the same dialogs. super's result is returned even for items handled
     * here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Intent intent;
        if (id == R.id.action_settings) {
            settingsButton.performClick();
        } else if (id == R.id.action_exit) {
            showExitDialog();
        } else if (id == R.id.action_favorites) {
            intent = new Intent(getApplicationContext(), AFChannelsActivity.class);
            intent.putExtra("REQUEST", -2);
            startActivity(intent);
        } else if (id == R.id.action_refresh) {
            confirmDatabaseUpdate();
        } else if (id == R.id.action_all_channels) {
            intent = new Intent(getApplicationContext(), AFChannelsActivity.class);
            intent.putExtra("REQUEST", -1);
            startActivity(intent);
        } else if (id == R.id.action_logout) {
            // Logout clears REMEMBER_ME in the "RSP" preferences and empties the stored activation
            // code before finishing.
            getSharedPreferences("RSP", Context.MODE_APPEND).edit().putBoolean("REMEMBER_ME", false).apply();
            MyApplication.settings.updateMetaValue("activation_code", "");
            finish();
        } else if (id == R.id.action_iptv) {
            intent = new Intent(getApplicationContext(), MainActivity.class);
            startActivity(intent);
        } else if (id == R.id.action_search_movies) {
            intent = new Intent(getApplicationContext(), SearchMoviesActivity.class);
            startActivity(intent);
        } else if (id == R.id.action_lock) {
            // Asks for a password in mode 0. If it is correct, the lock dialog lists every
            // category from the fragment, and confirming rebuilds the categories. If it is wrong,
            // a toast appears.
            PasswordDialog pwd = new PasswordDialog();
            Bundle args = new Bundle();
            args.putInt("mode", 0);
            pwd.setArguments(args);
            pwd.setCallback(new PasswordDialog.PasswordCallback() {
                @Override
                public void onResult(boolean result) {
                    if (result) {
                        LockPackagesDialog lock = new LockPackagesDialog();
                        lock.setItems(categoriesFragment.getAllCategories());
                        lock.setOnLockConfirmListener(new LockPackagesDialog.OnLockConfirmListener() {
                            @Override
                            public void onConfirm() {
                                setupCategories();
                            }
                        });
                        lock.show(getSupportFragmentManager(), "lock_packages");
                    } else
                        Toast.makeText(MoviesActivity.this, "Wrong Password",
                                Toast.LENGTH_LONG).show();
                }
            });
            pwd.show(getSupportFragmentManager(), "password_fragment");
        }
        return super.onOptionsItemSelected(item);
    }
}
