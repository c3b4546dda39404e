/*
 * Shows series browsing as two lists: a vertical list of categories and a three-column grid of
 * series for the chosen category. setupContent wires two MovieRepository instances, one feeding
 * the category list and one feeding the grid, each reporting through its own OnCategoriesListener.
 * When the categories arrive, two local entries are put in front and the latest series are
 * requested, so the grid fills without a click. Clicking a category row refills the shared movies
 * list from the server or from saved favorites, and clicking a grid cell opens SeriesActivity.
 * Both adapters read the activity's categories and movies fields directly, so replacing those
 * fields and then calling notifyDataSetChanged is how each list refreshes.
 */
package com.torrolia.videoplayertannan;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class NSeriesesActivity extends AppCompatActivity {
    private RecyclerView categoriesView, moviesView;
    private GridLayoutManager moviesLayoutManager;
    private LinearLayoutManager categoriesLayoutManager;
    private CategoryAdapter categoryAdapter;
    private MovieAdapter movieAdapter;
    /**
     * Backing lists for the two adapters; the loader callbacks replace them wholesale, while the
     * favorites branch clears and refills movies in place.
     */
    private List<Category> categories, movies;
    private VolleyManager volleyManager;
    private ImageLoader imageLoader;
    /**
     * Two separate repositories so the category list and the grid each get their own listener;
     * loading series through moviesLoader never touches the category list.
     */
    private MovieRepository categoriesLoader, moviesLoader;
    private Toolbar toolbar;
    private FrameLayout toolbarViewsHolder;
    /**
     * Set from the PARENT_CATEGORY extra in onCreate, and -1 when that extra is absent.
     */
    private int parentCategory = -1;

    /**
     * Must run after setContentView, since it looks up both RecyclerViews; it ends by starting the
     * category request, whose callback chains the first grid load.
     */
    private void setupContent() {
        volleyManager = VolleyManager.getInstance();
        imageLoader = VolleyManager.getInstance().getImageLoader();
        categoriesLoader = new MovieRepository();
        moviesLoader = new MovieRepository();
        categories = new ArrayList<>();
        movies = new ArrayList<>();
        categoriesView = findViewById(R.id.rv_categories);
        moviesView = findViewById(R.id.rv_items);
        // Three series cells per row in the grid.
        moviesLayoutManager = new GridLayoutManager(NSeriesesActivity.this, 3);
        categoriesLayoutManager = new LinearLayoutManager(NSeriesesActivity.this);
        categoryAdapter = new CategoryAdapter();
        movieAdapter = new MovieAdapter();
        categoriesView.setLayoutManager(categoriesLayoutManager);
        moviesView.setLayoutManager(moviesLayoutManager);
        categoriesView.setAdapter(categoryAdapter);
        moviesView.setAdapter(movieAdapter);
        //enable mouse scrolling
        categoriesView.setOnGenericMotionListener(new View.OnGenericMotionListener() {
            @Override
            public boolean onGenericMotion(View v, MotionEvent event) {
                // Only pointer-class sources such as a mouse are handled; a wheel turned down
                // reports a negative AXIS_VSCROLL, which scrolls the list 50 pixels toward later
                // items, and turning it up scrolls 50 pixels back.
                if (0 != (event.getSource() & InputDevice.SOURCE_CLASS_POINTER)) {
                    if (event.getAction() == MotionEvent.ACTION_SCROLL) {
                        if (event.getAxisValue(MotionEvent.AXIS_VSCROLL) < 0.0f) {
                            categoriesView.scrollBy(0, 50);
                        } else {
                            categoriesView.scrollBy(0, -50);
                        }
                    }
                }
                // Returns true for every generic motion event, so the view's own handling of these
                // events is not reached.
                return true;
            }
        });
        // Same wheel handling for the series grid, in 50-pixel steps.
        moviesView.setOnGenericMotionListener(new View.OnGenericMotionListener() {
            @Override
            public boolean onGenericMotion(View v, MotionEvent event) {
                if (0 != (event.getSource() & InputDevice.SOURCE_CLASS_POINTER)) {
                    if (event.getAction() == MotionEvent.ACTION_SCROLL) {
                        if (event.getAxisValue(MotionEvent.AXIS_VSCROLL) < 0.0f) {
                            moviesView.scrollBy(0, 50);
                        } else {
                            moviesView.scrollBy(0, -50);
                        }
                    }
                }
                return true;
            }
        });
        categoriesLoader.setCategoriesListener(new MovieRepository.OnCategoriesListener() {
            @Override
            public void onCategoriesLoaded(List<Category> categoryList) {
                categories = categoryList;
                // Inserting at index 0 twice leaves Favorites (-2) at position 0, Latest (-1) at
                // position 1 and the server categories from position 2 on; -1 and -2 are the ids
                // CategoryViewHolder.onClick checks for.
                categories.add(0, new Category(-1, "Latest", "", 0, 0));
                categories.add(0, new Category(-2, "Favorites", "", 0, 0));
                // Fill the grid with the latest series right away, matching the Latest row.
                moviesLoader.loadLatestSeries();
                categoryAdapter.notifyDataSetChanged();
            }
        });
        moviesLoader.setCategoriesListener(new MovieRepository.OnCategoriesListener() {
            @Override
            public void onCategoriesLoaded(List<Category> categoryList) {
                // Swaps in the returned list; MovieAdapter reads this field on every bind and
                // count, so the notify below is enough to redraw.
                movies = categoryList;
                movieAdapter.notifyDataSetChanged();
            }
        });
        categoriesLoader.loadSeriesCategories();
    }

    /**
     * Rebuilds the custom toolbar content; clearing the holder first keeps a repeated call from
     * stacking a second Search button.
     */
    public void setupToolbar() {
        //setup title bar views
        toolbarViewsHolder = findViewById(R.id.toolbar_views_holder);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        setSupportActionBar(toolbar);
        toolbarViewsHolder.removeAllViews();//clear title bar items
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.LEFT | Gravity.CENTER_VERTICAL);
        Button parentTab = new Button(NSeriesesActivity.this);
        parentTab.setText("Search");
        parentTab.setTextColor(Color.WHITE);
        parentTab.setBackgroundResource(R.drawable.bottom_border);
        parentTab.setGravity(Gravity.CENTER);
        parentTab.setTextSize(14);
        parentTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens SearchMoviesActivity with the SERIES_SEARCH extra set to true.
                Intent intent = new Intent(getApplicationContext(),SearchMoviesActivity.class);
                intent.putExtra("SERIES_SEARCH",true);
                startActivity(intent);
            }
        });
        params.leftMargin = 10;
        toolbarViewsHolder.addView(parentTab, params);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout first, because both setup methods look up views inside it.
        setContentView(R.layout.activity_nmovies);
        parentCategory = getIntent().getIntExtra("PARENT_CATEGORY", -1);
        setupToolbar();
        setupContent();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Binds rows straight from the outer categories field by position, so its count and content
     * follow whatever list that field holds at the time.
     */
    class CategoryAdapter extends RecyclerView.Adapter<CategoryViewHolder> {
        @Override
        public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createCategoryViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(CategoryViewHolder holder, int position) {
            bindCategoryViewHolder(holder, position);
        }

        public void bindCategoryViewHolder(CategoryViewHolder holder, int position) {
            holder.bind(categories.get(position));
        }

        public CategoryViewHolder createCategoryViewHolder(ViewGroup parent, int viewType) {
            // inflate the item layout
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View view = layoutInflater.inflate(R.layout.new_category_list_item, parent, false);
            CategoryViewHolder categoryViewHolder = new CategoryViewHolder(view);
            return categoryViewHolder;
        }

        @Override
        public int getItemCount() {
            return categories.size();
        }
    }

    /**
     * Row holder for one category; a click dispatches on the bound category's id to refill the
     * series grid.
     */
    private class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView image;
        public int position = 0;
        public TextView title;
        private Category item;
        private ImageLoader.ImageContainer imageRequest;

        public CategoryViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.image);
            title = view.findViewById(R.id.txtTitle);
            FrameLayout holder = view.findViewById(R.id.holder);
            holder.setOnClickListener(this);
            // Swaps the title's background color as focus enters and leaves the row, marking the
            // focused row when moving with keys.
            holder.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        title.setBackgroundColor(Color.parseColor("#ac00c4ff"));
                    } else {
                        title.setBackgroundColor(Color.parseColor("#aa000000"));
                    }
                }
            });
        }

        public void bind(Category item) {
            this.item = item;
            title.setText(item.name);
            String targetSource = item.imageSource;
            // Reassigns the activity's shared imageLoader field from VolleyManager before
            // requesting.
            imageLoader = volleyManager.getImageLoader();
            // Holders are recycled, so a still-pending download for the previous category is
            // cancelled before it can put the wrong image into this row.
            if (imageRequest != null) {
                imageRequest.cancelRequest();//the row shows another category now
            }
            // Volley's ImageLoader calls onResponse at once with isImmediate true and the cached
            // bitmap or null, so an uncached image first clears the old picture and is set again
            // when the download finishes.
            imageRequest = imageLoader.get(targetSource, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    image.setImageBitmap(response.getBitmap());
                }

                // On failure nothing changes, so the row keeps whatever the immediate call set.
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
        }

        @Override
        public void onClick(View v) {
            // -1 (Latest) and -2 (Favorites) are the local rows added in onCategoriesLoaded; any
            // other id is a server category whose series are fetched, with results arriving
            // through moviesLoader's listener.
            if (item.categoryId == -1) {
                moviesLoader.loadLatestSeries();
            } else if (item.categoryId == -2) {
                // favorites come from the locally stored list
                movies.clear();
                List<SeriesDetails> series = MyApplication.settings.getSeriesFavorites();
                // A null favorites list leaves the grid empty after the clear above.
                if (series != null) {
                    for (SeriesDetails serie : series) {
                        // Favorites are turned into Category objects so the grid can show them;
                        // the series id goes into categoryId, which MovieViewHolder.onClick sends
                        // as SERIES_ID.
                        Category seriesItem = new Category();
                        seriesItem.categoryId = serie.getId();
                        seriesItem.name = serie.getTitle();
                        seriesItem.imageSource = serie.getImageUrl();
                        seriesItem.isSeries = true;
                        movies.add(seriesItem);
                    }
                }
                movieAdapter.notifyDataSetChanged();
            } else {
                moviesLoader.loadSeries(item.categoryId);
            }
        }
    }

    /**
     * Grid adapter; each bind looks up movies by position at bind time.
     */
    class MovieAdapter extends RecyclerView.Adapter<MovieViewHolder> {
        @Override
        public MovieViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createMovieViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(MovieViewHolder holder, int position) {
            bindMovieViewHolder(holder, position);
        }

        public void bindMovieViewHolder(MovieViewHolder holder, int position) {
            holder.bind(position);
        }

        public MovieViewHolder createMovieViewHolder(ViewGroup parent, int viewType) {
            // inflate the item layout
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(R.layout.movie_list_item, parent, false);
            MovieViewHolder movieViewHolder = new MovieViewHolder(view);
            return movieViewHolder;
        }

        @Override
        public int getItemCount() {
            return movies.size();
        }
    }

    private class MovieViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView image;
        public Category item;
        public TextView title;
        private int position;
        private ImageLoader.ImageContainer imageRequest;

        public MovieViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.image);
            title = view.findViewById(R.id.txtTitle);
            FrameLayout holder = view.findViewById(R.id.holder);
            holder.setOnClickListener(this);
            holder.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        title.setBackgroundColor(Color.parseColor("#ac00c4ff"));
                    } else {
                        title.setBackgroundColor(Color.parseColor("#aa000000"));
                    }
                }
            });
        }

        /**
         * Keeps the bound item because onClick reads it later; the pending image request is
         * cancelled for the same recycling reason as in CategoryViewHolder.
         */
        public void bind(int position) {
            item = movies.get(position);
            title.setText(item.name);
            this.position = position;
            String targetSource = movies.get(position).imageSource;
            if (imageRequest != null) {
                imageRequest.cancelRequest();//the row shows another series now
            }
            imageRequest = volleyManager.getImageLoader().get(targetSource, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    image.setImageBitmap(response.getBitmap());
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
        }

        @Override
        public void onClick(View v) {
            // Passes the cell's id, name and image URL to SeriesActivity as SERIES_ID,
            // SERIES_TITLE and SERIES_IMAGE_URL.
            Intent intent = new Intent(NSeriesesActivity.this, SeriesActivity.class);
            intent.putExtra("SERIES_ID", item.categoryId);
            intent.putExtra("SERIES_TITLE", item.name);
            intent.putExtra("SERIES_IMAGE_URL", item.imageSource);
            startActivity(intent);
        }
    }
}
