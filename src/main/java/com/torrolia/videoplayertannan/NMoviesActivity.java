/*
 * Shows a browsable movie catalogue: a vertical list of categories beside a three-column grid of
 * movies, with genre and year filter spinners and a Search button placed in the toolbar. onCreate
 * reads the parent category from the intent, then setupToolbar, setupContent and setupFilterViews
 * run in that order. setupContent registers repository callbacks and starts the category request;
 * when categories arrive, the first category's movies are requested, and the movie callback swaps
 * the list the grid adapter reads. Clicking a category reloads movies and filters, and spinner
 * selections call loadMovies with the chosen category, genre and year. Adapters, holders and
 * listeners all share the activity's fields: movies, categories, currentCategoryId and the two
 * first-selection flags.
 */
package com.torrolia.videoplayertannan;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Inner adapters and holders read and write this activity's fields directly, so a list swap or a
 * spinner change made here is what the next bind or listener call sees.
 */
public class NMoviesActivity extends AppCompatActivity {


    /**
     * Repository whose listeners are set in setupContent; category and first-load results, plus
     * the Latest entry, arrive through it. loadMovies and loadFilters use separate instances of
     * their own.
     */
    private MovieRepository movieRepository;
    private VolleyManager volleyHelper;
    private ImageLoader imageLoader;
    private List<Category> categories;
    private List<MovieItem> movies;
    private MovieAdapter movieAdapter;
    private CategoryAdapter categoryAdapter;
    private LinearLayoutManager linearLayoutManager;
    private GridLayoutManager gridLayoutManager;
    private List<String> years;
    private List<String> genres;
    private Spinner genreSpinner;
    private Spinner yearSpinner;
    private Toolbar toolbar;
    private FrameLayout toolbarViewsHolder;
    private RecyclerView categoriesRecycler;
    private RecyclerView itemsRecycler;
    /**
     * -1 means no PARENT_CATEGORY extra was given, which loads top-level categories; the value 3
     * also adds the Latest and Favorites entries.
     */
    private int parentCategoryId = -1;
    /**
     * Spinner raises a selection event once it gets an adapter; this flag swallows that first
     * event for the genre spinner so it does not start a redundant load.
     */
    private boolean genreFirstSelection = true;
    private boolean yearFirstSelection = true;
    /**
     * Category the spinner listeners filter within; set only when a real category (not Latest or
     * Favorites) is clicked, and 0 until then.
     */
    private int currentCategoryId = 0;


    public void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        setSupportActionBar(toolbar);
    }

    /**
     * Each call makes a fresh repository whose callback replaces the whole movie list and redraws
     * the grid; genre and year are either real values or the string "all".
     */
    private void loadMovies(int categoryId, String genre, String year){

        MovieRepository movieRepository = new MovieRepository();

        movieRepository.setMovieListListener(new MovieRepository.OnMovieListListener() {
            @Override
            public void onMoviesLoaded(List<MovieItem> movies) {
                // Replaces the reference instead of copying; MovieAdapter reads the field on each
                // call, so notifyDataSetChanged is enough to show the new list.
                NMoviesActivity.this.movies = movies;
                movieAdapter.notifyDataSetChanged();

            }
        });

        movieRepository.loadMoviesByFilter(categoryId, genre, year);
    }

    /**
     * Requests the genre and year lists for one category, then rebuilds both spinner adapters from
     * them with an "All" entry first and a hint entry last.
     */
    private void loadFilters(int categoryId){

        MovieRepository movieRepository = new MovieRepository();

        movieRepository.setFiltersListener(new MovieRepository.OnFiltersListener() {
            @Override
            public void onFiltersLoaded(List<String> genres, List<String> years) {
                Log.i("GENRES LENGTH", genres.size() +"");
                // Order of the inserts gives "All" at index 0 and the hint at the last index, e.g.
                // genres [Action, Drama] become [All, Action, Drama, Genre]; the spinner listeners
                // depend on this layout.
                genres.add(0,"All");
                genres.add("Genre");
                years.add("Year");
                years.add(0,"All");
                NMoviesActivity.this.genres = genres;
                NMoviesActivity.this.years = years;
                // create custom adapter that shows the hint on closed spinner and hides it on open
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(NMoviesActivity.this, android.R.layout.simple_spinner_item, genres) {

                    @Override
                    public int getCount() {
                        // don't display last item. It is used as hint.
                        int count = super.getCount();
                        // With [All, Action, Drama, Genre] the count is 3, so positions 0 to 2 are
                        // listed and the hint at index 3 never appears in the dropdown.
                        return count - 1;

                    }
                    // Calls super.getView, so each row is inflated from the simple_spinner_item
                    // layout and then restyled here, not from the dropdown resource set below.
                    public View getDropDownView(int position, View convertView, ViewGroup parent) {
                        View v = super.getView(position, convertView, parent);
                        TextView tv = (TextView) v.findViewById(android.R.id.text1);
                        tv.setBackgroundColor(getResources().getColor(R.color.colorPrimary_));
                        // Row height is 40 dp turned into pixels so rows keep the same physical
                        // size across screen densities.
                        tv.setHeight((int) AppUtils.dpToPixels(NMoviesActivity.this, 40));
                        tv.setPadding(10, 10, 0, 0);
                        tv.setGravity(Gravity.LEFT);
                        tv.setTextSize(14);

                        tv.setTextColor(Color.WHITE);
                        tv.setText(super.getItem(position));

                        return v;
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {

                        View v = super.getView(position, convertView, parent);

                        // The closed spinner is asked for position getCount() only when the hint
                        // index is selected; the text is then cleared and the same string shown as
                        // a hint instead.
                        if (position == getCount()) {
                            ((TextView) v.findViewById(android.R.id.text1)).setText("");
                            ((TextView) v.findViewById(android.R.id.text1)).setHint(getItem(getCount())); //"Hint to be displayed"
                        }
                        ((TextView)v.findViewById(android.R.id.text1)).setTextColor(Color.WHITE);
                        ((TextView)v.findViewById(android.R.id.text1)).setHintTextColor(Color.WHITE);
                        ((TextView) v.findViewById(android.R.id.text1)).setTextSize(14);
                        return v;
                    }

                };

                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                // Setting the adapter raises the initial selection event that genreFirstSelection
                // absorbs.
                genreSpinner.setAdapter(adapter);

                // create custom adapter that shows the hint on closed spinner and hides it on open
                ArrayAdapter<String> yearAdapter = new ArrayAdapter<String>(NMoviesActivity.this, android.R.layout.simple_spinner_item, years) {

                    @Override
                    public int getCount() {
                        // don't display last item. It is used as hint.
                        int count = super.getCount();
                        // Same hiding rule as the genre adapter: the trailing "Year" entry is kept
                        // in the list but left out of the count.
                        return count - 1;

                    }
                    public View getDropDownView(int position, View convertView, ViewGroup parent) {
                        View v = super.getView(position, convertView, parent);
                        TextView tv = (TextView) v.findViewById(android.R.id.text1);
                        tv.setBackgroundColor(getResources().getColor(R.color.colorPrimary_));
                        tv.setHeight((int) AppUtils.dpToPixels(NMoviesActivity.this, 40));
                        tv.setPadding(10, 10, 0, 0);
                        tv.setTextSize(14);

                        tv.setGravity(Gravity.LEFT);
                        tv.setTextColor(Color.WHITE);
                        tv.setText(super.getItem(position));
                        return v;



                    }


                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {

                        View v = super.getView(position, convertView, parent);

                        // Shows "Year" as hint text when the hint index is the selection,
                        // mirroring the genre adapter.
                        if (position == getCount()) {
                            ((TextView) v.findViewById(android.R.id.text1)).setText("");
                            ((TextView) v.findViewById(android.R.id.text1)).setHint(getItem(getCount())); //"Hint to be displayed"
                        }

                        ((TextView)v.findViewById(android.R.id.text1)).setHintTextColor(Color.WHITE);
                        ((TextView)v.findViewById(android.R.id.text1)).setTextColor(Color.WHITE);
                        ((TextView) v.findViewById(android.R.id.text1)).setTextSize(14);
                        return v;
                    }

                };


                yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                // As with the genre spinner, this raises the initial event that yearFirstSelection
                // absorbs.
                yearSpinner.setAdapter(yearAdapter);

            }
        });

        movieRepository.loadMovieFilters(categoryId);

    }

    /**
     * Rebuilds the toolbar holder from scratch: a Search button on the left, and on the right a
     * row holding the genre and year spinners, followed by their selection listeners.
     */
    private void setupFilterViews(){
        // Clearing first keeps a repeat call from stacking a second set of controls in the holder.
        toolbarViewsHolder.removeAllViews();
        FrameLayout.LayoutParams viewParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.LEFT| Gravity.CENTER_VERTICAL);

        Button searchButton = new Button(this);
        searchButton.setText("Search");
        searchButton.setTextColor(Color.WHITE);
        searchButton.setBackgroundResource(R.drawable.bottom_border);

        searchButton.setGravity(Gravity.CENTER);
        searchButton.setTextSize(14);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), SearchMoviesActivity.class);
                startActivity(i);
            }
        });
        // viewParams is only used for the Search button, so this 10-pixel margin applies to it
        // alone.
        viewParams.leftMargin = 10;
        toolbarViewsHolder.addView(searchButton, viewParams);

        LinearLayout layout = new LinearLayout(this);

        // The spinner row is 40 dp tall and pinned to the right edge, vertically centred.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, (int) AppUtils.dpToPixels(this, 40), Gravity.RIGHT| Gravity.CENTER_VERTICAL);

        genreSpinner = new Spinner(this);

        LinearLayout.LayoutParams genreSpinnerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);

        yearSpinner = new Spinner(this);

        LinearLayout.LayoutParams yearSpinnerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        yearSpinnerParams.leftMargin = 10;

        Spinner sortSpinner = new Spinner(this);

        LinearLayout.LayoutParams sortSpinnerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        sortSpinnerParams.leftMargin = 10;

        layout.addView(genreSpinner, genreSpinnerParams);
        layout.addView(yearSpinner, yearSpinnerParams);

        toolbarViewsHolder.addView(layout, layoutParams);
        // SRC_ATOP tints the spinner background drawable with the pressed-state colour while
        // keeping its shape.
        genreSpinner.getBackground().setColorFilter(getResources().getColor(R.color.categories_list_item_bg_state_pressed), PorterDuff.Mode.SRC_ATOP);
        yearSpinner.getBackground().setColorFilter(getResources().getColor(R.color.categories_list_item_bg_state_pressed), PorterDuff.Mode.SRC_ATOP);
        sortSpinner.getBackground().setColorFilter(getResources().getColor(R.color.categories_list_item_bg_state_pressed), PorterDuff.Mode.SRC_ATOP);

        genreSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // After the first event is skipped, every later pick reloads movies.
                if(genreFirstSelection){
                    genreFirstSelection = false;
                    return;
                }

                // Reads the other spinner's current choice so that changing the genre keeps the
                // chosen year.
                int yearPosition = yearSpinner.getSelectedItemPosition();
                // With years [All, 2019, 2020, Year], position 2 gives "2020", while position 0 or
                // 3 falls back to "all".
                String year = yearPosition > 0 && yearPosition < NMoviesActivity.this.years.size() - 1 ? NMoviesActivity.this.years.get(yearPosition) : "all";//neither "All" nor the "Year" hint
                // Position 0 is the "All" entry, which is sent to the repository as the lowercase
                // "all" wildcard.
                if(position == 0){
                    NMoviesActivity.this.loadMovies(currentCategoryId, "all", year);
                }else{
                    NMoviesActivity.this.loadMovies(currentCategoryId, NMoviesActivity.this.genres.get(position), year);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Same first-event guard as the genre listener, using its own flag.
                if(yearFirstSelection){
                    yearFirstSelection = false;
                    return;
                }

                int genrePosition = genreSpinner.getSelectedItemPosition();
                String genre = genrePosition > 0 && genrePosition < NMoviesActivity.this.genres.size() - 1 ? NMoviesActivity.this.genres.get(genrePosition) : "all";//neither "All" nor the "Genre" hint
                // Mirrors the genre listener: index 0 sends "all", any other index sends that year
                // string together with the current genre.
                if(position == 0){
                    NMoviesActivity.this.loadMovies(currentCategoryId, genre, "all");
                }else{
                    NMoviesActivity.this.loadMovies(currentCategoryId, genre,  NMoviesActivity.this.years.get(position));
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // Last entry "Sort" is the hint; the adapter below hides it from the dropdown.
        List<String> sortBy = new ArrayList<>();

        sortBy.add("Added");
        sortBy.add("Rating");
        sortBy.add("Sort");
        // create custom adapter that shows the hint on closed spinner and hides it on open
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, sortBy) {

            @Override
            public int getCount() {
                // don't display last item. It is used as hint.
                int count = super.getCount();
                return count - 1;

            }
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView tv = (TextView) v.findViewById(android.R.id.text1);
                tv.setBackgroundColor(getResources().getColor(R.color.colorPrimary_));
                // Height here is a fixed 50 pixels, unlike the dp-based height of the genre and
                // year rows.
                tv.setHeight(50);
                tv.setPadding(10, 10, 0, 0);
                tv.setGravity(Gravity.LEFT);
                tv.setTextSize(14);

                tv.setTextColor(Color.WHITE);
                tv.setText(super.getItem(position));
                return v;



            }


            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                View v = super.getView(position, convertView, parent);

                if (position == getCount()) {
                    ((TextView) v.findViewById(android.R.id.text1)).setText("");
                    ((TextView) v.findViewById(android.R.id.text1)).setHint(getItem(getCount())); //"Hint to be displayed"
                }

                ((TextView)v.findViewById(android.R.id.text1)).setHintTextColor(Color.WHITE);
                ((TextView)v.findViewById(android.R.id.text1)).setTextColor(Color.WHITE);
                ((TextView) v.findViewById(android.R.id.text1)).setTextSize(14);
                return v;
            }

        };

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sortSpinner.setAdapter(adapter);
        // Selecting the last index, which getCount excludes, makes the closed spinner show the
        // "Sort" hint.
        sortSpinner.setSelection(sortBy.size() - 1);

        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }


    /**
     * Creates the shared repository, lists, adapters and recyclers, wires mouse-wheel scrolling,
     * sets the category and movie callbacks, and finally starts the category request.
     */
    private void setupContent(){
        volleyHelper = VolleyManager.getInstance();
        imageLoader = VolleyManager.getInstance().getImageLoader();
        movieRepository = new MovieRepository();
        categories = new ArrayList<>();
        movies  = new ArrayList<>();

        categoriesRecycler = (RecyclerView) findViewById(R.id.rv_categories);
        itemsRecycler = (RecyclerView) findViewById(R.id.rv_items);

        // Movies fill a three-column grid, while categories use a single vertical list.
        gridLayoutManager = new GridLayoutManager(this, 3);
        linearLayoutManager = new LinearLayoutManager(this);

        categoryAdapter = new CategoryAdapter();
        movieAdapter = new MovieAdapter();

        categoriesRecycler.setLayoutManager(linearLayoutManager);
        itemsRecycler.setLayoutManager(gridLayoutManager);
        categoriesRecycler.setAdapter(categoryAdapter);
        itemsRecycler.setAdapter(movieAdapter);

        // Turns each pointer wheel step into a fixed 50-pixel scroll of the category list.
        categoriesRecycler.setOnGenericMotionListener(new View.OnGenericMotionListener() {
            @Override
            public boolean onGenericMotion(View view, MotionEvent event) {

                // Check that the event came from a navigation device and it's a scroll action
                if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0 &&
                        event.getAction() == MotionEvent.ACTION_SCROLL) {
                    // Get the vertical scroll amount, one click = 1 value
                    float distance = event.getAxisValue(MotionEvent.AXIS_VSCROLL);

                    // A wheel turned down reports a negative value, e.g. -1.0, giving scrollBy(0,
                    // 50); a value of 0 falls to the else branch and scrolls back by 50.
                    if(distance < 0){
                        categoriesRecycler.scrollBy(0, 50);
                    }else{
                        categoriesRecycler.scrollBy(0, -50);
                    }

                    return true;
                }
                // Both branches return true, so every generic motion event on this list is
                // consumed, scroll or not.
                return true;

            }
        });

        // Same wheel handling for the movie grid, with the same 50-pixel step and sign rule.
        itemsRecycler.setOnGenericMotionListener(new View.OnGenericMotionListener() {
            @Override
            public boolean onGenericMotion(View view, MotionEvent event) {

                // Check that the event came from a navigation device and it's a scroll action
                if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0 &&
                        event.getAction() == MotionEvent.ACTION_SCROLL) {
                    // Get the vertical scroll amount, one click = 1 value
                    float distance = event.getAxisValue(MotionEvent.AXIS_VSCROLL);

                    if(distance < 0){
                        itemsRecycler.scrollBy(0, 50);
                    }else{
                        itemsRecycler.scrollBy(0, -50);
                    }

                    return true;
                }
                return true;

            }
        });

        // The callback touches genreSpinner and yearSpinner, which only exist after
        // setupFilterViews, so it has to arrive after onCreate finishes.
        movieRepository.setCategoriesListener(new MovieRepository.OnCategoriesListener() {
            @Override
            public void onCategoriesLoaded(List<com.torrolia.videoplayertannan.Category> categories) {
                // Empties the old list and then swaps in the incoming one; CategoryAdapter reads
                // the field, so it sees the new list after the notify below.
                NMoviesActivity.this.categories.clear();
                NMoviesActivity.this.categories = categories;

                // Under parent 3, two entries are inserted at index 0 in turn, so Favorites (-2)
                // ends up first and Latest (-1) second; those ids are what
                // CategoryViewHolder.onClick checks.
                if(parentCategoryId ==3){

                    NMoviesActivity.this.categories.add(0, new Category(-1, "Latest", "", 0 , 0));
                    NMoviesActivity.this.categories.add(0, new Category(-2, "Favorites", "", 0 , 0));
                    // Latest movies come back through the movie listener registered below on the
                    // same repository.
                    NMoviesActivity.this.movieRepository.loadLatestMovies();
                    genreSpinner.setVisibility(View.GONE);
                    yearSpinner.setVisibility(View.GONE);

                }else if(!categories.isEmpty()){
                    // For other parents the first category's movies load with no genre or year
                    // filter; an empty list loads nothing.
                    NMoviesActivity.this.movieRepository.loadMoviesByFilter(categories.get(0).categoryId, "all", "all");
                }

                categoryAdapter.notifyDataSetChanged();


            }
        });

        // Handles every load made through the shared repository: the first category, Latest, and
        // category clicks.
        movieRepository.setMovieListListener(new MovieRepository.OnMovieListListener() {
            @Override
            public void onMoviesLoaded(List<MovieItem> movies) {
                NMoviesActivity.this.movies.clear();
                NMoviesActivity.this.movies = movies;
                movieAdapter.notifyDataSetChanged();

            }
        });

        Log.i("IDDDDDDDD", parentCategoryId+"");

        // -1 is the default when no extra was passed: top-level categories are loaded, otherwise
        // the subcategories of the given parent.
        if(parentCategoryId ==-1){
            movieRepository.loadMovieCategories();
        }else{
            movieRepository.loadMovieSubcategories(parentCategoryId);
        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nmovies);

        // Read before setupContent because setupContent chooses the category request from this
        // value.
        parentCategoryId = getIntent().getIntExtra("PARENT_CATEGORY", -1);

        // Looked up before setupFilterViews, which adds its controls into this holder.
        toolbarViewsHolder = (FrameLayout) findViewById(R.id.toolbar_views_holder);
        setupToolbar();
        setupContent();
        setupFilterViews();


    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Row for one category; a click loads that category's movies, and focus swaps the title
     * background so the focused row stands out on remote or keyboard navigation.
     */
    private class CategoryViewHolder extends RecyclerView.ViewHolder implements android.view.View.OnClickListener{
        private TextView titleView;
        private ImageView thumbnail;
        private Category category;


        public CategoryViewHolder(View itemView) {
            super(itemView);
            thumbnail    = (ImageView) itemView.findViewById(R.id.image);
            titleView = (TextView) itemView.findViewById(R.id.txtTitle);
            FrameLayout holder = (FrameLayout) itemView.findViewById(R.id.holder);
            holder.setOnClickListener(this);
            holder.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus) {
                        // The focused colour is applied on gaining focus and the other colour on
                        // losing it, so only the focused row is highlighted.
                        titleView.setBackgroundColor(Color.parseColor("#ac00c4ff"));
                    }else {
                        titleView.setBackgroundColor(Color.parseColor("#aa000000"));
                    }
                }
            });

        }

        /**
         * Keeps the category so onClick knows which id to load.
         */
        public void bind(Category category){
            this.category = category;
            titleView.setText(category.name);
            Log.i("Category ID", currentCategoryId+ "");


        }

        /**
         * Ids -1 and -2 are the Latest and Favorites entries added for parent 3; both hide the
         * filters, while any other id loads the category and shows the filters.
         */
        @Override
        public void onClick(View v) {
            Spinner filterSpinner;
            int visibility;
            if(category.categoryId==-1){
                movieRepository.loadLatestMovies();
                filterSpinner = genreSpinner;
                visibility = View.GONE;
            }  else if(category.categoryId == -2){

                // Favorites come from MyApplication.settings at once, with no repository call, so
                // the list is swapped and redrawn here.
                movies = MyApplication.settings.getMovieFavorites();
                movieAdapter.notifyDataSetChanged();
                filterSpinner = genreSpinner;
                visibility = View.GONE;
            }else {
                movieRepository.loadMoviesByFilter(category.categoryId, "all", "all");
                // Flags are reset before loadFilters installs new adapters, so their initial
                // selection events do not start a second load.
                genreFirstSelection = true;
                yearFirstSelection = true;
                NMoviesActivity.this.loadFilters(category.categoryId);
                // Stored for the spinner listeners, which filter within this category.
                currentCategoryId = category.categoryId;
                filterSpinner = genreSpinner;
                visibility = View.VISIBLE;

            }

            // filterSpinner is genreSpinner in every branch, so both filter spinners always share
            // the same visibility.
            filterSpinner.setVisibility(visibility);
            yearSpinner.setVisibility(visibility);

        }


    }

    /**
     * Grid cell for one movie: binds the title and an asynchronously loaded thumbnail, and opens
     * the detail screen on click.
     */
    private class MovieViewHolder extends RecyclerView.ViewHolder implements android.view.View.OnClickListener{

        private TextView titleView;
        private ImageView thumbnail;
        private int position = 0;
        private MovieItem movie;
        /**
         * Pending thumbnail request for this row, kept so it can be cancelled when the row is
         * rebound.
         */
        private ImageLoader.ImageContainer imageRequest;
        public MovieViewHolder(View itemView) {
            super(itemView);
            thumbnail    = (ImageView) itemView.findViewById(R.id.image);
            titleView = (TextView) itemView.findViewById(R.id.txtTitle);
            FrameLayout holder = (FrameLayout) itemView.findViewById(R.id.holder);
            holder.setOnClickListener(this);
            holder.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus)
                        titleView.setBackgroundColor(Color.parseColor("#ac00c4ff"));
                    else
                        titleView.setBackgroundColor(Color.parseColor("#aa000000"));

                }
            });
        }

        public void bind(MovieItem movie){
            this.movie = movie;
            titleView.setText(movie.title);
            String url = movie.icon;
            imageLoader  = volleyHelper.getImageLoader();
            // Cancelling stops a late bitmap for the previous movie from landing in this reused
            // row.
            if(imageRequest != null){
                imageRequest.cancelRequest();//the row shows another movie now
            }
            // Volley's ImageLoader calls onResponse immediately, with a null bitmap when the image
            // is not cached, and again once it loads.
            imageRequest = imageLoader.get(url, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer container, boolean isImmediate) {
                    // A null bitmap from the immediate call clears the thumbnail, so the row does
                    // not keep showing the previous movie's image.
                    thumbnail.setImageBitmap(container.getBitmap());

                }

                // Errors are ignored, so the thumbnail stays as the last response left it.
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            });
        }

        @Override
        public void onClick(View v) {

            // Passes the detail screen the movie's id, title, icon URL, its extraInfo value as
            // MOVIE_URL, and its category id.
            Intent i = new Intent(NMoviesActivity.this, MovieDetailsActivity.class);
            i.putExtra("MOVIE_ID", movie.id);
            i.putExtra("MOVIE_TITLE", movie.title);
            i.putExtra("MOVIE_IMAGE_URL", movie.icon);
            i.putExtra("MOVIE_URL", movie.extraInfo);
            i.putExtra("CATEGORY_ID", movie.catId);
            startActivity(i);

        }

    }

    /**
     * Reads the categories field on every call, so swapping that list and calling
     * notifyDataSetChanged is all a refresh needs.
     */
    class CategoryAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createCategoryHolder(parent,viewType);
        }

        public CategoryViewHolder createCategoryHolder(ViewGroup parent, int viewType){
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.new_category_list_item,parent,false);
            return new CategoryViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindCategory((CategoryViewHolder) holder, position);
        }

        public void bindCategory(CategoryViewHolder holder, int position){
            // Position indexes the current list, including the Latest and Favorites entries when
            // they were inserted.
            holder.bind(categories.get(position));
        }

        @Override
        public int getItemCount() {
            return categories.size();
        }
    }

    /**
     * Like CategoryAdapter, reads the movies field on every call, so loads, favorites and filters
     * all refresh by swapping it.
     */
    class MovieAdapter extends RecyclerView.Adapter{

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createMovieHolder(parent,viewType);
        }

        public MovieViewHolder createMovieHolder(ViewGroup parent,int viewType){
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.movie_list_item,parent,false);
            return new MovieViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindMovie((MovieViewHolder) holder, position);

        }

        public void bindMovie(MovieViewHolder holder, int position){
            // The list can be replaced between notifies, so each bind reads whatever list the
            // field holds at that moment.
            holder.bind(movies.get(position));
        }

        @Override
        public int getItemCount() {
            return movies.size();
        }
    }

}
