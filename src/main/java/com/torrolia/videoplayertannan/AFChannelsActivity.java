/*
 * Shows a channel list in a ChannelsFragment for a category id handed in by the starting intent,
 * lets the toolbar search box filter that list as the user types, and paints a background chosen
 * from settings. onCreate builds the fragment before the menu exists, so channelFragment is
 * already set when onCreateOptionsMenu wires the SearchView to this activity's query callbacks.
 * The exit button finishes the activity.
 */
package com.torrolia.videoplayertannan;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;

import java.io.IOException;

public class AFChannelsActivity extends AppCompatActivity implements SearchView.OnQueryTextListener, View.OnClickListener {

    /**
     * Replaced on each showChannels call; the search callbacks filter whichever fragment was
     * created last.
     */
    private ChannelsFragment channelFragment;
    private Toolbar toolbar;
    private Button exitButton;
    private SearchView searchView;
    private ImageView backgroundImage;
    /**
     * Category id read from the "REQUEST" extra; it is -1 when the extra is absent, and
     * ChannelsActivity's favorites button sends -2.
     */
    private int requestCode;

    /**
     * Builds a fresh fragment, passes cid under the "CID" argument key, and swaps it into
     * channels_holder, dropping any fragment already placed there.
     */
    private void showChannels(int cid) {
        // Show channels for the current category
        channelFragment = new ChannelsFragment();
        channelFragment.setContext(this);
        Bundle args = new Bundle();
        args.putInt("CID", cid);
        channelFragment.setArguments(args);
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        trans.replace(R.id.channels_holder, channelFragment);
        trans.commit();
    }

    private void showDefaultBackground() {
        backgroundImage.setImageResource(R.drawable.main_background);
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Submit and every keystroke run the same filter, so the list narrows live; returning true
        // tells the SearchView the query was handled.
        channelFragment.filterChannels(s);
        return true;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        channelFragment.filterChannels(s);
        return true;
    }

    public void setupToolbar() {

        //Initializing the toolbar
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

    @Override
    public void onClick(View v) {
        // Only the exit button registers this listener, so this id check is the single case that
        // does anything.
        if (v.getId() == exitButton.getId()) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_afchannels);

        backgroundImage = (ImageView) findViewById(R.id.activityBG);
        exitButton = (Button) findViewById(R.id.btn_exit);
        exitButton.setOnClickListener(this);

        //getting the request code from the previous activity
        Intent priorIntent = getIntent();
        requestCode = priorIntent.getIntExtra("REQUEST", -1);

        // The fragment must exist before onCreateOptionsMenu attaches the search listener, which
        // forwards every query to it.
        showChannels(this.requestCode);
        setupToolbar();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_afchannels, menu);

        //Regist search support
        MenuItem searchItem = menu.findItem(R.id.action_search);
        searchView = null;
        if (searchItem != null) {
            // getActionView yields the search widget declared on the menu item; the no-extract
            // flag keeps the keyboard from switching to full-screen editing in landscape.
            searchView = (SearchView) searchItem.getActionView();
            searchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        }
        if (searchView != null) {
            searchView.setOnQueryTextListener(this);
            searchView.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // The settings item is consumed with no action; any other id goes to the default handling.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reread on every resume, so a background changed elsewhere appears when the user returns
        // here.
        String bgImage = MyApplication.settings.getMetaValue("bg");
        // A trimmed value exactly four characters long selects the bundled image; anything else is
        // parsed as a content Uri and decoded into a bitmap.
        if (bgImage.trim().length() == 4) {
            showDefaultBackground();
        } else {
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.parse(bgImage));
                backgroundImage.setImageBitmap(bitmap);
            } catch (IOException e) {
                // A Uri that cannot be read falls back to the bundled image.
                showDefaultBackground();
                e.printStackTrace();
            }
        }
    }

}
