/*
 * Drives the main browsing screen: a navigation drawer picks a section, the toolbar area is
 * rebuilt with that section's tabs or filter spinners, and one four-column grid switches among
 * three adapters for movies, movie categories and series categories. Data arrives through
 * MovieRepository listeners that replace the shared lists (allMovies, displayedMovies, categories)
 * and notify whichever adapter is shown. The integer currentSection records the current screen;
 * tile clicks read it to pick the next activity, and onBackPressed reads it to choose which drawer
 * item to re-click. Downloads come from files on external storage whose names end in a movie id;
 * these are matched against the loaded movies, and recordedFiles is kept index-aligned with the
 * grid.
 */
package com.torrolia.videoplayertannan;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.grantland.widget.AutofitTextView;

/**
 * Serves as the click listener for every drawer item; onClick dispatches on the clicked view's id.
 */
public class NewMainActivity extends AppCompatActivity implements View.OnClickListener {

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private Toolbar toolbar;
    private FrameLayout toolbarViewsHolder;
    /**
     * Drawer entries; onBackPressed calls performClick on some of them to return to a section
     * through the same path a tap takes.
     */
    private LinearLayout moviesNavItem,iptvNavItem,tvNavItem,favoritesNavItem,
                        featuredNavItem,downloadsNavItem,latestNavItem,theaterNavItem,wrestlingNavItem;


    private RecyclerView recyclerView;
    private MovieAdapter movieAdapter;
    private CategoryAdapter categoryAdapter;
    private SeriesCategoryAdapter seriesCategoryAdapter;
    /**
     * allMovies is the pool that downloads and favorites are matched against by id;
     * displayedMovies is what MovieAdapter shows. Both are replaced wholesale by repository
     * callbacks, and displayedMovies is also cleared in place.
     */
    private List<MovieItem> allMovies,displayedMovies;
    /**
     * Shared by CategoryAdapter and SeriesCategoryAdapter, so whichever of the two is on the grid
     * shows this list; reassigning it must be followed by a notify or a setAdapter on that
     * adapter.
     */
    private List<Category> categories;

    /**
     * Holder of the image loader used by the tiles; each bind re-reads imageLoader from it.
     */
    private VolleyManager volleyManager;
    private ImageLoader imageLoader;
    private Spinner genreSpinner,yearSpinner;
    /**
     * Files of the downloads section, kept in the same order as displayedMovies so a tile's
     * position indexes its file.
     */
    private File[] recordedFiles;
    /**
     * Spinner entries with "All" at index 0 and the hint word at the last index, as built by
     * loadGenreFilters.
     */
    private List<String> genreNames, yearNames;

    /**
     * Index into categories of the last tapped movie category, used by the filter spinners to
     * rebuild the query.
     */
    private int selectedCategoryIndex = 0;
    private boolean inCategoryMode = false;
    private boolean unusedFlag = false;
    /**
     * Each flag swallows one onItemSelected call: the one a Spinner reports for the selection set
     * when its adapter is installed, so that showing the hint does not start a query.
     */
    private boolean skipGenreSelection = true, skipYearSelection= true;
    /**
     * Screen code: 1 TV, 2 favorites, 3 featured, 4 latest, 5 downloads, 6 wrestling, 7 theater, 9
     * movie categories, 91 movies of a tapped category, and 61 or 71 after a movie is opened from
     * wrestling or theater. It starts at 0.
     */
    private int currentSection = 0;
    /**
     * Back presses counted in the latest section; a posted task resets it to zero one second after
     * each press that does not finish.
     */
    int backPressCount = 0;

    /**
     * Shows movies of one category filtered by genre and year, with "all" meaning no filter. The
     * movie adapter is installed at once, and the callback swaps in the result list.
     */
    private void loadMovies(int categoryId,String genre,String year){
        recyclerView.setAdapter(movieAdapter);
        MovieRepository repo = new MovieRepository();
        repo.setMovieListListener(new MovieRepository.OnMovieListListener() {
            @Override
            public void onMoviesLoaded(List<MovieItem> movies) {
                // The result list itself is kept, not a copy, and allMovies is left unchanged, so
                // downloads and favorites still match against whatever loadMovieList or
                // loadLatestMovies stored.
                displayedMovies = movies;
                movieAdapter.notifyDataSetChanged();
            }
        });
        repo.loadMoviesByFilter(categoryId,genre,year);
    }

    /**
     * Clears the toolbar views, shows the category grid and fills categories with the
     * subcategories of the given parent id.
     */
    private void loadCategoryList(int cat){
        toolbarViewsHolder.removeAllViews();
        recyclerView.setAdapter(categoryAdapter);
        MovieRepository repo = new MovieRepository();
        repo.setCategoriesListener(new MovieRepository.OnCategoriesListener() {
            @Override
            public void onCategoriesLoaded(List<Category> cat) {
                Log.i("Categories",""+cat.size());
                categories = cat;
                categoryAdapter.notifyDataSetChanged();
            }
        });
        repo.loadMovieSubcategories(cat);
    }

    /**
     * Fetches a category's genre and year values and installs them into genreSpinner and
     * yearSpinner, so showSearchFilters must run first for those fields to refer to the spinners
     * on screen.
     */
    private void loadGenreFilters(int cat){
        MovieRepository repo = new MovieRepository();
        repo.setFiltersListener(new MovieRepository.OnFiltersListener() {
            @Override
            public void onFiltersLoaded(List<String> genres, List<String> years) {
                Log.i("GENRES LENGTH",""+genres.size());
                // Wraps each list as All, values..., hint. Example: genres [Drama, Comedy] become
                // [All, Drama, Comedy, Genre], and the years list gets the same shape with Year as
                // its hint. Both lists are modified in place.
                genres.add(0,"All");
                genres.add("Genre");
                years.add("Year");
                years.add(0,"All");
                genreNames = genres;
                yearNames = years;

                // The adapter hides its last entry: getCount reports one less, so the hint never
                // appears in the dropdown, yet selecting that index still shows it in the closed
                // spinner.
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(NewMainActivity.this,android.R.layout.simple_spinner_item,genres){
                    @Override
                    public int getCount() {
                        // With [All, Drama, Comedy, Genre] this returns 3, so the dropdown offers
                        // positions 0 to 2 and position 3 is the hint.
                        return super.getCount()-1;
                    }

                    @Override
                    public View getDropDownView(int position, View convertView, ViewGroup parent) {
                        // call the default getView() to get the view to customize
                        convertView = super.getView(position, convertView, parent);

                        // cast the result to TextView and change its properties
                        TextView textView = ((TextView) convertView.findViewById(android.R.id.text1));
                        // The dropdown row comes from super.getView, so it uses the
                        // simple_spinner_item layout restyled here rather than the dropdown
                        // resource set after construction.
                        textView.setBackgroundColor(getResources().getColor(R.color.colorPrimary_));
                        textView.setHeight((int) AppUtils.dpToPixels(NewMainActivity.this,40));
                        textView.setPadding(10,10,0,0);
                        textView.setGravity(Gravity.LEFT);
                        textView.setTextSize(14);
                        textView.setTextColor(Color.WHITE);
                        String yourValue = super.getItem(position);

                        textView.setText(yourValue);

                        // return the modified view
                        return convertView;
                    }

                    // Renders the closed spinner. When the selected position equals getCount,
                    // which is the hidden last entry, the text is emptied and the entry is shown
                    // as a white hint instead.
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // call the default getView() to get the view to customize
                        convertView = super.getView(position, convertView, parent);

                        // the last item is shown as a hint
                        if (position == getCount()) {
                            ((TextView) convertView.findViewById(android.R.id.text1)).setText("");
                            ((TextView) convertView.findViewById(android.R.id.text1)).setHint(getItem(getCount()));
                        }
                        ((TextView) convertView.findViewById(android.R.id.text1)).setTextColor(Color.WHITE);
                        ((TextView) convertView.findViewById(android.R.id.text1)).setHintTextColor(Color.WHITE);
                        ((TextView) convertView.findViewById(android.R.id.text1)).setTextSize(14);


                        // return the modified view
                        return convertView;
                    }
                };
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                genreSpinner.setAdapter(adapter);
                // Selects the hidden hint entry so the spinner starts by showing Genre; the
                // Spinner reports this selection to its listener, and skipGenreSelection absorbs
                // it.
                genreSpinner.setSelection(genres.size()-1);
                ///////Year adapter
                adapter = new ArrayAdapter<String>(NewMainActivity.this,android.R.layout.simple_spinner_item,years){
                    @Override
                    public int getCount() {
                        // Repeats the genre adapter's scheme: the trailing Year entry is hidden
                        // from the dropdown and shown as a hint when selected.
                        return super.getCount()-1;
                    }

                    @Override
                    public View getDropDownView(int position, View convertView, ViewGroup parent) {
                        // call the default getView() to get the view to customize
                        convertView = super.getView(position, convertView, parent);

                        // cast the result to TextView and change its properties
                        TextView textView = ((TextView) convertView.findViewById(android.R.id.text1));
                        textView.setBackgroundColor(getResources().getColor(R.color.colorPrimary_));
                        textView.setHeight((int) AppUtils.dpToPixels(NewMainActivity.this,40));
                        textView.setPadding(10,10,0,0);
                        textView.setGravity(Gravity.LEFT);
                        textView.setTextSize(14);
                        textView.setTextColor(Color.WHITE);
                        String yourValue = super.getItem(position);

                        textView.setText(yourValue);

                        // return the modified view
                        return convertView;
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // call the default getView() to get the view to customize
                        convertView = super.getView(position, convertView, parent);

                        // the last item is shown as a hint
                        if (position == getCount()) {
                            ((TextView) convertView.findViewById(android.R.id.text1)).setText("");
                            ((TextView) convertView.findViewById(android.R.id.text1)).setHint(getItem(getCount()));
                        }
                        ((TextView) convertView.findViewById(android.R.id.text1)).setHintTextColor(Color.WHITE);
                        ((TextView) convertView.findViewById(android.R.id.text1)).setTextColor(Color.WHITE);
                        ((TextView) convertView.findViewById(android.R.id.text1)).setTextSize(14);


                        // return the modified view
                        return convertView;
                    }
                };
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                yearSpinner.setAdapter(adapter);
                // Starts on the Year hint; skipYearSelection absorbs the resulting selection
                // event.
                yearSpinner.setSelection(years.size()-1);
            }
        });

        repo.loadMovieFilters(cat);
    }

    /**
     * Rebuilds the toolbar for browsing the movies of a category: a Search button on the left
     * opens SearchMoviesActivity, and on the right genre and year spinners reload the grid through
     * loadMovies. The spinners have no entries until loadGenreFilters installs adapters.
     */
    private void showSearchFilters(){
        // Marks the category-movies screen; Back from it re-clicks the Movies drawer item. The
        // wrestling and theater branches of onClick overwrite this code right after calling here.
        currentSection = 91;
        toolbarViewsHolder.removeAllViews();
        // The Search button sits at the left edge, vertically centered, with a 10 px left margin.
        FrameLayout.LayoutParams headerParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER_VERTICAL | Gravity.LEFT);
        Button b1 = new Button(this);
        b1.setText("Search");
        b1.setTextColor(Color.WHITE);
        b1.setBackgroundResource(R.drawable.bottom_border);
        b1.setGravity(Gravity.CENTER);
        b1.setTextSize(14);
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), SearchMoviesActivity.class);
                startActivity(intent);
            }
        });
        headerParams.leftMargin = 10;
        toolbarViewsHolder.addView(b1,headerParams);

        LinearLayout tabsView = new LinearLayout(this);
        // The spinner strip is pinned to the right and vertically centered.
        FrameLayout.LayoutParams tabsViewParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int) AppUtils.dpToPixels(this,40), Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        genreSpinner = new Spinner(this);
        LinearLayout.LayoutParams genreParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);

        yearSpinner = new Spinner(this);
        LinearLayout.LayoutParams yearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        yearParams.leftMargin = 10;
        Spinner sortSpinner = new Spinner(this);
        LinearLayout.LayoutParams sortParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        sortParams.leftMargin = 10;

        tabsView.addView(genreSpinner,genreParams);
        tabsView.addView(yearSpinner,yearParams);
        toolbarViewsHolder.addView(tabsView,tabsViewParams);
        genreSpinner.getBackground().setColorFilter(getResources().getColor(R.color.categories_list_item_bg_state_pressed), PorterDuff.Mode.SRC_ATOP);
        yearSpinner.getBackground().setColorFilter(getResources().getColor(R.color.categories_list_item_bg_state_pressed), PorterDuff.Mode.SRC_ATOP);
        sortSpinner.getBackground().setColorFilter(getResources().getColor(R.color.categories_list_item_bg_state_pressed), PorterDuff.Mode.SRC_ATOP);

        // Combines the chosen genre with the year currently shown in the other spinner and reloads
        // the movies of the selected category.
        genreSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The first call after skipGenreSelection is set is the spinner reporting its
                // initial hint selection, not a user choice.
                if(skipGenreSelection){
                    skipGenreSelection = false;
                    return;
                }
                String g = "all", y = "all";
                // Index 0 is All, which keeps the genre as "all".
                if(i == 0){

                }else{
                    g = genreNames.get(i);
                }
                // Example: with years [All, y1, y2, Year], only positions 1 and 2 give a year;
                // position 0 (All) and position 3 (the hint) leave "all".
                int yearPosition = yearSpinner.getSelectedItemPosition();
                if(yearPosition > 0 && yearPosition < yearNames.size() - 1){//neither "All" nor the "Year" hint
                    y = yearNames.get(yearPosition);
                }

                // The category id is read from categories at selectedCategoryIndex, so this relies
                // on categories still holding the list whose tile was tapped.
                loadMovies(categories.get(selectedCategoryIndex).categoryId, g,y);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Mirror of the genre listener: it reads the genre spinner's position, treats All and the
        // Genre hint as "all", and reloads with the chosen year.
        yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if(skipYearSelection){
                    skipYearSelection = false;
                    return;
                }
                int genrePosition = genreSpinner.getSelectedItemPosition();
                String g = genrePosition > 0 && genrePosition < genreNames.size() - 1 ? genreNames.get(genrePosition) : "all";//neither "All" nor the "Genre" hint
                // Position 0 is All; any other position is passed as the year text.
                if(i == 0){
                    loadMovies(categories.get(selectedCategoryIndex).categoryId, g,"all");
                }else{
                    loadMovies(categories.get(selectedCategoryIndex).categoryId, g,yearNames.get(i));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // The last entry, Sort, is the hint shown by the closed spinner; Added and Rating are the
        // choices.
        List<String> sortValues = new ArrayList<>();
        sortValues.add("Added");
        sortValues.add("Rating");
        sortValues.add("Sort");

        ArrayAdapter<String> sortAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,sortValues){
            @Override
            public int getCount() {
                return super.getCount()-1;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // call the default getView() to get the view to customize
                convertView = super.getView(position, convertView, parent);

                // cast the result to TextView and change its properties
                TextView textView = ((TextView) convertView.findViewById(android.R.id.text1));
                textView.setBackgroundColor(getResources().getColor(R.color.colorPrimary_));
                // setHeight takes pixels, so these rows are a fixed 50 px high whatever the screen
                // density.
                textView.setHeight(50);
                textView.setPadding(10,10,0,0);
                textView.setGravity(Gravity.LEFT);
                textView.setTextSize(14);
                textView.setTextColor(Color.WHITE);
                String yourValue = super.getItem(position);

                textView.setText(yourValue);

                // return the modified view
                return convertView;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // call the default getView() to get the view to customize
                convertView = super.getView(position, convertView, parent);

                // the last item is shown as a hint
                if (position == getCount()) {
                    ((TextView) convertView.findViewById(android.R.id.text1)).setText("");
                    ((TextView) convertView.findViewById(android.R.id.text1)).setHint(getItem(getCount()));
                }
                ((TextView) convertView.findViewById(android.R.id.text1)).setHintTextColor(Color.WHITE);
                ((TextView) convertView.findViewById(android.R.id.text1)).setTextColor(Color.WHITE);
                ((TextView) convertView.findViewById(android.R.id.text1)).setTextSize(14);


                // return the modified view
                return convertView;
            }
        };
        sortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sortSpinner.setAdapter(sortAdapter);
        // Starts on the Sort hint.
        sortSpinner.setSelection(sortValues.size()-1);
        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Rebuilds the toolbar for the TV section with a category spinner and a sort spinner, both
     * starting on their hint entries, then fills the grid with series categories.
     */
    private void showTvFilters(){
        toolbarViewsHolder.removeAllViews();
        // FrameLayout.LayoutParams takes pixels, so these sizes are plain pixel counts.
        FrameLayout.LayoutParams headerParams = new FrameLayout.LayoutParams(170, 40, Gravity.CENTER_VERTICAL | Gravity.LEFT);
        EditText et = new EditText(this);
        headerParams.leftMargin = 10;
        et.getBackground().setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
        et.setHint("Search");
        et.setTextColor(Color.WHITE);
        et.setTextSize(14);
        et.setHintTextColor(Color.WHITE);

        LinearLayout tabsView = new LinearLayout(this);
        FrameLayout.LayoutParams tabsViewParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 40, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        Spinner categorySpinner = new Spinner(this);
        LinearLayout.LayoutParams categoryParams = new LinearLayout.LayoutParams(140,LinearLayout.LayoutParams.MATCH_PARENT);
        Spinner sortSpinner = new Spinner(this);
        LinearLayout.LayoutParams sortParams = new LinearLayout.LayoutParams(100, LinearLayout.LayoutParams.MATCH_PARENT);
        sortParams.leftMargin = 10;
        tabsView.addView(categorySpinner,categoryParams);
        tabsView.addView(sortSpinner, sortParams);
        categorySpinner.getBackground().setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
        sortSpinner.getBackground().setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);

        // A fixed list whose last entry, Category, is the hint hidden from the dropdown.
        List<String> categoryValues = new ArrayList<>();
        categoryValues.add("Automobile");
        categoryValues.add("Business Services");
        categoryValues.add("Computers");
        categoryValues.add("Education");
        categoryValues.add("Personal");
        categoryValues.add("Category");

        ArrayAdapter<String> categorySpinnerAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,categoryValues){
            @Override
            public int getCount() {
                return super.getCount()-1;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // call the default getView() to get the view to customize
                convertView = super.getView(position, convertView, parent);

                // cast the result to TextView and change its properties
                TextView textView = ((TextView) convertView.findViewById(android.R.id.text1));
                textView.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                textView.setHeight(50);
                textView.setPadding(10,10,0,0);
                textView.setGravity(Gravity.LEFT);
                textView.setTextSize(14);
                textView.setTextColor(Color.WHITE);
                String yourValue = super.getItem(position);

                textView.setText(yourValue);

                // return the modified view
                return convertView;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // call the default getView() to get the view to customize
                convertView = super.getView(position, convertView, parent);

                // the last item is shown as a hint
                if (position == getCount()) {
                    ((TextView) convertView.findViewById(android.R.id.text1)).setText("");
                    ((TextView) convertView.findViewById(android.R.id.text1)).setHint(getItem(getCount()));
                }
                ((TextView) convertView.findViewById(android.R.id.text1)).setTextColor(Color.WHITE);
                ((TextView) convertView.findViewById(android.R.id.text1)).setTextSize(14);


                // return the modified view
                return convertView;
            }
        };

        categorySpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categorySpinner.setAdapter(categorySpinnerAdapter);
        // Shows the Category hint at start.
        categorySpinner.setSelection(categoryValues.size()-1);
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        List<String> sortValues = new ArrayList<>();
        sortValues.add("Added");
        sortValues.add("Rating");
        sortValues.add("Sort");
        ArrayAdapter<String> sortAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,sortValues){
            @Override
            public int getCount() {
                return super.getCount()-1;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // call the default getView() to get the view to customize
                convertView = super.getView(position, convertView, parent);

                // cast the result to TextView and change its properties
                TextView textView = ((TextView) convertView.findViewById(android.R.id.text1));
                textView.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                textView.setHeight(50);
                textView.setPadding(10,10,0,0);
                textView.setGravity(Gravity.LEFT);
                textView.setTextSize(14);
                textView.setTextColor(Color.WHITE);
                String yourValue = super.getItem(position);

                textView.setText(yourValue);

                // return the modified view
                return convertView;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // call the default getView() to get the view to customize
                convertView = super.getView(position, convertView, parent);

                // the last item is shown as a hint
                if (position == getCount()) {
                    ((TextView) convertView.findViewById(android.R.id.text1)).setText("");
                    ((TextView) convertView.findViewById(android.R.id.text1)).setHint(getItem(getCount()));
                }
                ((TextView) convertView.findViewById(android.R.id.text1)).setTextColor(Color.WHITE);
                ((TextView) convertView.findViewById(android.R.id.text1)).setTextSize(14);


                // return the modified view
                return convertView;
            }
        };
        sortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sortSpinner.setAdapter(sortAdapter);
        sortSpinner.setSelection(sortValues.size()-1);
        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Runs after the toolbar is built; it switches the grid to the series-category adapter.
        loadSeriesCategories();
    }

    /**
     * Builds a two-tab toolbar: Movies shows the latest movies and TV shows the full movie list.
     * The performClick at the end selects Movies and triggers its load.
     */
    private void showFeaturedTabs(){
        toolbarViewsHolder.removeAllViews();
        LinearLayout tabsView = new LinearLayout(this);
        FrameLayout.LayoutParams tabsViewParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        tabsViewParams.gravity = Gravity.CENTER;
        // Movies starts with the selected look (white text on the bottom_border background) and TV
        // with the unselected look (grey text on transparent); each click handler swaps these
        // looks before loading.
        final Button b1 = new Button(this);
        b1.setText("Movies");
        b1.setTextColor(Color.WHITE);
        b1.setBackgroundResource(R.drawable.bottom_border);
        b1.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams b1Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        b1Params.gravity = Gravity.CENTER;
        b1Params.rightMargin = 5;
        b1.setMinWidth((int) AppUtils.dpToPixels(this,120));
        final Button b2 = new Button(this);
        b2.setText("TV");
        b2.setTextColor(Color.parseColor("#787878"));
        b2.setBackgroundColor(Color.TRANSPARENT);
        b2.setGravity(Gravity.CENTER);
        b2.setMinWidth((int) AppUtils.dpToPixels(this,120));
        LinearLayout.LayoutParams b2Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        b2Params.gravity = Gravity.CENTER;

        tabsView.addView(b1,b1Params);
        tabsView.addView(b2,b2Params);

        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                b2.setTextColor(Color.parseColor("#787878"));
                b2.setBackgroundColor(Color.TRANSPARENT);
                b1.setTextColor(Color.WHITE);
                b1.setBackgroundResource(R.drawable.bottom_border);
                loadLatestMovies();
            }
        });

        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                b1.setTextColor(Color.parseColor("#787878"));
                b1.setBackgroundColor(Color.TRANSPARENT);
                b2.setTextColor(Color.WHITE);
                b2.setBackgroundResource(R.drawable.bottom_border);
                // loadMovieList sets no adapter; the movie adapter installed by the Movies tab
                // stays on the grid and receives the full list.
                loadMovieList();
            }
        });

        toolbarViewsHolder.addView(tabsView,tabsViewParams);
        // Selecting Movies here is what loads the section's first content.
        b1.performClick();
    }

    /**
     * Same two-tab toolbar as the featured one, except that TV loads the latest series into the
     * series-category grid.
     */
    private void showLatestTabs(){
        toolbarViewsHolder.removeAllViews();
        LinearLayout tabsView = new LinearLayout(this);
        FrameLayout.LayoutParams tabsViewParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        tabsViewParams.gravity = Gravity.CENTER;
        final Button b1 = new Button(this);
        b1.setText("Movies");
        b1.setTextColor(Color.WHITE);
        b1.setBackgroundResource(R.drawable.bottom_border);
        b1.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams b1Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        b1Params.gravity = Gravity.CENTER;
        b1Params.rightMargin = 5;
        b1.setMinWidth((int) AppUtils.dpToPixels(this,120));
        final Button b2 = new Button(this);
        b2.setText("TV");
        b2.setTextColor(Color.parseColor("#787878"));
        b2.setBackgroundColor(Color.TRANSPARENT);
        b2.setGravity(Gravity.CENTER);
        b2.setMinWidth((int) AppUtils.dpToPixels(this,120));
        LinearLayout.LayoutParams b2Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        b2Params.gravity = Gravity.CENTER;

        tabsView.addView(b1,b1Params);
        tabsView.addView(b2,b2Params);

        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                b2.setTextColor(Color.parseColor("#787878"));
                b2.setBackgroundColor(Color.TRANSPARENT);
                b1.setTextColor(Color.WHITE);
                b1.setBackgroundResource(R.drawable.bottom_border);
                loadLatestMovies();
            }
        });

        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                b1.setTextColor(Color.parseColor("#787878"));
                b1.setBackgroundColor(Color.TRANSPARENT);
                b2.setTextColor(Color.WHITE);
                b2.setBackgroundResource(R.drawable.bottom_border);
                loadLatestSeries();
            }
        });

        toolbarViewsHolder.addView(tabsView,tabsViewParams);
        b1.performClick();
    }

    /**
     * Two tabs over the saved favorites: Movies shows the saved movies found in allMovies, and TV
     * turns the saved series into category tiles.
     */
    private void showFavoriteTabs(){
        toolbarViewsHolder.removeAllViews();
        LinearLayout tabsView = new LinearLayout(this);
        FrameLayout.LayoutParams tabsViewParams = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        tabsViewParams.gravity = Gravity.CENTER;
        final Button b1 = new Button(this);
        b1.setText("Movies");
        b1.setTextColor(Color.WHITE);
        b1.setBackgroundResource(R.drawable.bottom_border);
        b1.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams b1Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        b1Params.gravity = Gravity.CENTER;
        b1Params.rightMargin = 5;
        b1.setMinWidth((int) AppUtils.dpToPixels(this,120));
        final Button b2 = new Button(this);
        b2.setText("TV");
        b2.setTextColor(Color.parseColor("#787878"));
        b2.setBackgroundColor(Color.TRANSPARENT);
        b2.setGravity(Gravity.CENTER);
        b2.setMinWidth((int) AppUtils.dpToPixels(this,120));
        LinearLayout.LayoutParams b2Params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        b2Params.gravity = Gravity.CENTER;

        tabsView.addView(b1,b1Params);
        tabsView.addView(b2,b2Params);

        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                b2.setTextColor(Color.parseColor("#787878"));
                b2.setBackgroundColor(Color.TRANSPARENT);
                b1.setTextColor(Color.WHITE);
                b1.setBackgroundResource(R.drawable.bottom_border);
                loadFavorites();
            }
        });

        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                b1.setTextColor(Color.parseColor("#787878"));
                b1.setBackgroundColor(Color.TRANSPARENT);
                b2.setTextColor(Color.WHITE);
                b2.setBackgroundResource(R.drawable.bottom_border);
                // the TV favorites are the series saved in the database
                categories = new ArrayList<>();
                List<SeriesDetails> series = MyApplication.settings.getSeriesFavorites();
                for(SeriesDetails serie : series){
                    categories.add(new Category(serie.getId(), serie.getTitle(), serie.getImageUrl(), 0, 0));
                }
                // setAdapter makes the grid read the new categories list, so no notify is needed.
                // A tap on a tile here opens SeriesActivity because currentSection is 2, not 1.
                recyclerView.setAdapter(seriesCategoryAdapter);
            }
        });

        toolbarViewsHolder.addView(tabsView,tabsViewParams);
        // Selecting Movies first shows the saved favorite movies.
        b1.performClick();
    }

    


    /**
     * Lists the recorded files in the downloads folder and shows the movies they belong to. A file
     * is kept only when its name carries an id matching a movie in allMovies, so downloads depend
     * on a movie list having been loaded first.
     */
    private void loadDownloads(){
        displayedMovies.clear();
        toolbarViewsHolder.removeAllViews();
        // The folder comes from the RECORD_DIRECTORY setting in the "pref" preferences and
        // defaults to IPTV_Downloads under external storage.
        String directory = getSharedPreferences("pref",MODE_APPEND).getString("RECORD_DIRECTORY",Environment.getExternalStorageDirectory() + File.separator + "IPTV_Downloads");
        File folder = new File(directory);
        // When the folder is missing, the grid stays empty and recordedFiles keeps its previous
        // value.
        if(folder.exists()) {
            recordedFiles = folder.listFiles();
            List<File> shownFiles = new ArrayList<>();

            for(File file : recordedFiles){
                Log.i("Movie Name",""+file.getName());
                // the movie id is the last "-" separated part of the file name, before the extension
                String fileNameParts[] = file.getName().split("-");
                // Names with no dash are skipped.
                if(fileNameParts.length >=2){
                    // Takes the text between the last dash and the last dot. Example:
                    // "Title-Part-1234.mp4" splits into [Title, Part, 1234.mp4], and the id parsed
                    // is 1234. The last part must be digits followed by an extension.
                    int id = Integer.parseInt(fileNameParts[fileNameParts.length - 1].substring(0,fileNameParts[fileNameParts.length - 1].lastIndexOf('.')));
                    // Linear search per file; the first movie with that id is taken, and at most
                    // one entry is added per file.
                    for(MovieItem m : allMovies){
                        if(m.id == id){
                            displayedMovies.add(m);
                            shownFiles.add(file);
                            break;
                        }
                    }
                }
            }
            // Files without a matching movie are dropped, so recordedFiles[i] belongs to
            // displayedMovies[i]; MovieViewHolder relies on this to play and delete by position.
            recordedFiles = shownFiles.toArray(new File[0]);

        }
        // Notifies the movie adapter, which onClick installed before this runs.
        movieAdapter.notifyDataSetChanged();
    }


    /**
     * Shows the saved favorite movies in saved order, each replaced by the matching entry from
     * allMovies; favorites with no match in allMovies are left out.
     */
    private void loadFavorites(){
        recyclerView.setAdapter(movieAdapter);
        displayedMovies.clear();
        List<MovieItem> savedFavorites = MyApplication.settings.getMovieFavorites();
        for(MovieItem m : savedFavorites){
            Log.i("MOVIE",""+m.id);
            for(MovieItem mm : allMovies){
                if(mm.id == m.id){
                    displayedMovies.add(mm);
                    break;
                }
            }
        }
        Log.i("COUNT",""+displayedMovies.size());
        movieAdapter.notifyDataSetChanged();
    }

    /**
     * Loads every movie into both lists without changing the grid's adapter.
     */
    private void loadMovieList(){
        MovieRepository repo = new MovieRepository();
        repo.setMovieListListener(new MovieRepository.OnMovieListListener() {
            @Override
            public void onMoviesLoaded(List<MovieItem> movies) {
                allMovies = movies;
                // A copy, so clearing displayedMovies elsewhere (onClick, loadDownloads,
                // loadFavorites) leaves allMovies intact.
                displayedMovies = new ArrayList<>(movies);
                Log.i("Movies Count",""+movies.size());
                movieAdapter.notifyDataSetChanged();
            }
        });
        repo.loadAllMovies();
    }

    /**
     * Like loadMovieList but for the latest movies, and it installs the movie adapter first.
     * allMovies becomes this latest list, so favorite and download matching only finds these
     * movies until another load replaces it.
     */
    private void loadLatestMovies(){
        recyclerView.setAdapter(movieAdapter);
        MovieRepository repo = new MovieRepository();
        repo.setMovieListListener(new MovieRepository.OnMovieListListener() {
            @Override
            public void onMoviesLoaded(List<MovieItem> movies) {
                allMovies = movies;
                displayedMovies = new ArrayList<>(movies);
                Log.i("Movies Count",""+movies.size());
                movieAdapter.notifyDataSetChanged();
            }
        });
        repo.loadLatestMovies();
    }

    /**
     * Clearing before setAdapter empties the grid at once while the request is pending; the
     * callback then replaces categories and notifies the series adapter.
     */
    private void loadLatestSeries(){
        categories.clear();
        recyclerView.setAdapter(seriesCategoryAdapter);
        MovieRepository repo = new MovieRepository();
        repo.setCategoriesListener(new MovieRepository.OnCategoriesListener() {
            @Override
            public void onCategoriesLoaded(List<Category> cat) {
                Log.i("Categories",""+cat.size());
                categories = cat;
                seriesCategoryAdapter.notifyDataSetChanged();
            }
        });
        repo.loadLatestSeries();
    }

    /**
     * Loads the series categories shown in the TV section, emptying the grid first as
     * loadLatestSeries does.
     */
    private void loadSeriesCategories(){
        categories.clear();
        recyclerView.setAdapter(seriesCategoryAdapter);
        MovieRepository repo = new MovieRepository();
        repo.setCategoriesListener(new MovieRepository.OnCategoriesListener() {
            @Override
            public void onCategoriesLoaded(List<Category> cat) {
                Log.i("Categories",""+cat.size());
                categories = cat;
                seriesCategoryAdapter.notifyDataSetChanged();
            }
        });
        repo.loadSeriesCategories();
    }
    /**
     * Shows the top-level movie categories; tapping one runs CategoryViewHolder.onClick, which
     * moves to the filtered movie list.
     */
    private void loadMainCategories(){
        toolbarViewsHolder.removeAllViews();
        recyclerView.setAdapter(categoryAdapter);
        MovieRepository repo = new MovieRepository();
        repo.setCategoriesListener(new MovieRepository.OnCategoriesListener() {
            @Override
            public void onCategoriesLoaded(List<Category> cat) {
                Log.i("Categories",""+cat.size());
                categories = cat;
                categoryAdapter.notifyDataSetChanged();
            }
        });
        repo.loadMovieCategories();
    }

    /**
     * Needs drawerLayout to be assigned first, because the drawer toggle binds the toolbar to it.
     */
    public void setupToolbar(){
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_logo);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.setDrawerListener(drawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // Matches the toggle's indicator to the drawer's current open or closed state.
        drawerToggle.syncState();
    }

    /**
     * Routes Back by currentSection: sub-screens re-click the drawer item of their parent, the
     * latest section needs two presses within a second to finish, and any other code, including 0,
     * does nothing.
     */
    @Override
    public void onBackPressed() {
        switch(currentSection){
            // Cases 1 and 2 have no statements, so they fall through to case 3 and return to the
            // latest section.
            case 1:
            case 2:

            case 3:
                latestNavItem.performClick();
                break;
            // Example: a second press 600 ms after the first brings the count to 2 and finishes; a
            // second press after 1200 ms finds the count already reset to 0 by the posted task, so
            // it only reaches 1 and shows the toast again.
            case 4:
                backPressCount++;
                if(backPressCount == 2){
                    finish();
                    return;
                }
                Toast.makeText(this,"Double click to return",Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        backPressCount = 0;
                    }
                }, 1000);
                break;
            case 5:
                latestNavItem.performClick();
                break;
            case 6:
                latestNavItem.performClick();
                break;
            // After a movie was opened from wrestling, Back re-clicks the wrestling item, which
            // reloads its category list and sets the code back to 6.
            case 61:
                wrestlingNavItem.performClick();
                break;
            case 7:
                latestNavItem.performClick();
                break;
            case 71:
                theaterNavItem.performClick();
                break;
            case 9:
                latestNavItem.performClick();
                break;
            // From a category's movies, Back re-clicks Movies and shows the top-level categories
            // again.
            case 91:
                moviesNavItem.performClick();
                break;
            default:
                break;
        }
    }

    /**
     * Every drawer tap first empties the movie grid and puts the movie adapter back; the chosen
     * branch then builds the toolbar, loads content and sets currentSection. Codes are assigned
     * after the show methods run, so they overwrite any code those methods set.
     */
    @Override
    public void onClick(View view) {
        displayedMovies.clear();
        movieAdapter.notifyDataSetChanged();
        recyclerView.setAdapter(movieAdapter);
        inCategoryMode = false;
        switch(view.getId()){
            case R.id.item_movies:
                drawerLayout.closeDrawers();
                loadMainCategories();
                currentSection = 9;
                break;
            // The IPTV item closes this activity.
            case R.id.item_iptv:
                finish();
                break;
            case R.id.item_tv:
                drawerLayout.closeDrawers();
                showTvFilters();
                currentSection = 1;
                break;
            case R.id.item_favorites:
                drawerLayout.closeDrawers();
                showFavoriteTabs();
                currentSection = 2;
                break;
            case R.id.item_featured:
                showFeaturedTabs();
                drawerLayout.closeDrawers();
                currentSection = 3;
                break;
            case R.id.item_latest:
                showLatestTabs();
                drawerLayout.closeDrawers();
                currentSection = 4;
                break;
            case R.id.item_downloads:
                inCategoryMode = true;
                drawerLayout.closeDrawers();
                loadDownloads();
                currentSection = 5;
                break;
            case R.id.item_wrestling:
                inCategoryMode = true;
                drawerLayout.closeDrawers();
                // showSearchFilters creates the spinners and sets code 91; loadCategoryList then
                // removes the toolbar views again and shows subcategory tiles, and the assignment
                // below replaces 91 with 6.
                showSearchFilters();
                loadCategoryList(22);

                currentSection = 6;//It is used to differ from 61
                break;
            case R.id.item_theater:
                inCategoryMode = true;
                drawerLayout.closeDrawers();
                showSearchFilters();
                loadCategoryList(23);
                currentSection = 7;
                break;
            default:
                break;
        }
    }

    /**
     * Order matters: displayedMovies and movieAdapter must exist before the latest item is
     * clicked, because that click clears and notifies them and loads into the movie adapter. The
     * category adapters and categories are created afterwards; the Movies tab that the click opens
     * does not use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_main);
        drawerLayout = findViewById(R.id.drawer_layout);
        toolbarViewsHolder = findViewById(R.id.toolbar_views_holder);

        setupToolbar();
        volleyManager = VolleyManager.getInstance();
        imageLoader = VolleyManager.getInstance().getImageLoader();
        moviesNavItem = findViewById(R.id.item_movies);
        iptvNavItem = findViewById(R.id.item_iptv);
        tvNavItem = findViewById(R.id.item_tv);
        favoritesNavItem = findViewById(R.id.item_favorites);
        featuredNavItem = findViewById(R.id.item_featured);
        latestNavItem = findViewById(R.id.item_latest);
        downloadsNavItem = findViewById(R.id.item_downloads);
        wrestlingNavItem = findViewById(R.id.item_wrestling);
        theaterNavItem = findViewById(R.id.item_theater);

        moviesNavItem.setOnClickListener(this);
        iptvNavItem.setOnClickListener(this);
        tvNavItem.setOnClickListener(this);
        favoritesNavItem.setOnClickListener(this);
        featuredNavItem.setOnClickListener(this);
        latestNavItem.setOnClickListener(this);
        downloadsNavItem.setOnClickListener(this);
        theaterNavItem.setOnClickListener(this);
        wrestlingNavItem.setOnClickListener(this);

        recyclerView = findViewById(R.id.rv_content);
        // Four tiles per row for all three adapters.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        movieAdapter = new MovieAdapter();
        displayedMovies = new ArrayList<>();
        recyclerView.setAdapter(movieAdapter);

        latestNavItem.performClick();
        allMovies = new ArrayList<>();
        categoryAdapter = new CategoryAdapter();
        seriesCategoryAdapter = new SeriesCategoryAdapter();
        categories = new ArrayList<>();
    }

    /*****************************Series Category Adapter**********************/
    private class SeriesCategoryViewHolder extends RecyclerView.ViewHolder implements  View.OnClickListener{
        /**
         * Tile of the series grid. It keeps the Category it shows so a tap can open the series
         * screen for it.
         */
        public ImageView image;
        public AutofitTextView title;
        private Category category;
        public int position = 0;
        /**
         * The pending image load; it is cancelled when the holder is rebound, so a late response
         * does not paint the previous tile's image.
         */
        private ImageLoader.ImageContainer imageRequest;

        public SeriesCategoryViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.image);
            title = view.findViewById(R.id.txtTitle);
            FrameLayout holder = view.findViewById(R.id.holder);
            // Makes the tile fill its grid cell's width and size its height to its content.
            holder.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            holder.setOnClickListener(this);
        }

        /**
         * Shows the title and loads the picture from imageSource, which is either a URL starting
         * with http or Base64-encoded image data.
         */
        public void bindCategory(Category category){
            this.category = category;
            title.setText(category.name);
            String imagePath = category.imageSource;
            if(imageRequest != null){
                imageRequest.cancelRequest();//the tile shows another series now
            }
            if(imagePath.startsWith("http")){
                imageLoader = volleyManager.getImageLoader();
                imageRequest = imageLoader.get(imagePath, new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        // Volley can call this first with isImmediate true and a null bitmap when
                        // the image is not cached; this clears a recycled tile until the real
                        // bitmap arrives.
                        image.setImageBitmap(response.getBitmap());
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
            }else {
                // otherwise the image is Base64 encoded
                try {
                    // Data that is not valid Base64 throws and leaves the tile with no image;
                    // bytes that do not decode to an image give a null bitmap, which also leaves
                    // it empty.
                    byte[] in = Base64.decode(imagePath, Base64.DEFAULT);
                    Bitmap imageBitmap = BitmapFactory.decodeByteArray(in, 0, in.length);
                    image.setImageBitmap(imageBitmap);
                }catch(Exception exp){
                    image.setImageBitmap(null);
                }
            }


        }
        /**
         * In the TV section (code 1) the tile is a series category and opens SeriesListActivity;
         * elsewhere (the latest TV tab and TV favorites) the tile is one series and opens
         * SeriesActivity.
         */
        @Override
        public void onClick(View view) {
            Intent intent;
            Log.i("SERIESSSSS","click");
            if(currentSection == 1) {
                intent = new Intent(NewMainActivity.this, SeriesListActivity.class);
                intent.putExtra("PARENT_CATEGORY", category.categoryId);
                intent.putExtra("PARENT_NAME", category.name);
            }else{
                intent = new Intent(NewMainActivity.this, SeriesActivity.class);
                intent.putExtra("SERIES_ID", category.categoryId);
                // Both id extras carry the same categoryId.
                intent.putExtra("SERIES_Parent_ID", category.categoryId);
                intent.putExtra("SERIES_TITLE", category.name);
                intent.putExtra("SERIES_IMAGE_URL",category.imageSource);

            }
            startActivity(intent);
        }
    }

    /**
     * Adapter over categories for series tiles; unlike CategoryAdapter, it does not set the
     * holder's position field.
     */
    class SeriesCategoryAdapter extends RecyclerView.Adapter<SeriesCategoryViewHolder> {


        @Override
        public int getItemCount() {
            // Reads the shared field at each call, so a reassigned list is seen after a notify or
            // setAdapter.
            return categories.size();
        }

        @Override
        public SeriesCategoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return createSeriesHolder(viewGroup, i);
        }

        @Override
        public void onBindViewHolder(SeriesCategoryViewHolder holder, int i) {
            bindSeriesHolder(holder, i);
        }

        public void bindSeriesHolder(SeriesCategoryViewHolder holder, int pos) {
            Category category = categories.get(pos);
            holder.bindCategory(category);
        }

        public SeriesCategoryViewHolder createSeriesHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.new_category_list_item, parent, false);
            return new SeriesCategoryViewHolder(v);
        }
    }
    /*****************************Series Category Adapter**********************/


    /*****************************Category Adapter**********************/
    private class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Tile of the movie-category grid; it shows only an image, and a tap opens that category's
         * movies with filters.
         */
        public ImageView image;
        private Category category;
        /**
         * Index of the bound category in categories, set by CategoryAdapter.bindHolder and copied
         * to selectedCategoryIndex on tap.
         */
        public int position = 0;
        private ImageLoader.ImageContainer imageRequest;

        public CategoryViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.image);
            FrameLayout holder = view.findViewById(R.id.holder);
            holder.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            holder.setOnClickListener(this);

        }

        /**
         * Follows the same image rules as the series tile: it cancels the previous load, then
         * loads an http URL through Volley or decodes Base64 data.
         */
        public void bindCategory(Category category) {
            this.category = category;
            String imagePath = category.imageSource;
            if(imageRequest != null){
                imageRequest.cancelRequest();//the tile shows another category now
            }
            if(imagePath.startsWith("http")){
                imageLoader = volleyManager.getImageLoader();
                imageRequest = imageLoader.get(imagePath, new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        image.setImageBitmap(response.getBitmap());
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
            } else {
                // otherwise the image is Base64 encoded
                try {
                    byte[] in = Base64.decode(imagePath, Base64.DEFAULT);
                    Bitmap imageBitmap = BitmapFactory.decodeByteArray(in, 0, in.length);
                    image.setImageBitmap(imageBitmap);
                }catch(Exception exp){
                    image.setImageBitmap(null);
                }
            }
        }

        /**
         * Steps run in order: arm both skip flags, build new spinners, load the category's
         * unfiltered movies, fetch its filter values into those spinners, and remember which
         * category is open for later spinner changes.
         */
        @Override
        public void onClick(View view) {
            // Armed before the spinners get adapters, so the selection events for the two hint
            // entries do not trigger extra loads.
            skipGenreSelection = true;
            skipYearSelection = true;
            showSearchFilters();
            loadMovies(category.categoryId, "all", "all");
            loadGenreFilters(category.categoryId);
            selectedCategoryIndex = position;
        }
    }

    /**
     * Adapter over categories for movie-category tiles; binding records each holder's index for
     * the tap handler.
     */
    class CategoryAdapter extends RecyclerView.Adapter<CategoryViewHolder> {


        @Override
        public int getItemCount() {
            return categories.size();
        }

        @Override
        public CategoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return createHolder(viewGroup, i);
        }

        @Override
        public void onBindViewHolder(CategoryViewHolder holder, int i) {
            bindHolder(holder, i);
        }

        public void bindHolder(CategoryViewHolder holder, int pos) {
            Category category = categories.get(pos);
            // Saved before binding so a tap on this holder knows which entry of categories it
            // shows.
            holder.position = pos;
            holder.bindCategory(category);
        }

        public CategoryViewHolder createHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.new_category_list_item, parent, false);
            return new CategoryViewHolder(v);
        }
    }
    /*****************************Category Adapter**********************/

    /*****************************Movie Adapter**********************/
    private class MovieViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        /**
         * Tile of the movie grid. Its tap and long press depend on currentSection, and in
         * downloads its position indexes recordedFiles.
         */
        public ImageView poster;
        public AutofitTextView title;
        private MovieItem movie;
        /**
         * Adapter index of the bound movie, set by MovieAdapter.bindMovieHolder.
         */
        public int position = 0;
        private ImageLoader.ImageContainer imageRequest;

        public MovieViewHolder(View view) {
            super(view);
            poster = view.findViewById(R.id.image);
            title = view.findViewById(R.id.txtTitle);
            FrameLayout holder = view.findViewById(R.id.holder);
            holder.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            holder.setOnClickListener(this);
            // Long press offers deletion only in downloads; elsewhere it returns false, leaving
            // the press unhandled.
            holder.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if(currentSection != 5){//only a tile of the downloads section has a file to delete
                        return false;
                    }
                    AppUtils.showConfirm(NewMainActivity.this, "Delete", "Are you sure you want to delete this movie?", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Deletes the file at this tile's position, relying on recordedFiles
                            // being aligned with displayedMovies.
                            recordedFiles[position].delete();
                            // The list is rebuilt from the folder 100 ms later, so the deleted
                            // file no longer appears and the positions are realigned.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    loadDownloads();
                                }
                            },100);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //Nothing to do
                        }
                    });
                    return true;
                }
            });
        }

        /**
         * Shows the movie title and loads its icon, an http URL or Base64 data, in the same way as
         * the category tiles.
         */
        public void bindMovie(MovieItem movie){
            this.movie = movie;
            title.setText(movie.title);
            String imagePath = movie.icon;
            if(imageRequest != null){
                imageRequest.cancelRequest();//the tile shows another movie now
            }
            if(imagePath.startsWith("http")){
                imageLoader = volleyManager.getImageLoader();
                imageRequest = imageLoader.get(imagePath, new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        poster.setImageBitmap(response.getBitmap());
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
            }else {
                // otherwise the image is Base64 encoded
                try {
                    byte[] in = Base64.decode(imagePath, Base64.DEFAULT);
                    Bitmap imageBitmap = BitmapFactory.decodeByteArray(in, 0, in.length);
                    poster.setImageBitmap(imageBitmap);
                }catch(Exception exp){
                    poster.setImageBitmap(null);
                }
            }


        }
        /**
         * Downloads play the local file in the chosen player; the category-movies, wrestling,
         * theater, latest, favorites and featured screens open MovieDetailsActivity; any other
         * section ignores the tap.
         */
        @Override
        public void onClick(View view) {
            Intent intent;
            if(currentSection == 5){//Meaning that we are in downloads section
                intent = new Intent(getApplicationContext(), MovieExoVideoActivity.class);

                SharedPreferences prefs = getSharedPreferences("diptv",MODE_APPEND);
                // DEFAULT_PLAYER in the "diptv" preferences picks the player: 0 gives
                // MovieExoVideoActivity, and 1 (also the default when unset) gives
                // VlcVideoActivity; any other value keeps the MovieExoVideoActivity chosen above.
                int playerChoice = prefs.getInt("DEFAULT_PLAYER",1);
                switch (playerChoice){
                    case 0:
                        intent = new Intent(getApplicationContext(), MovieExoVideoActivity.class);
                        break;
                    case 1:
                        intent = new Intent(getApplicationContext(), VlcVideoActivity.class);
                        break;
                    default:
                        break;
                }
                // Passes the file's path as MOVIE_URL and sets IS_RECORDING to 1.
                intent.putExtra("MOVIE_URL", recordedFiles[position].getPath());
                intent.putExtra("IS_RECORDING",1);
            }else {
                if(currentSection == 91){
                    intent = new Intent(NewMainActivity.this, MovieDetailsActivity.class);

                }else if(currentSection == 6 || currentSection == 61){
                    // Switching 6 to 61 makes Back return to the wrestling list through its drawer
                    // item instead of to the latest section; 7 becomes 71 for theater in the same
                    // way.
                    currentSection = 61;
                    intent = new Intent(NewMainActivity.this, MovieDetailsActivity.class);
                }else if(currentSection == 7 || currentSection == 71){
                    currentSection = 71;
                    intent = new Intent(NewMainActivity.this, MovieDetailsActivity.class);
                }else if(currentSection == 4 || currentSection == 2 || currentSection == 3){
                    intent = new Intent(NewMainActivity.this, MovieDetailsActivity.class);
                }else{

                    // Codes 0, 1 and 9 end here without opening anything.
                    return;
                }
                // The details screen receives the id, title and icon, with extraInfo as MOVIE_URL
                // and catId as CATEGORY_ID.
                intent.putExtra("MOVIE_ID",movie.id);
                intent.putExtra("MOVIE_TITLE",movie.title);

                intent.putExtra("MOVIE_IMAGE_URL",movie.icon);
                intent.putExtra("MOVIE_URL",movie.extraInfo);
                intent.putExtra("CATEGORY_ID",movie.catId);

            }
            startActivity(intent);
        }
    }

    /**
     * Adapter over displayedMovies; it reads the field at each call, so a replaced list takes
     * effect on the next notify.
     */
    class MovieAdapter extends RecyclerView.Adapter<MovieViewHolder> {


        @Override
        public int getItemCount() {
            return displayedMovies.size();
        }

        @Override
        public MovieViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return createMovieHolder(viewGroup, i);
        }

        @Override
        public void onBindViewHolder(MovieViewHolder holder, int i) {
            bindMovieHolder(holder, i);
        }

        public void bindMovieHolder(MovieViewHolder holder, int pos) {
            MovieItem movie = displayedMovies.get(pos);
            // Stored for the tap and long-press handlers, which use it to index recordedFiles.
            holder.position = pos;
            holder.bindMovie(movie);
        }

        public MovieViewHolder createMovieHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.movie_list_item, parent, false);
            return new MovieViewHolder(v);
        }
    }
    /*****************************Movie Adapter**********************/
}
