/*
 * Builds the main menu screen as a five-column grid of fifteen tiles. Each tile is an anonymous
 * MenuItem2 whose onSelect opens another screen, launches another app, shows a dialog or resets
 * the activation. onCreate sets the layout and then calls initViews, which fills menuItems,
 * attaches MenuAdapter and prepares the progress dialog and Handler used by the database refresh.
 * The adapter and every MenuItemHolder read the outer menuItems list directly, so list position is
 * the only link between a tile and its action. A refresh runs from showUpdateConfirm through
 * DatabaseUpdater and ends in either a restart of this activity or showUpdateResult.
 */
package com.torrolia.videoplayertannan;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class MainMenuActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * One tile of the grid. MenuItemHolder.bind draws title and iconRes, and onSelect runs when
     * the tile is tapped. Each instance built in initViews supplies its own onSelect.
     */
    abstract class MenuItem2{
        public int id;
        public String title;
        public int iconRes;
        public abstract void onSelect();
    }

    /**
     * Holds the views of one tile and remembers which list index it was last bound to, because
     * RecyclerView reuses holders for different positions.
     */
    class MenuItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private LinearLayout holder;
        private ImageView iconView;
        private TextView titleView;
        /**
         * Reset on every bind. The click handler uses it to find the item, so it must match the
         * index the holder currently shows.
         */
        private int position;

        public MenuItemHolder(View itemView) {
            super(itemView);
            holder = (LinearLayout) itemView.findViewById(R.id.holder);
            iconView = (ImageView) itemView.findViewById(R.id.img_item);
            titleView = (TextView) itemView.findViewById(R.id.txt_title);
            // The click listener sits on the inner LinearLayout found by R.id.holder, so only taps
            // inside that layout select the tile.
            holder.setOnClickListener(this);
        }

        public void bind(int position){
            this.position = position;
            iconView.setImageResource(menuItems.get(position).iconRes);
            titleView.setText(menuItems.get(position).title);
        }

        @Override
        public void onClick(View view) {
            // Looks up the item when the click happens instead of keeping a reference, so the
            // action follows the holder's latest binding.
            menuItems.get(position).onSelect();
        }
    }

    /**
     * Untyped adapter over the outer menuItems. It only ever creates MenuItemHolder instances,
     * which is why onBindViewHolder can cast without a check.
     */
    class MenuAdapter extends RecyclerView.Adapter{

        @Override
        public int getItemCount() {
            // Logs the size every time RecyclerView asks for the count.
            Log.i("Items Count: ", "" + menuItems.size());
            return menuItems.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((MenuItemHolder) holder, position);
        }

        public void bindHolder(MenuItemHolder holder, int position){
            holder.bind(position);
        }

        public MenuItemHolder createHolder(ViewGroup parent, int viewType){
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // attachToRoot is false because RecyclerView adds the item view to the parent itself.
            // The parent is still passed so the layout params of main_menu_item are resolved
            // against it.
            View itemView = inflater.inflate(R.layout.main_menu_item, parent, false);
            return new MenuItemHolder(itemView);
        }
    }

    private ImageButton backButton;
    private RecyclerView menuRecyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private MenuAdapter adapter;
    private List<MenuItem2> menuItems;
    private ProgressDialog progressDialog;
    private Handler handler;
    private AlertDialog alertDialog;
    private TextView expireDateText;

    /**
     * Reports a database update result in an alert. Both outcomes use the same title and differ
     * only in the message text.
     */
    private void showUpdateResult(Boolean success){
        String confirmTitle;
        String confirmText;

        // Closes the progress dialog opened by the Yes handler in showUpdateConfirm before the
        // result alert appears.
        progressDialog.dismiss();

        if (success){
            confirmTitle = MyApplication.getAppContext().getString(R.string.txt_database_update);
            confirmText = MyApplication.getAppContext().getString(R.string.txt_database_updated_successfully);
        }
        else{
            confirmTitle = MyApplication.getAppContext().getString(R.string.txt_database_update);
            confirmText = MyApplication.getAppContext().getString(R.string.txt_database_update_error);
        }

        // showAlert only builds the dialog and stores it in alertDialog, so it has to run before
        // the show call that follows.
        showAlert(confirmTitle, confirmText);
        alertDialog.show();
    }
    /**
     * Builds an OK-only cancelable dialog with a custom title view but does not show it. It
     * replaces any earlier dialog held in alertDialog.
     */
    private void showAlert(String alertTitle, String alertText){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(alertTitle)
                .setMessage(alertText)
                .setCancelable(true);

        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // The title text goes both to setTitle and onto the inflated view, and setCustomTitle
        // makes the inflated view the one displayed.
        View titleView = View.inflate(this, R.layout.alert_title, null);
        TextView txtTitle = (TextView) titleView.findViewById(R.id.txtTitle);
        txtTitle.setText(alertTitle);
        builder.setCustomTitle(titleView);

        alertDialog = builder.create();
    }
    /**
     * Must run after setContentView. It creates every tile, fixes their grid order, wires the back
     * button and prepares the refresh helpers.
     */
    private void initViews(){
        expireDateText = (TextView) findViewById(R.id.txt_expire_date);
        // Reads the expiry value from the ActivationInfo singleton once, so the text stays as it
        // is until the activity is recreated.
        expireDateText.setText("Expires on: " + ActivationInfo.getInstance().expire);

        menuItems = new ArrayList<>();

        MenuItem2 moviesMenuItem = new MenuItem2() {
            @Override
            public void onSelect() {
                Intent intent = new Intent(getApplicationContext(), NMoviesActivity.class);
                // Four tiles open NMoviesActivity, and only this PARENT_CATEGORY value differs
                // between them. It decides what that screen lists.
                intent.putExtra("PARENT_CATEGORY", 3);
                startActivity(intent);

            }
        };

        moviesMenuItem.id = 1;
        moviesMenuItem.title = "Movies";
        moviesMenuItem.iconRes = R.mipmap.ic_dv_movies;


        MenuItem2 seriesMenuItem = new MenuItem2() {
            @Override
            public void onSelect() {
                Intent intent = new Intent(getApplicationContext(), NSeriesesActivity.class);
                // NSeriesesActivity receives a REQUEST extra rather than PARENT_CATEGORY.
                intent.putExtra("REQUEST", -2);
                startActivity(intent);
            }
        };

        seriesMenuItem.id = 2;
        seriesMenuItem.title = "Series";
        seriesMenuItem.iconRes = R.mipmap.ic_dv_movies_series;

        MenuItem2 theatersMenuItem = new MenuItem2() {
            @Override
            public void onSelect() {
                Intent intent = new Intent(getApplicationContext(), NMoviesActivity.class);
                intent.putExtra("PARENT_CATEGORY", 23);
                startActivity(intent);

            }
        };

        theatersMenuItem.id = 3;
        theatersMenuItem.title = "Theaters";
        theatersMenuItem.iconRes = R.mipmap.ic_dv__theaters;

        MenuItem2 wrestlingMenuItem = new MenuItem2() {
            @Override
            public void onSelect() {
                Intent intent = new Intent(getApplicationContext(), NMoviesActivity.class);
                intent.putExtra("PARENT_CATEGORY", 22);
                startActivity(intent);
            }
        };

        wrestlingMenuItem.id = 4;
        wrestlingMenuItem.title = "Wrestiling";
        wrestlingMenuItem.iconRes = R.mipmap.ic_dv_wretling;

        MenuItem2 resetItem = new MenuItem2() {
            @Override
            public void onSelect() {
                // Clears the stored activation code and goes back to the start screen
                getSharedPreferences("RSP", Context.MODE_APPEND).edit().putBoolean("REMEMBER_ME", false).apply();
                MyApplication.settings.updateMetaValue("activation_code", "null");
                Intent intent = new Intent(MainMenuActivity.this, StartActivity.class);
                // The menu is finished before the start screen is launched, so StartActivity
                // replaces this screen.
                finish();
                startActivity(intent);
            }
        };

        resetItem.id = 6;
        resetItem.title = "Reset";
        resetItem.iconRes = R.mipmap.ic_dv_refresh;


        MenuItem2 settingsMenuItem = new MenuItem2() {
            @Override
            public void onSelect() {
                Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
                startActivity(intent);
            }
        };

        settingsMenuItem.id = 7;
        settingsMenuItem.title = "Settings";
        settingsMenuItem.iconRes = R.mipmap.ic_dv_settings;

        MenuItem2 exitMenuItem = new MenuItem2() {
            @Override
            public void onSelect() {
                AppUtils.showConfirm(MainMenuActivity.this, "Exit", "Are you sure you want to exit?", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Yes closes this menu and also the activity held in
                        // MyApplication.masterActivity. No only dismisses the dialog.
                        finish();
                        MyApplication.masterActivity.finish();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
            }
        };

        exitMenuItem.id = 8;
        exitMenuItem.title = "Exit";
        exitMenuItem.iconRes = R.mipmap.ic_dv_exit;

        MenuItem2 lockMenuItem = new MenuItem2() {
            @Override
            public void onSelect() {
                final PasswordDialog dialog = new PasswordDialog();
                Bundle bundle = new Bundle();
                // The mode value reaches PasswordDialog through its arguments bundle, and the
                // callback reports whether the entered password was accepted.
                bundle.putInt("mode", 0);
                dialog.setArguments(bundle);
                dialog.setCallback(new PasswordDialog.PasswordCallback() {
                    @Override
                    public void onResult(boolean result) {

                        // Only a true result opens LockMoviesDialog. A false result shows a toast
                        // and nothing more.
                        if (result){
                            LockMoviesDialog dialog = new LockMoviesDialog();
                            dialog.setOnMoviesLockConfirmListener(new LockMoviesDialog.OnMoviesLockConfirmListener() {
                                @Override
                                public void onConfirm() {

                                }
                            });
                            dialog.show(getSupportFragmentManager(), "lock_packages");
                        }
                        else
                            Toast.makeText(getApplicationContext(), "Wrong Password", Toast.LENGTH_LONG).show();
                    }
                });
                dialog.show(getSupportFragmentManager(), "password_fragment");

            }

        };

        lockMenuItem.id = 9;
        lockMenuItem.title = "Lock";
        lockMenuItem.iconRes = R.mipmap.ic_dv_lock;

        MenuItem2 refreshMenuItem = new MenuItem2() {
            @Override
            public void onSelect() {
                // Only asks for confirmation here. The update itself starts from the Yes button of
                // that dialog.
                showUpdateConfirm();
            }
        };

        refreshMenuItem.id = 10;
        refreshMenuItem.title = "Refresh";
        refreshMenuItem.iconRes = R.mipmap.ic_dv_refresh;

        MenuItem2 allChannelsMenuItem = new MenuItem2() {
            @Override
            public void onSelect() {
                Intent intent = new Intent(getApplicationContext(), NAFChannelsActivity.class);
                startActivity(intent);
            }
        };

        allChannelsMenuItem.id = 11;
        allChannelsMenuItem.title = "Search";
        allChannelsMenuItem.iconRes = R.mipmap.ic_dv_search;

        MenuItem2 recordingsMenuItem = new MenuItem2() {
            @Override
            public void onSelect() {
                startActivity(new Intent(MainMenuActivity.this, RecordingsActivity.class));

            }
        };

        recordingsMenuItem.id = 12;
        recordingsMenuItem.title = "Recordings";
        recordingsMenuItem.iconRes = R.mipmap.ic_dv_recordings;

        MenuItem2 youtubeMenuItem = new MenuItem2() {
            @Override
            public void onSelect() {
                // getLaunchIntentForPackage returns null when the package is not installed or has
                // no launchable activity, and in that case the tile does nothing.
                Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage("com.google.android.youtube");
                if (LaunchIntent != null)
                    startActivity(LaunchIntent);

            }
        };

        youtubeMenuItem.id = 13;
        youtubeMenuItem.title = "Youtube";
        youtubeMenuItem.iconRes = R.mipmap.ic_dv_youtube;

        MenuItem2 moviesSeriesMenuItem = new MenuItem2() {
            @Override
            public void onSelect() {
                Intent intent = new Intent(MainMenuActivity.this, NMoviesActivity.class);
                intent.putExtra("PARENT_CATEGORY", 91);
                startActivity(intent);

            }
        };

        moviesSeriesMenuItem.id = 15;
        moviesSeriesMenuItem.title = "Movies Series";
        moviesSeriesMenuItem.iconRes = R.mipmap.ic_dv_movies_series;

        MenuItem2 movizlandMenuItem = new MenuItem2() {
            @Override
            public void onSelect() {
                // Unlike the tile above, this one has no null check and relies on an exception
                // from the launch. When that fails, the catch offers to open the download address
                // from UrlConfig.apkUrl instead.
                try {
                    Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage("com.movizland.movizland");
                    startActivity(LaunchIntent);
                }
                catch (Exception e){
                    AppUtils.showConfirm(MainMenuActivity.this, "Movies Land",  "This application is not installed on your device, do you want to install it?",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A VIEW intent carrying the URL hands it to whichever installed app
                            // handles that address.
                            String url = new UrlConfig().apkUrl;
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(url));
                            startActivity(i);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                }
            }
        };

        movizlandMenuItem.id = 16;
        movizlandMenuItem.title = "Movizland";
        movizlandMenuItem.iconRes = R.mipmap.ic_dv_movizland;

        MenuItem2 requiredMenuItem = new MenuItem2() {
            @Override
            public void onSelect() {
                UserDemandDialog dialog = new UserDemandDialog();
                dialog.show(getSupportFragmentManager(), "user_demand");

            }
        };

        requiredMenuItem.id = 17;
        requiredMenuItem.title = "User Demands";
        requiredMenuItem.iconRes = R.mipmap.ic_dv_user_demands;

        // The order of these add calls is the grid order. With five columns the fifteen items fill
        // three rows, and the first row holds this item and the next four.
        menuItems.add(movizlandMenuItem);

        menuItems.add(moviesMenuItem);
        menuItems.add(moviesSeriesMenuItem);
        menuItems.add(seriesMenuItem);
        menuItems.add(theatersMenuItem);
        menuItems.add(wrestlingMenuItem);
        menuItems.add(youtubeMenuItem);
        menuItems.add(recordingsMenuItem);
        menuItems.add(resetItem);
        menuItems.add(requiredMenuItem);

        menuItems.add(allChannelsMenuItem);
        menuItems.add(refreshMenuItem);
        menuItems.add(lockMenuItem);
        menuItems.add(settingsMenuItem);

        menuItems.add(exitMenuItem);

        backButton = (ImageButton) findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);

        menuRecyclerView = (RecyclerView) findViewById(R.id.rv_menu);
        layoutManager =new GridLayoutManager(this, 5);
        adapter = new MenuAdapter();

        menuRecyclerView.setLayoutManager(layoutManager);
        // The adapter is attached only after menuItems is filled, so the first count it reports is
        // already fifteen.
        menuRecyclerView.setAdapter(adapter);

        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Updating Channels List...");
        // The dialog can't be cancelled, so it stays up while the update runs. It is closed only
        // by the success runnable or by showUpdateResult.
        progressDialog.setCancelable(false);

        // Created on the main thread during onCreate, so runnables posted to it run on the main
        // thread. The update callbacks rely on this to touch dialogs.
        handler = new Handler();
    }

    /**
     * Asks before refreshing. Yes shows the progress dialog and starts a DatabaseUpdater, and No
     * just closes the prompt.
     */
    final void showUpdateConfirm(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.txt_update)
                .setMessage(R.string.txt_database_update_confirm)
                .setCancelable(true);


        builder.setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                progressDialog.show();


                DatabaseUpdater updater = new DatabaseUpdater(new DatabaseUpdater.UpdateListener() {
                    @Override
                    public void onSuccess() {
                        // Posting through handler keeps the UI work on the main thread, whichever
                        // thread calls onSuccess.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Restarts this screen with its own intent, so initViews runs
                                // again and the menu and expiry text are rebuilt. The progress
                                // dialog is dismissed before the activity finishes.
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
                                // On failure the activity stays open, and showUpdateResult closes
                                // the progress dialog and shows the error message.
                                showUpdateResult(false);
                            }
                        });

                    }
                });

                updater.start();

            }
        });

        builder.setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        View titleView = View.inflate(this, R.layout.alert_title, null);
        TextView txtTitle = (TextView) titleView.findViewById(R.id.txtTitle);

        // The text set here is what the user sees, because the custom title view replaces the
        // builder's setTitle text.
        txtTitle.setText(R.string.txt_database_update);

        builder.setCustomTitle(titleView);

        AlertDialog dialog = builder.create();
        dialog.show();

    }

    @Override
    public void onClick(View v) {
        // In the shown code only the back button registers this listener. Any other id falls
        // through the switch and does nothing.
        switch(v.getId()){
            case R.id.btn_back:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu);

        // initViews depends on the content view being set first, since every findViewById in it
        // looks up views from activity_main_menu.
        initViews();
    }
}
