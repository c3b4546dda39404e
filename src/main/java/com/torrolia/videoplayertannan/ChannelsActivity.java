/*
 * Shows one category's sub-categories in a list beside a ChannelsFragment of channels. Each resume
 * reads the last chosen category id from MyApplication, loads that category and its children from
 * settings, puts the parent first in the list and places a fresh fragment for it; tapping a list
 * row then asks that fragment to load another category. The favorites button opens
 * AFChannelsActivity with request -2, and the categories button finishes back to the caller.
 */
package com.torrolia.videoplayertannan;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.IOException;
import java.util.List;

public class ChannelsActivity extends FragmentActivity implements View.OnClickListener {

    private int categoryId;
    /**
     * Category whose channels are showing; reset to categoryId on each resume and then follows
     * list taps.
     */
    private int currentCategory;
    Bundle savedState;
    private ListView subCategoryList;
    private List<Category> subCategories;
    private ChannelAdapter adapter;
    private ChannelsFragment channelFragment;
    private Category parentCategory;
    private Button categoriesButton;
    private Button nameButton;
    private Button favoritesButton;
    private EditText searchInput;
    private ImageView backgroundImage;

    private void showChannels(int cid) {
        // Show channels for the current category
        channelFragment = new ChannelsFragment();
        // The fragment gets the application context here, whereas AFChannelsActivity passes the
        // activity itself.
        channelFragment.setContext(getApplicationContext());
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
    public void onClick(View v) {
        int vId = v.getId();
        // Only the categories and favorites buttons register this listener; nameButton just
        // displays the category name.
        if (vId == categoriesButton.getId()) {
            finish();
        } else if (vId == favoritesButton.getId()) {
            Intent i = new Intent(getApplicationContext(), AFChannelsActivity.class);
            i.putExtra("REQUEST", -2);
            startActivity(i);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channels);

        this.savedState = savedInstanceState;
        backgroundImage = (ImageView) findViewById(R.id.activityBG);

        categoriesButton = (Button) findViewById(R.id.btn_categories);
        categoriesButton.setOnClickListener(this);

        nameButton = (Button) findViewById(R.id.btn_name);

        favoritesButton = (Button) findViewById(R.id.btn_favorites);
        favoritesButton.setOnClickListener(this);

        searchInput = (EditText) findViewById(R.id.txt_search);

        subCategoryList = (ListView) findViewById(R.id.list_subCatefories);
        subCategoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Relies on onResume having filled subCategories and created channelFragment; the
                // tapped row's category loads into the existing fragment instead of replacing it.
                currentCategory = subCategories.get(position).categoryId;
                channelFragment.loadChannelsForCategory(subCategories.get(position).categoryId);
            }
        });


    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_channels, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Prefixing with "" turns a null meta value into the text "null", whose trimmed length of
        // four selects the bundled image.
        String bgImage = "" + MyApplication.settings.getMetaValue("bg");
        if (bgImage.trim().length() == 4) {
            showDefaultBackground();
        } else {
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.parse(bgImage));
                backgroundImage.setImageBitmap(bitmap);
            } catch (IOException e) {
                showDefaultBackground();
                e.printStackTrace();
            }
        }

        // Read on every resume, so returning here after another category was picked shows that
        // one.
        categoryId = MyApplication.lastCategoryId;
        Log.e("CATEGORY ID ____", "" + MyApplication.lastCategoryId);


        parentCategory = MyApplication.settings.getCategory(categoryId);

        if (parentCategory != null) {
            nameButton.setText(parentCategory.name.toString());
        }

        Log.i("parentCategory", "" + categoryId + " ");
        // The parent is inserted at position 0 below, so the first row shows the parent's own
        // channels; this needs the returned list to accept inserts.
        subCategories = MyApplication.settings.getSubCategories(categoryId);

        /*Add parent category in the sub category list*/
        if (parentCategory != null) {
            subCategories.add(0, parentCategory);
        }

        currentCategory = categoryId;

        Log.i("SubCategoriesCount", "" + subCategories.size() + " ");
        adapter = new ChannelAdapter(this, R.layout.sub_category_list_item, subCategories);

        subCategoryList.setAdapter(adapter);

        // A fragment is placed only when the list has at least one row, that is, when the parent
        // or any sub-category was found.
        if (subCategories != null && subCategories.size() > 0) {
            showChannels(currentCategory);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the selected category under CURRENT_CATEGORY; onResume itself sets
        // currentCategory from lastCategoryId.
        outState.putInt("CURRENT_CATEGORY", currentCategory);
    }

}
