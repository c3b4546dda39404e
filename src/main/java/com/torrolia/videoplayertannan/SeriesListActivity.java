/*
 * Shows the series under one parent category as a five-column grid, where each cell has a title
 * and an image. The parent id comes from the PARENT_CATEGORY intent extra and goes to
 * MovieRepository, whose listener swaps in the loaded Category list and refreshes the adapter. An
 * image source that starts with "http" is fetched through the shared Volley image loader; any
 * other source is decoded as Base64 image data in place. Tapping a cell opens SeriesActivity with
 * the series id, the parent id, the title and the image source.
 */
package com.torrolia.videoplayertannan;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import me.grantland.widget.AutofitTextView;

public class SeriesListActivity extends android.support.v7.app.AppCompatActivity {

    private VolleyManager volleyManager;
    private com.android.volley.RequestQueue requestQueue;
    UrlConfig serverUrls;

    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private SeriesAdapter adapter;
    /**
     * Starts empty so the grid shows no cells until the repository answers; the listener then
     * replaces the whole list.
     */
    private List<Category> seriesList;

    private MovieRepository categoryLoader;

    private int parentCategory = 0;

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

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_series_list);

        // Get volley Request Queue
        volleyManager = VolleyManager.getInstance();
        requestQueue = volleyManager.getRequestQueue();
        serverUrls = new UrlConfig();

        seriesList = new ArrayList<>();
        recyclerView = (RecyclerView) findViewById(R.id.rv_movies);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 5));
        adapter = new SeriesAdapter();
        recyclerView.setAdapter(adapter);

        categoryLoader = new MovieRepository();
        // The listener is set before loadSeries is called, so a result that comes back at once is
        // not lost.
        categoryLoader.setCategoriesListener(new MovieRepository.OnCategoriesListener() {
            @Override
            public void onCategoriesLoaded(List<Category> categories) {
                // The repository's list itself is kept, so the adapter reads it from now on.
                seriesList = categories;
                recyclerView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
        });

        // Defaults to 0 when the extra is missing; it is also passed on to SeriesActivity.
        parentCategory = getIntent().getIntExtra("PARENT_CATEGORY", 0);
        categoryLoader.loadSeries(parentCategory);
        setupToolbar();

    }

    /**
     * Row count and contents come from seriesList, which is replaced once loading is done.
     */
    class SeriesAdapter extends RecyclerView.Adapter<SeriesViewHolder> {

        @Override
        public SeriesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return myCreateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(SeriesViewHolder holder, int position) {
            myBindViewHolder(holder,position);
        }

        @Override
        public int getItemCount() {
            return  seriesList.size();
        }



        public void myBindViewHolder(SeriesViewHolder holder, int position)       {
            holder.bind(position);
        }
        public SeriesViewHolder myCreateViewHolder(ViewGroup viewGroup, int viewType) {
            LayoutInflater inflater = (LayoutInflater)  getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            View view = inflater.inflate( R.layout.series_list_item, viewGroup, false );
            return new SeriesViewHolder(view);
        }


    }
    private class SeriesViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        public ImageView imageView;
        public AutofitTextView titleView;
        private int position;
        /**
         * The pending image load for this cell, kept so that a later bind can cancel it.
         */
        private com.android.volley.toolbox.ImageLoader.ImageContainer imageRequest;
        public SeriesViewHolder(View root) {
            super(root);
            imageView =  (ImageView) root.findViewById(R.id.image);
            titleView = (AutofitTextView) root.findViewById(R.id.txtTitle);
            FrameLayout frameLayout = (FrameLayout) root.findViewById(R.id.holder);
            frameLayout.setOnClickListener(this);
        }

        public void bind(int position) {
            titleView.setText(seriesList.get(position).name);
            this.position = position;
            // The image is either a URL or Base64-encoded image data
            String imageSource = seriesList.get(position).imageSource;
            if (imageRequest != null) {
                imageRequest.cancelRequest(); // the holder shows another series now
            }
            // The prefix also matches "https" URLs.
            if (imageSource.startsWith("http")) {
                imageRequest = volleyManager.getImageLoader().get(imageSource, new com.android.volley.toolbox.ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(com.android.volley.toolbox.ImageLoader.ImageContainer response, boolean isImmediate) {
                        // The image loader can answer at once with a null bitmap when the image is
                        // not cached yet, which clears the previous picture until the real one
                        // arrives.
                        imageView.setImageBitmap(response.getBitmap());

                    }

                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError error) {

                    }
                });
            } else {
                try {
                    // Bad Base64 throws and is caught below; bytes that are not an image give a
                    // null bitmap, which leaves the cell blank.
                    byte[] base64Bytes = Base64.decode(imageSource, Base64.DEFAULT);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(base64Bytes, 0, base64Bytes.length);
                    imageView.setImageBitmap(bitmap);
                } catch (Exception ex) {
                    // Clears any picture left from a series that was shown in this holder before.
                    imageView.setImageBitmap(null);
                }

            }
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(SeriesListActivity.this, SeriesActivity.class);
            intent.putExtra("SERIES_ID", seriesList.get(position).categoryId);
            // The parent category goes along with the series id.
            intent.putExtra("SERIES_Parent_ID", parentCategory);
            intent.putExtra("SERIES_TITLE", seriesList.get(position).name);
            intent.putExtra("SERIES_IMAGE_URL", seriesList.get(position).imageSource);
            startActivity(intent);
        }
    }
}
