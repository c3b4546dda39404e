/*
 * Shows a four-column grid of either the latest movies or the latest series, chosen by the
 * PARENT_CATEGORY extra: -1 picks movies, -2 picks series, and any other value leaves the grid
 * without an adapter and loads nothing. onCreate picks the adapter and registers a MovieRepository
 * listener, and onStart then asks the repository to load. The listener swaps in the delivered list
 * and tells the adapter to redraw. Neither adapter holds data of its own; each reads the
 * activity's movies or series field on every call. Tapping a tile opens the movie's details or the
 * series screen, passing the item's fields as extras.
 */
package com.torrolia.videoplayertannan;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

    public class LatestActivity extends android.support.v7.app.AppCompatActivity implements View.OnClickListener {
        private RecyclerView recyclerView;
        private ImageButton btnBack;
        private TextView txtTitle;
        private GridLayoutManager layoutManager;
        private LatestActivity.MovieAdapter movieAdapter;
        private SeriesAdapter seriesAdapter;
        private VolleyManager volleyManager;
        private com.android.volley.toolbox.ImageLoader imageLoader;
        private List<MovieItem> movies;
        private List<com.torrolia.videoplayertannan.Category> series;
        private int lastAnimatedPosition = -1;
        /**
         * Holds the PARENT_CATEGORY extra: -1 means latest movies and -2 latest series. Both
         * onCreate and onStart branch on it.
         */
        private int parentCategory = 0;
        private MovieRepository loader;

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btn_back) {
                this.finish();
            }
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            this.setContentView(R.layout.activity_latest);
            this.recyclerView = (RecyclerView)this.findViewById(R.id.rv_items);
            this.txtTitle = (TextView)this.findViewById(R.id.txt_title);
            // Defaults to 0 when the extra is missing, which matches neither branch below.
            this.parentCategory = getIntent().getIntExtra("PARENT_CATEGORY", 0);

            this.btnBack = (ImageButton)this.findViewById(R.id.btn_back);
            this.btnBack.setOnClickListener(this);

            this.volleyManager = VolleyManager.getInstance();
            this.imageLoader = VolleyManager.getInstance().getImageLoader();
            this.loader = new MovieRepository();
            // Four tiles per row, whichever list is shown.
            this.layoutManager = new GridLayoutManager(this, 4);
            this.recyclerView.setLayoutManager(this.layoutManager);

            if (this.parentCategory == -1) {
                this.txtTitle.setText("Latest Movies");
                // The empty list lets the adapter report zero items until the first load arrives.
                this.movies = new ArrayList<>();
                this.movieAdapter = new LatestActivity.MovieAdapter();
                this.recyclerView.setAdapter(this.movieAdapter);
                // The listener replaces the field with the delivered list rather than copying into
                // it. The adapter reads the field on each call, so it sees the new items once
                // notified.
                this.loader.setMovieListListener((List<MovieItem> movies) -> {
                    LatestActivity.this.movies.clear();
                    LatestActivity.this.movies = movies;
                    LatestActivity.this.movieAdapter.notifyDataSetChanged();
                });
            }
            else if (this.parentCategory == -2) {
                this.txtTitle.setText("Latest Series");
                // Starts empty for the same reason as the movie list; the listener below replaces
                // it with the delivered categories.
                this.series = new ArrayList<>();
                this.seriesAdapter = new SeriesAdapter();
                this.recyclerView.setAdapter(this.seriesAdapter);
                this.loader.setCategoriesListener((List<com.torrolia.videoplayertannan.Category> series) -> {
                    LatestActivity.this.series = series;
                    LatestActivity.this.seriesAdapter.notifyDataSetChanged();
                });
            }
        }

        @Override
        protected void onStart() {
            super.onStart();

            // Loading runs on every start, not only on creation. Returning to this screen from a
            // details screen fetches the list again, and the listener refreshes the grid.
            if (this.parentCategory == -1) {
                this.loader.loadLatestMovies();
            } else if (this.parentCategory == -2) {
                this.loader.loadLatestSeries();
            }
        }

        /**
         * Reads LatestActivity.movies directly, so item count and binding follow whatever list the
         * field holds at that moment. Creating and binding holders is delegated to the outer
         * activity.
         */
        class MovieAdapter extends RecyclerView.Adapter {
            @Override
            public int getItemCount() {
                return LatestActivity.this.movies.size();
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType ) {
                return LatestActivity.this.createMovieViewHolder(parent, viewType);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder,
                                         int i) {
                // The cast holds because createMovieViewHolder is where this adapter gets its
                // holders.
                LatestActivity.this.bindMovie((MovieViewHolder)holder, i);
            }
        }

        /**
         * Mirrors MovieAdapter for the series field, but binds by position and lets the holder
         * fetch the Category itself.
         */
        class SeriesAdapter extends RecyclerView.Adapter {
            @Override
            public int getItemCount() {
                return LatestActivity.this.series.size();
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType ) {
                return LatestActivity.this.createSeriesViewHolder(parent, viewType);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
                LatestActivity.this.bindSeries((SeriesViewHolder)holder, i);
            }
        }

        private LatestActivity.MovieViewHolder createMovieViewHolder( ViewGroup parent, int viewType ) {
            // Inflating with the parent but attachToRoot false gives the item layout params from
            // the RecyclerView and leaves attaching to it.
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.movie_list_item, parent, false);
            return new LatestActivity.MovieViewHolder(v);
        }

        private void bindMovie( LatestActivity.MovieViewHolder holder, int position ) {
            holder.bind(LatestActivity.this.movies.get(position));
        }

        /**
         * One grid tile for a movie. It keeps the bound MovieItem so a tap can pass its fields on,
         * and the pending image request so it can be cancelled when the tile is reused.
         */
        private class MovieViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private TextView imageTitle;
            private ImageView image;
            private MovieItem movieItem;
            private int position = 0;
            private com.android.volley.toolbox.ImageLoader.ImageContainer imageRequest;
            public MovieViewHolder( View itemView ) {
                super(itemView);
                this.image = (ImageView)itemView.findViewById(R.id.image);
                this.imageTitle = (TextView)itemView.findViewById(R.id.txtTitle);
                ((FrameLayout)itemView.findViewById(R.id.holder)).setOnClickListener(this);
            }


            public void bind( MovieItem movieItem ) {
                this.movieItem = movieItem;
                this.imageTitle.setText(movieItem.title);
                String imageURL = movieItem.icon;
                LatestActivity.this.imageLoader = LatestActivity.this.volleyManager.getImageLoader();
                if (this.imageRequest != null) {
                    this.imageRequest.cancelRequest();//the row shows another movie now
                }
                // Volley's ImageLoader may call onResponse at once with isImmediate true and a
                // null bitmap when the image is not cached. That blanks the tile until the real
                // bitmap arrives in a second call.
                this.imageRequest = LatestActivity.this.imageLoader.get(imageURL, new com.android.volley.toolbox.ImageLoader.ImageListener()
                {
                    @Override
                    public void onResponse( com.android.volley.toolbox.ImageLoader.ImageContainer response , boolean isImmediate)
                    {
                        image.setImageBitmap(response.getBitmap());
                    }
                    @Override
                    public void onErrorResponse( com.android.volley.VolleyError error )
                    {

                    }
                });
            }

            @Override
            public void onClick( View v ) {
                // The extras carry what MovieDetailsActivity is given about the movie; the
                // extraInfo field travels under the MOVIE_URL key.
                Intent i = new Intent(LatestActivity.this, MovieDetailsActivity.class);
                i.putExtra("MOVIE_ID", this.movieItem.id);
                i.putExtra("MOVIE_TITLE", this.movieItem.title);
                i.putExtra("MOVIE_IMAGE_URL", this.movieItem.icon);
                i.putExtra("MOVIE_URL", this.movieItem.extraInfo);
                i.putExtra("CATEGORY_ID", this.movieItem.catId);
                LatestActivity.this.startActivity(i);
            }
        }

        private SeriesViewHolder createSeriesViewHolder(ViewGroup parent, int viewType )
        {
            // This inflates through the system LayoutInflater service, but with the same
            // movie_list_item layout and attach-to-root false, so series tiles look like movie
            // tiles.
            LayoutInflater inflater = (LayoutInflater)LatestActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.movie_list_item, parent, false);
            return new SeriesViewHolder(view);
        }

        public void bindSeries( SeriesViewHolder holder, int position ) {
            holder.bind(position);
        }

        /**
         * One grid tile for a series. It stores the Category it shows, so a tap can open
         * SeriesActivity with that category's id, name and image.
         */
        private class SeriesViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private TextView imageTitle;
            private ImageView image;
            private int position;
            public com.torrolia.videoplayertannan.Category series;
            private com.android.volley.toolbox.ImageLoader.ImageContainer imageRequest;
            public SeriesViewHolder( View itemView ) {
                super(itemView);
                this.image = (ImageView)itemView.findViewById(R.id.image);
                this.imageTitle = (TextView)itemView.findViewById(R.id.txtTitle);
                ((FrameLayout)itemView.findViewById(R.id.holder)).setOnClickListener(this);
            }
            /**
             * Looks the Category up by position in the activity's current series list. The
             * position stays within that list's size because RecyclerView bounds it by the
             * adapter's getItemCount.
             */
            public void bind(int position) {
                this.series = LatestActivity.this.series.get(position);
                this.imageTitle.setText(this.series.name);
                this.position = position;
                String imageURL = LatestActivity.this.series.get(position).imageSource;
                if (this.imageRequest != null) {
                    this.imageRequest.cancelRequest();//the row shows another series now
                }
                // Same Volley caching behaviour as the movie tile: a first immediate call with a
                // null bitmap may clear the image before the download finishes.
                this.imageRequest = LatestActivity.this.volleyManager.getImageLoader().get(imageURL, new com.android.volley.toolbox.ImageLoader.ImageListener()
                {
                    @Override
                    public void onResponse( com.android.volley.toolbox.ImageLoader.ImageContainer response , boolean isImmediate)
                    {
                        image.setImageBitmap(response.getBitmap());
                    }
                    @Override
                    public void onErrorResponse( com.android.volley.VolleyError error )
                    {

                    }
                });
            }

            @Override
            public void onClick( View v ) {
                Intent i = new Intent(LatestActivity.this, SeriesActivity.class);
                // The series is identified to the next screen by its categoryId, passed as
                // SERIES_ID.
                i.putExtra("SERIES_ID", series.categoryId);
                i.putExtra("SERIES_TITLE", series.name);
                i.putExtra("SERIES_IMAGE_URL", this.series.imageSource);
                LatestActivity.this.startActivity(i);
            }
        }
    }
