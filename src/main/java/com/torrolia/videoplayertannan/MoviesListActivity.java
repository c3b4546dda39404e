/*
 * Shows one movie category screen: a side list of subcategories next to a four-column poster grid.
 * onCreate reads PARENT_CATEGORY from the intent. It asks one MovieRepository for that category's
 * movies and a second one for its subcategories. Each listener replaces the activity's list field
 * and then attaches its adapter. The adapters read those fields directly, so swapping the field
 * and calling notifyDataSetChanged is what refreshes the view. Tapping a subcategory either
 * reloads the grid through the same movie repository or opens SeriesActivity, and tapping a poster
 * opens MovieDetailsActivity with the movie's fields as extras.
 */
package com.torrolia.videoplayertannan;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.grantland.widget.AutofitTextView;

public class MoviesListActivity extends FragmentActivity {

    private RecyclerView categoriesRecyclerView;
    private RecyclerView moviesRecyclerView;

    /**
     * Replaced wholesale by the categories listener. CategoryAdapter counts and binds from
     * whatever list this field holds at that moment, so it has to stay non-null while the adapter
     * is attached.
     */
    private List<Category> categories;
    private List<MovieItem> movies;

    private MovieAdapter moviesAdapter;

    CategoryAdapter categoriesAdapter;

    private ImageLoader imageLoader;
    private VolleyManager requestManager;

    private ImageView backgroundView;

    /**
     * Category id from the PARENT_CATEGORY extra, 0 when the extra is absent; used for the first
     * movie load, for the subcategory request and for the extra first row of the side list.
     */
    private int parentCategory = 0;

    /**
     * Two separate repositories, so the movie listener and the categories listener each sit on
     * their own instance; every later grid reload reuses movieLoader and therefore the listener
     * set in onCreate.
     */
    private MovieRepository movieLoader;
    private MovieRepository categoryLoader;

    /**
     * Reloads the grid for another category with both remaining filters set to "all"; the result
     * comes back through the movieLoader listener, which swaps in the new list.
     */
    private void loadMovies(int mCat){
        movieLoader.loadMoviesByFilter(mCat,"all","all");
    }

    Bundle savedInstanceState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movies_list);

        this.savedInstanceState = savedInstanceState;

        backgroundView = (ImageView) findViewById(R.id.activityBG);

        requestManager = VolleyManager.getInstance();
        imageLoader = VolleyManager.getInstance().getImageLoader();

        moviesRecyclerView = (RecyclerView) findViewById(R.id.rv_movies);
        moviesRecyclerView.setLayoutManager(new GridLayoutManager(this, 4));

        movieLoader = new MovieRepository();
        categoryLoader = new MovieRepository();

        this.movies = new ArrayList<>();
        moviesAdapter = new MovieAdapter();

        parentCategory = getIntent().getIntExtra("PARENT_CATEGORY",0);

        // Each load replaces the movies field with the repository's list and then attaches the
        // adapter again; no copy is made because MovieAdapter reads the field. Until the first
        // result arrives the grid has no adapter at all.
        movieLoader.setMovieListListener(new MovieRepository.OnMovieListListener() {
            @Override
            public void onMoviesLoaded(List<MovieItem> mItems) {
                MoviesListActivity.this.movies = mItems;
                Log.i("Movies Count",""+mItems.size());
                moviesRecyclerView.setAdapter(moviesAdapter);
                moviesAdapter.notifyDataSetChanged();
            }
        });

        // Same filter call as loadMovies, issued with the parent category so the grid starts with
        // that category's movies.
        movieLoader.loadMoviesByFilter(parentCategory,"all","all");

        categoriesRecyclerView = (RecyclerView) findViewById(R.id.rv_sub_categories);
        categoriesRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        categoriesAdapter = new CategoryAdapter();

        categories = new ArrayList<>();

        categoryLoader.setCategoriesListener(new MovieRepository.OnCategoriesListener() {
            @Override
            public void onCategoriesLoaded(List<Category> mCats) {

                // The received list object itself is modified below by the insert at index 0, so
                // the repository's list gains the extra row.
                MoviesListActivity.this.categories = mCats;

                // The parent category itself is listed first
                Category currentCategory = new Category();
                currentCategory.categoryId = parentCategory;
                currentCategory.name = getIntent().getStringExtra("PARENT_NAME");

                // Inserting at 0 puts the parent category first, which shifts every subcategory
                // one position later than in the repository's order.
                MoviesListActivity.this.categories.add(0,currentCategory);

                categoriesRecyclerView.setAdapter(categoriesAdapter);
                categoriesAdapter.notifyDataSetChanged();
            }
        });

        categoryLoader.requestMovieSubcategories(parentCategory);

    }

    private void showDefaultBackground(){
        backgroundView.setImageResource(R.drawable.main_background);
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

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * One side-list row. The whole root layout is the click target, and bind stores the Category
     * so that onClick knows which one was pressed.
     */
    private class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private Category item;

        private TextView nameView;
        private LinearLayout rootView;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.txt_channel_name);
            rootView = (LinearLayout) itemView.findViewById(R.id.root);
            rootView.setOnClickListener(this);
        }

        private void bind(Category mItem){
            this.item = mItem;
            nameView.setText(mItem.name);
        }

        @Override
        public void onClick(View v) {
            // Series categories open SeriesActivity without passing the category along; any other
            // category reloads the grid in place, keeping this activity and its side list.
            if (this.item.isSeries){
                Intent intent = new Intent(MoviesListActivity.this,SeriesActivity.class);
                startActivity(intent);
            } else {
                loadMovies(this.item.categoryId);
            }
        }
    }

    /**
     * Both adapters are raw RecyclerView.Adapter subclasses, so onBindViewHolder casts the holder.
     * Each adapter creates only its own holder type, which is what keeps that cast valid.
     */
    class CategoryAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {

            return MoviesListActivity.this.categories.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createCategoryView(parent,viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindCategory((CategoryViewHolder) holder,position);
        }

        public void bindCategory(CategoryViewHolder holder, int position){
            holder.bind(categories.get(position));
        }

        public CategoryViewHolder createCategoryView(ViewGroup parent, int viewType){
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.categories_side_list_item, parent, false);
            return new CategoryViewHolder(itemView);
        }
    }


    /**
     * One poster cell. bind may run many times on the same holder as the grid recycles it, so the
     * holder keeps its pending image request in order to cancel it.
     */
    private class MovieViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public int position = 0;

        public ImageView posterView;
        public AutofitTextView titleView;

        private MovieItem movie;
        private ImageLoader.ImageContainer imageRequest;

        public MovieViewHolder(View itemView) {
            super(itemView);

            posterView = (ImageView) itemView.findViewById(R.id.image);
            titleView = (AutofitTextView) itemView.findViewById(R.id.txtTitle);

            FrameLayout holder = (FrameLayout) itemView.findViewById(R.id.holder);

            // Replaces the holder's layout params in code: full width, height wrapping the
            // content, and 5-pixel top and bottom margins.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 5, 0, 5);

            holder.setLayoutParams(layoutParams);
            holder.setOnClickListener(this);
        }

        public void bind(MovieItem mItem){

            movie = mItem;

            titleView.setText(mItem.title);

            // The icon is either a URL or a Base64 encoded image
            String iconUrl = mItem.icon;

            // Without this cancel, a slow response for the previously bound movie could arrive
            // after this bind and overwrite the new poster.
            if (imageRequest != null){
                imageRequest.cancelRequest();// the holder shows another movie now
            }
            // The prefix check matches both http and https addresses; any other string is treated
            // as Base64 image data.
            if (iconUrl.startsWith("http")){

                imageLoader = requestManager.getImageLoader();

                // Volley's ImageLoader calls onResponse once at once, with a null bitmap when the
                // image is not cached, which clears the old poster; a later call carries the
                // downloaded bitmap. Errors are ignored, so the cell then stays empty.
                imageRequest = imageLoader.get(iconUrl, new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        posterView.setImageBitmap(response.getBitmap());
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }});

            }else{
                try {
                    // Base64.decode throws IllegalArgumentException on malformed input, and
                    // decodeByteArray returns null for bytes that are not an image; in either case
                    // the poster ends up empty.
                    byte[] decodedString = Base64.decode(iconUrl, Base64.DEFAULT);
                    Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    posterView.setImageBitmap(decodedByte);
                }catch (Exception ignored){
                    posterView.setImageBitmap(null);
                }
            }
        }

        @Override
        public void onClick(View v) {

            // Copies the movie's fields one by one. MOVIE_IMAGE_URL may hold either a URL or
            // Base64 data, and MOVIE_URL carries extraInfo.
            Intent detailsIntent = new Intent(MoviesListActivity.this,MovieDetailsActivity.class);
            detailsIntent.putExtra("MOVIE_ID",movie.id);
            detailsIntent.putExtra("MOVIE_TITLE",movie.title);
            detailsIntent.putExtra("MOVIE_IMAGE_URL",movie.icon);
            detailsIntent.putExtra("MOVIE_URL",movie.extraInfo);
            detailsIntent.putExtra("CATEGORY_ID",movie.catId);
            startActivity(detailsIntent);
        }
    }


    class MovieAdapter extends RecyclerView.Adapter{

        @Override
        public int getItemCount() {
            return MoviesListActivity.this.movies.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createMovieView(parent,viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindMovie((MovieViewHolder) holder,position);
        }

        public void bindMovie(MovieViewHolder holder, int position){
            holder.bind(movies.get(position));
        }

        public MovieViewHolder createMovieView(ViewGroup parent, int viewType){
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.movie_list_item, parent, false);
            return new MovieViewHolder(itemView);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Read again on every resume so that a background chosen on another screen shows on
        // return.
        final String background = MyApplication.settings.getMetaValue("bg");

        // A trimmed value exactly four characters long selects the built-in background; any other
        // value is parsed as a content URI, and a URI that cannot be read (IOException) also falls
        // back to the default.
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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
