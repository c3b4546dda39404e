/*
 * Robolectric tests that drive the movie, series, search, latest, main and movie-list screens
 * against the PanelServer from TestSupport.panel(), checking what each list shows, which fields
 * reach the panel for each mode, and which activity each tap starts with which extras. Before each
 * test setUp takes the application and the panel and signs in, and the rule from
 * TestSupport.endsItsRequests wraps every test. Panel answers arrive through the shared
 * VolleyManager queue, so the tests poll with TestSupport.waitFor or whenAnswered, while lists
 * read from the database need only idle. Helpers open activities, read started intents in order
 * and check that a late picture does not land on a reused row.
 */
package com.torrolia.videoplayertannan;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.RequestQueue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import panel.PanelServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.torrolia.videoplayertannan.TestSupport.holder;
import static com.torrolia.videoplayertannan.TestSupport.tap;
import static com.torrolia.videoplayertannan.TestSupport.texts;
import static org.robolectric.Shadows.shadowOf;

/** The movie and series browsers, each from its start against the stand-in panel. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    @Rule
    public final TestRule requests = TestSupport.endsItsRequests();

    private Application app;
    private PanelServer panel;

    /**
     * Runs before every test, so each one starts signed in with the panel at hand.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        panel = TestSupport.panel();
        TestSupport.signIn();
    }

    // ---- NMoviesActivity ----

    @Test
    public void moviesOfParent3ListFavoritesLatestAndSubcategoriesAndOpenDetailsAndSearch() throws Exception {
        // Parent 3 is the Movies category; its subcategories are Action 31, Comedy 32 and Drama
        // 33, as the later checks show.
        NMoviesActivity screen = open(NMoviesActivity.class, new Intent().putExtra("PARENT_CATEGORY", 3));
        RecyclerView categories = screen.findViewById(R.id.rv_categories);
        RecyclerView grid = screen.findViewById(R.id.rv_items);
        // The five rows are Favorites, Latest and the three subcategories, and the ten tiles are
        // the latest movies, shown before any row is tapped.
        TestSupport.waitFor(() -> categories.getAdapter().getItemCount() == 5 && grid.getAdapter().getItemCount() == 10);
        assertEquals(Arrays.asList("Favorites", "Latest", "Action", "Comedy", "Drama"), titles(categories));
        assertEquals("Saga of the Salt Road II", titles(grid).get(0));
        // This screen keeps its grid items in a field named movies.
        latePictureStaysOff(screen, "movies", grid);

        // Row 3 is Comedy, whose movies come from a movies_filters request.
        tap(categories, 3);
        TestSupport.waitFor(() -> grid.getAdapter().getItemCount() == 2);
        assertEquals(Arrays.asList("Paper Crowns", "Uncle Bram's Wedding"), titles(grid));
        // The panel records request fields as strings, so the id is compared as "32".
        assertEquals("32", last(panel.requests("movies_filters")).get("catid"));

        // Tile 1 is Uncle Bram's Wedding, id 4, and its image address and category go along as
        // extras.
        tap(grid, 1);
        Intent details = started(MovieDetailsActivity.class);
        assertEquals(4, details.getIntExtra("MOVIE_ID", -1));
        assertEquals("Uncle Bram's Wedding", details.getStringExtra("MOVIE_TITLE"));
        assertEquals(panel.root() + "/img/movie4.png", details.getStringExtra("MOVIE_IMAGE_URL"));
        assertEquals(32, details.getIntExtra("CATEGORY_ID", -1));

        ((ViewGroup) screen.findViewById(R.id.toolbar_views_holder)).getChildAt(0).performClick();
        // The first toolbar child is the search button; from this screen it starts a movie search,
        // not a series one.
        assertFalse(started(SearchMoviesActivity.class).getBooleanExtra("SERIES_SEARCH", false));

        // a parent without subcategories (Action) lists none
        List<NMoviesActivity> leaf = new ArrayList<>();
        // The activity is collected into a list because the Runnable cannot return it, and the
        // check waits for the movies_cat answer that fills the rows.
        whenAnswered("movies_cat", () -> leaf.add(open(NMoviesActivity.class, new Intent().putExtra("PARENT_CATEGORY", 31))));
        assertEquals(0, ((RecyclerView) leaf.get(0).findViewById(R.id.rv_categories)).getAdapter().getItemCount());
    }

    @Test
    public void genreAndYearSpinnersFilterTheChosenCategory() {
        // Without PARENT_CATEGORY the screen lists the top categories: ten rows headed by Movies,
        // and five tiles.
        NMoviesActivity screen = open(NMoviesActivity.class, new Intent());
        RecyclerView categories = screen.findViewById(R.id.rv_categories);
        RecyclerView grid = screen.findViewById(R.id.rv_items);
        TestSupport.waitFor(() -> categories.getAdapter().getItemCount() == 10 && grid.getAdapter().getItemCount() == 5);
        assertEquals("Movies", titles(categories).get(0));

        // Movies is category 3, as the catid sent below shows.
        tap(categories, 0);
        // The second toolbar child holds the genre spinner, then the year spinner.
        ViewGroup spinners = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.toolbar_views_holder)).getChildAt(1);
        Spinner genre = (Spinner) spinners.getChildAt(0);
        Spinner year = (Spinner) spinners.getChildAt(1);
        TestSupport.waitFor(() -> genre.getAdapter() != null && year.getAdapter() != null);
        // The adapters arrive with the panel's answer, and idle then lets the posted work that
        // shows them run before visibility is checked.
        idle();
        assertEquals(View.VISIBLE, genre.getVisibility());
        assertEquals(Arrays.asList("All", "Action", "Comedy", "Drama"), items(genre));
        assertEquals(Arrays.asList("All", "2018", "2019", "2020", "2021"), items(year));

        // Position 2 is Comedy, which leaves two movies.
        select(genre, 2);
        TestSupport.waitFor(() -> grid.getAdapter().getItemCount() == 2);
        assertEquals(Arrays.asList("Paper Crowns", "Uncle Bram's Wedding"), titles(grid));
        // Position 4 is 2021; with Comedy still chosen one movie remains, so the two filters
        // combine.
        select(year, 4);
        TestSupport.waitFor(() -> grid.getAdapter().getItemCount() == 1);
        assertEquals(Arrays.asList("Uncle Bram's Wedding"), titles(grid));
        // The last movies_list request carries category, genre and year together.
        Map<String, String> sent = last(panel.requests("movies_list"));
        assertEquals("3", sent.get("catid"));
        assertEquals("Comedy", sent.get("genre"));
        assertEquals("2021", sent.get("year"));

        select(genre, 0);   // All genres, still of 2021
        TestSupport.waitFor(() -> grid.getAdapter().getItemCount() == 2);
        assertEquals(Arrays.asList("Iron Meadow", "Uncle Bram's Wedding"), titles(grid));
        // The All choice reaches the panel as lower-case "all".
        assertEquals("all", last(panel.requests("movies_list")).get("genre"));
        assertEquals("2021", last(panel.requests("movies_list")).get("year"));
    }

    @Test
    public void favoritesComeFromTheDatabaseAndHideTheFilters() {
        // Stored before the screen opens, so the Favorites row reads it from the database, and its
        // category 231 travels on to the details screen.
        MyApplication.settings.insertMovieFavorite(movie(8, "Lanterns Over Tide", 231));
        NMoviesActivity screen = open(NMoviesActivity.class, new Intent().putExtra("PARENT_CATEGORY", 3));
        RecyclerView categories = screen.findViewById(R.id.rv_categories);
        RecyclerView grid = screen.findViewById(R.id.rv_items);
        TestSupport.waitFor(() -> categories.getAdapter().getItemCount() == 5 && grid.getAdapter().getItemCount() == 10);
        // The count taken here shows below that listing favorites asks the panel nothing.
        int listRequests = panel.requests("movies_list").size();

        // Favorites fills without waiting, being read from the database, and both filter spinners
        // are hidden.
        tap(categories, 0);
        assertEquals(Arrays.asList("Lanterns Over Tide"), titles(grid));
        ViewGroup spinners = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.toolbar_views_holder)).getChildAt(1);
        assertEquals(View.GONE, spinners.getChildAt(0).getVisibility());
        assertEquals(View.GONE, spinners.getChildAt(1).getVisibility());
        assertEquals(listRequests, panel.requests("movies_list").size());
        tap(grid, 0);
        assertEquals(231, started(MovieDetailsActivity.class).getIntExtra("CATEGORY_ID", -1));

        // Row 1 is Latest, which loads its ten movies from the panel again.
        tap(categories, 1);
        TestSupport.waitFor(() -> grid.getAdapter().getItemCount() == 10);
    }

    // ---- NSeriesesActivity ----

    @Test
    public void seriesCategoriesListLatestThenACategorysSeriesAndOpenThem() throws Exception {
        // Opened with REQUEST -2; the four rows are Favorites, Latest and the series categories
        // Drama Series (201) and Kids Series (202).
        NSeriesesActivity screen = open(NSeriesesActivity.class, new Intent().putExtra("REQUEST", -2));
        RecyclerView categories = screen.findViewById(R.id.rv_categories);
        RecyclerView grid = screen.findViewById(R.id.rv_items);
        TestSupport.waitFor(() -> categories.getAdapter().getItemCount() == 4 && grid.getAdapter().getItemCount() == 2);
        assertEquals(Arrays.asList("Favorites", "Latest", "Drama Series", "Kids Series"), titles(categories));
        assertEquals(Arrays.asList("Pebble & Fig", "Northwind Station"), titles(grid));
        // The series screen also keeps its grid items in a field named movies.
        latePictureStaysOff(screen, "movies", grid);

        // Row 2, Drama Series, sends a series request with parent 201 and yields one series.
        tap(categories, 2);
        TestSupport.waitFor(() -> grid.getAdapter().getItemCount() == 1);
        assertEquals("201", last(panel.requests("series")).get("parent"));
        tap(grid, 0);
        Intent series = started(SeriesActivity.class);
        assertEquals(501, series.getIntExtra("SERIES_ID", -1));
        assertEquals("Northwind Station", series.getStringExtra("SERIES_TITLE"));
        assertEquals(panel.root() + "/img/series501.png", series.getStringExtra("SERIES_IMAGE_URL"));

        ((ViewGroup) screen.findViewById(R.id.toolbar_views_holder)).getChildAt(0).performClick();
        // From the series screen the search button starts a series search.
        assertTrue(started(SearchMoviesActivity.class).getBooleanExtra("SERIES_SEARCH", false));
    }

    @Test
    public void favoriteSeriesComeFromTheDatabase() {
        // Only the id, title and image address are set before it is stored as a favourite.
        SeriesDetails saved = new SeriesDetails();
        saved.setId(502);
        saved.setTitle("Pebble & Fig");
        saved.setImageUrl(panel.root() + "/img/series502.png");
        MyApplication.settings.insertSeriesFavorite(saved);
        NSeriesesActivity screen = open(NSeriesesActivity.class, new Intent());
        RecyclerView categories = screen.findViewById(R.id.rv_categories);
        RecyclerView grid = screen.findViewById(R.id.rv_items);
        TestSupport.waitFor(() -> categories.getAdapter().getItemCount() == 4 && grid.getAdapter().getItemCount() == 2);

        // Row 0 is Favorites, read from the database, so no wait is needed.
        tap(categories, 0);
        assertEquals(Arrays.asList("Pebble & Fig"), titles(grid));
        tap(grid, 0);
        Intent series = started(SeriesActivity.class);
        assertEquals(502, series.getIntExtra("SERIES_ID", -1));
        assertEquals(panel.root() + "/img/series502.png", series.getStringExtra("SERIES_IMAGE_URL"));
    }

    // ---- SearchMoviesActivity ----

    @Test
    public void typedTextListsMatchingMoviesOrSeriesAndOpensThem() {
        SearchMoviesActivity movies = open(SearchMoviesActivity.class, new Intent());
        RecyclerView list = movies.findViewById(R.id.rv_movies);
        // The query is set without submitting, so the list fills as the text changes; the text
        // goes out as the search field of movies_list.
        searchView(movies).setQuery("salt", false);
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 2);
        // These rows are read from txt_channel_name rather than txtTitle.
        assertEquals(Arrays.asList("Saga of the Salt Road", "Saga of the Salt Road II"), texts(list, R.id.txt_channel_name));
        assertEquals("salt", last(panel.requests("movies_list")).get("search"));
        // Result 1 is Saga of the Salt Road II, id 10.
        tap(list, 1);
        Intent details = started(MovieDetailsActivity.class);
        assertEquals(10, details.getIntExtra("MOVIE_ID", -1));
        assertEquals(panel.root() + "/img/movie10.png", details.getStringExtra("MOVIE_IMAGE_URL"));

        // A second screen with SERIES_SEARCH true queries series_list instead.
        SearchMoviesActivity series = open(SearchMoviesActivity.class, new Intent().putExtra("SERIES_SEARCH", true));
        RecyclerView seriesList = series.findViewById(R.id.rv_movies);
        searchView(series).setQuery("north", false);
        TestSupport.waitFor(() -> seriesList.getAdapter().getItemCount() == 1);
        assertEquals("north", last(panel.requests("series_list")).get("search"));
        tap(seriesList, 0);
        Intent page = started(SeriesActivity.class);
        assertEquals(501, page.getIntExtra("SERIES_ID", -1));
        assertEquals("Northwind Station", page.getStringExtra("SERIES_TITLE"));
        assertEquals(panel.root() + "/img/series501.png", page.getStringExtra("SERIES_IMAGE_URL"));
    }

    // ---- LatestActivity ----

    @Test
    public void latestMoviesAndLatestSeriesOpenTheirPages() throws Exception {
        // PARENT_CATEGORY -1 lists the latest movies and -2 below the latest series, each under
        // its own title.
        LatestActivity movies = open(LatestActivity.class, new Intent().putExtra("PARENT_CATEGORY", -1));
        RecyclerView grid = movies.findViewById(R.id.rv_items);
        TestSupport.waitFor(() -> grid.getAdapter().getItemCount() == 10);
        latePictureStaysOff(movies, "movies", grid);
        assertEquals("Latest Movies", ((TextView) movies.findViewById(R.id.txt_title)).getText().toString());
        tap(grid, 0);
        Intent details = started(MovieDetailsActivity.class);
        assertEquals(10, details.getIntExtra("MOVIE_ID", -1));
        // Movie 10 comes with category 911 from the latest list.
        assertEquals(911, details.getIntExtra("CATEGORY_ID", -1));

        // Built through a kept controller so the screen can later be paused, stopped and
        // restarted, which open does not allow.
        ActivityController<LatestActivity> latestSeries = Robolectric.buildActivity(LatestActivity.class,
                new Intent(app, LatestActivity.class).putExtra("PARENT_CATEGORY", -2)).setup();
        LatestActivity series = latestSeries.get();
        RecyclerView seriesGrid = series.findViewById(R.id.rv_items);
        TestSupport.waitFor(() -> seriesGrid.getAdapter().getItemCount() == 2);
        assertEquals("Latest Series", ((TextView) series.findViewById(R.id.txt_title)).getText().toString());
        assertEquals(Arrays.asList("Pebble & Fig", "Northwind Station"), titles(seriesGrid));
        // The latest series sit in a field named series rather than movies.
        latePictureStaysOff(series, "series", seriesGrid);
        tap(seriesGrid, 1);
        assertEquals(501, started(SeriesActivity.class).getIntExtra("SERIES_ID", -1));

        // back from the series page: onStart loads the latest series again and the grid keeps them
        whenAnswered("series_latest", () -> latestSeries.pause().stop().restart().start().resume());
        // Still two titles after the reload, so the second answer replaced the list instead of
        // adding to it.
        assertEquals(Arrays.asList("Pebble & Fig", "Northwind Station"), titles(seriesGrid));

        // The back button finishes the screen.
        series.findViewById(R.id.btn_back).performClick();
        assertTrue(series.isFinishing());
    }

    // ---- NewMainActivity ----

    @Test
    public void drawerSectionsListTheirItemsAndBackReturnsToLatest() {
        // Both favourites are stored before opening, so the Favorites section has one movie and
        // one series to show.
        MyApplication.settings.insertMovieFavorite(movie(3, "Paper Crowns", 32));
        SeriesDetails saved = new SeriesDetails();
        saved.setId(502);
        saved.setTitle("Pebble & Fig");
        saved.setImageUrl(panel.root() + "/img/series502.png");
        MyApplication.settings.insertSeriesFavorite(saved);
        NewMainActivity screen = open(NewMainActivity.class, new Intent());
        RecyclerView grid = screen.findViewById(R.id.rv_content);
        // The screen opens on Latest with the Movies tab: ten latest movies headed by id 10.
        TestSupport.waitFor(() -> grid.getAdapter().getItemCount() == 10);
        assertEquals("Saga of the Salt Road II", titles(grid).get(0));
        tap(grid, 0);
        assertEquals(10, started(MovieDetailsActivity.class).getIntExtra("MOVIE_ID", -1));

        tab(screen, 1);   // Latest / TV: the latest series
        TestSupport.waitFor(() -> grid.getAdapter().getItemCount() == 2);
        tap(grid, 1);
        assertEquals(501, started(SeriesActivity.class).getIntExtra("SERIES_ID", -1));

        // Favorites comes from the database, so idle is enough.
        screen.findViewById(R.id.item_favorites).performClick();
        idle();
        assertEquals(Arrays.asList("Paper Crowns"), titles(grid));
        tap(grid, 0);
        assertEquals(3, started(MovieDetailsActivity.class).getIntExtra("MOVIE_ID", -1));
        tab(screen, 1);   // Favorites / TV: the saved series
        idle();
        assertEquals(Arrays.asList("Pebble & Fig"), titles(grid));
        tap(grid, 0);
        assertEquals(502, started(SeriesActivity.class).getIntExtra("SERIES_ID", -1));

        // Featured loads ten tiles from the panel, again headed by movie 10.
        screen.findViewById(R.id.item_featured).performClick();
        TestSupport.waitFor(() -> grid.getAdapter().getItemCount() == 10);
        tap(grid, 0);
        assertEquals(10, started(MovieDetailsActivity.class).getIntExtra("MOVIE_ID", -1));

        // Movies fills the same grid with ten categories.
        screen.findViewById(R.id.item_movies).performClick();
        TestSupport.waitFor(() -> grid.getAdapter().getItemCount() == 10);
        tap(grid, 0);     // the "Movies" category: its movies with the filter bar
        TestSupport.waitFor(() -> grid.getAdapter().getItemCount() == 5);
        // Tapping the Movies category sent movies_filters with catid 3, and tile 4 is Quiet Orbit,
        // id 5.
        assertEquals("3", last(panel.requests("movies_filters")).get("catid"));
        tap(grid, 4);
        assertEquals(5, started(MovieDetailsActivity.class).getIntExtra("MOVIE_ID", -1));
        ((ViewGroup) screen.findViewById(R.id.toolbar_views_holder)).getChildAt(0).performClick();
        started(SearchMoviesActivity.class);
        // back to the categories, whose list is shared with the TV section: their answer lands before TV is opened
        whenAnswered("movies_cat", () -> screen.onBackPressed());
        // Checked without waiting, because whenAnswered already waited for the categories' answer.
        assertEquals(10, grid.getAdapter().getItemCount());

        // TV lists two series categories; tile 1, Kids Series (202), opens SeriesListActivity with
        // its id and name.
        screen.findViewById(R.id.item_tv).performClick();
        TestSupport.waitFor(() -> grid.getAdapter().getItemCount() == 2);
        tap(grid, 1);
        Intent list = started(SeriesListActivity.class);
        assertEquals(202, list.getIntExtra("PARENT_CATEGORY", -1));
        assertEquals("Kids Series", list.getStringExtra("PARENT_NAME"));

        // Wrestling shows one tile, and tapping it lists its two events in the same grid.
        screen.findViewById(R.id.item_wrestling).performClick();
        TestSupport.waitFor(() -> grid.getAdapter().getItemCount() == 1);
        tap(grid, 0);
        TestSupport.waitFor(() -> grid.getAdapter().getItemCount() == 2);
        assertEquals(Arrays.asList("Ring of Embers: Night One", "Ring of Embers: Night Two"), titles(grid));

        screen.onBackPressed();   // section 91 -> the movie categories
        TestSupport.waitFor(() -> grid.getAdapter().getItemCount() == 10);
        screen.onBackPressed();   // section 9 -> Latest
        TestSupport.waitFor(() -> grid.getAdapter().getItemCount() == 10 && titles(grid).get(0).equals("Saga of the Salt Road II"));
        // At Latest the first back press keeps the screen open and only the second finishes it.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void downloadsPlayAndDeleteTheFileOfTheTileChosen() throws Exception {
        // A downloads folder with two .mp4 files and one text file, which RECORD_DIRECTORY in the
        // pref preferences points the section at.
        File folder = new File(app.getFilesDir(), "downloads");
        assertTrue(folder.mkdirs());
        File first = new File(folder, "The Last Harbor-1.mp4");
        File readme = new File(folder, "readme.txt");
        File second = new File(folder, "Iron Meadow-2.mp4");
        for (File f : Arrays.asList(first, readme, second)) assertTrue(f.createNewFile());
        // commit rather than apply, so the path is written before the screen reads it.
        app.getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putString("RECORD_DIRECTORY", folder.getPath()).commit();
        NewMainActivity screen = open(NewMainActivity.class, new Intent());
        RecyclerView grid = screen.findViewById(R.id.rv_content);
        TestSupport.waitFor(() -> grid.getAdapter().getItemCount() == 10);

        screen.findViewById(R.id.item_downloads).performClick();
        idle();
        List<String> shown = titles(grid);
        // Only the two .mp4 files appear, named without their ending: "The Last Harbor-1.mp4"
        // shows as The Last Harbor.
        assertEquals(2, shown.size());
        // The folder's listing order is not guaranteed, so the test reads which file sits on tile
        // 1 and checks against that.
        boolean ironSecond = shown.get(1).equals("Iron Meadow");
        File chosen = ironSecond ? second : first;
        tap(grid, 1);
        // A tap plays the file itself in VlcVideoActivity, marked with IS_RECORDING 1.
        Intent play = started(VlcVideoActivity.class);
        assertEquals(chosen.getPath(), play.getStringExtra("MOVIE_URL"));
        assertEquals(1, play.getIntExtra("IS_RECORDING", 0));

        // A long press asks for confirmation; OK deletes only the chosen file, leaving the other
        // video and readme.txt, and drops its tile.
        holder(grid, 1).performLongClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(chosen.exists());
        assertTrue((ironSecond ? first : second).exists() && readme.exists());
        assertEquals(Arrays.asList(ironSecond ? "The Last Harbor" : "Iron Meadow"), titles(grid));

        screen.onBackPressed();   // Downloads -> Latest
        TestSupport.waitFor(() -> grid.getAdapter().getItemCount() == 10);
        // false means no long-click handler took the press.
        assertFalse(holder(grid, 0).performLongClick());   // a Latest tile has no download to delete
    }

    // ---- MoviesListActivity ----

    @Test
    public void categoryMoviesBesideItsSubcategoriesOpenTheirPages() {
        // The side list shows the parent, named by PARENT_NAME, above its subcategories, and the
        // grid starts with the parent's five movies.
        MoviesListActivity screen = open(MoviesListActivity.class,
                new Intent().putExtra("PARENT_CATEGORY", 3).putExtra("PARENT_NAME", "Movies"));
        RecyclerView grid = screen.findViewById(R.id.rv_movies);
        RecyclerView side = screen.findViewById(R.id.rv_sub_categories);
        // The adapters are set only when the answers arrive, so both are checked for null first.
        TestSupport.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 5
                && side.getAdapter() != null && side.getAdapter().getItemCount() == 4);
        assertEquals(Arrays.asList("Movies", "Action", "Comedy", "Drama"), texts(side, R.id.txt_channel_name));
        assertEquals("3", last(panel.requests("movies_cat")).get("parent"));

        // Side row 3 is Drama, category 33, which holds Quiet Orbit alone.
        tap(side, 3);
        TestSupport.waitFor(() -> grid.getAdapter().getItemCount() == 1);
        assertEquals(Arrays.asList("Quiet Orbit"), titles(grid));
        tap(grid, 0);
        Intent details = started(MovieDetailsActivity.class);
        assertEquals(5, details.getIntExtra("MOVIE_ID", -1));
        assertEquals("Quiet Orbit", details.getStringExtra("MOVIE_TITLE"));
        assertEquals(33, details.getIntExtra("CATEGORY_ID", -1));

        // Tapping the parent row brings its five movies back.
        tap(side, 0);
        TestSupport.waitFor(() -> grid.getAdapter().getItemCount() == 5);
    }

    // ---- helpers ----

    /** Row 1 is bound to item 0, given a picture address not yet loaded, then back to item 1, whose picture is at hand:
     *  the late picture of item 0 must not replace it. The list is the screen's field listField. */
    private static void latePictureStaysOff(Activity screen, String listField, RecyclerView grid) throws Exception {
        // Reflection reads the screen's private item list by the given field name.
        Field field = screen.getClass().getDeclaredField(listField);
        field.setAccessible(true);
        List<?> items = (List<?>) field.get(screen);
        Object first = items.get(0), second = items.get(1);
        // nanoTime makes the address new on every call, so it is never cached and its load ends
        // only after the row has been rebound.
        String late = TestSupport.panel().root() + "/img/late" + System.nanoTime() + ".png";
        // Movie items keep their picture in icon and categories in imageSource; the old address is
        // put back at the end for later steps.
        String old = first instanceof MovieItem ? ((MovieItem) first).icon : ((Category) first).imageSource;
        String atHand = second instanceof MovieItem ? ((MovieItem) second).icon : ((Category) second).imageSource;
        if (first instanceof MovieItem) ((MovieItem) first).icon = late; else ((Category) first).imageSource = late;
        // holder returns the view of row 1, and its view holder is rebound below.
        RecyclerView.ViewHolder row = grid.getChildViewHolder(holder(grid, 1));
        ImageView image = row.itemView.findViewById(R.id.image);
        // Item 1's picture must already be cached at size 0 by 0, so rebinding to it shows it at
        // once.
        TestSupport.waitFor(() -> VolleyManager.getInstance().getImageLoader().isCached(atHand, 0, 0));
        // A copy-on-write list, so waitFor can read it while the queue adds finished addresses.
        List<String> finished = new CopyOnWriteArrayList<>();
        RequestQueue.RequestFinishedListener<Object> done = request -> finished.add(request.getUrl());
        VolleyManager.getInstance().getRequestQueue().addRequestFinishedListener(done);
        // Binding item 0 starts the late load, and binding item 1 straight after shows the cached
        // picture.
        grid.getAdapter().onBindViewHolder(row, 0);
        grid.getAdapter().onBindViewHolder(row, 1);
        Drawable shown = image.getDrawable();
        // Once the late request has finished, idle lets its delivery run, so a wrong replacement
        // would already show at the check.
        TestSupport.waitFor(() -> finished.contains(late));
        idle();
        VolleyManager.getInstance().getRequestQueue().removeRequestFinishedListener(done);
        // The same Drawable object shows the late answer for item 0 did not replace item 1's
        // picture.
        assertSame(shown, image.getDrawable());
        if (first instanceof MovieItem) ((MovieItem) first).icon = old; else ((Category) first).imageSource = old;
    }

    /** Runs the action and waits until the panel's answer to a request of that mode has been delivered. */
    private static void whenAnswered(String mode, Runnable action) {
        List<String> answered = new ArrayList<>();
        // Added before the action, so an answer that comes quickly is still seen.
        RequestQueue.RequestFinishedListener<Object> done = request -> answered.add(request.getUrl());
        VolleyManager.getInstance().getRequestQueue().addRequestFinishedListener(done);
        action.run();
        // The match is on "mode=" plus the text, so longer modes count too: whenAnswered("series",
        // ...) would accept mode=series_latest.
        TestSupport.waitFor(() -> answered.stream().anyMatch(url -> url.contains("mode=" + mode)));
        VolleyManager.getInstance().getRequestQueue().removeRequestFinishedListener(done);
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup takes the activity through create, start and resume, and idle then runs what those
        // posted to the main thread.
        T activity = Robolectric.buildActivity(type, intent.setClass(app, type)).setup().get();
        idle();
        return activity;
    }

    private Intent started(Class<? extends Activity> type) {
        // Each call removes the next recorded start, so starts must be read in the order they
        // happened; the class check fails on any other screen.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    private static MovieItem movie(int id, String title, int catId) {
        MovieItem item = new MovieItem();
        item.id = id;
        item.title = title;
        item.catId = catId;
        // The picture address follows the panel's pattern: id 8 gives <root>/img/movie8.png.
        item.icon = TestSupport.panel().root() + "/img/movie" + id + ".png";
        return item;
    }

    private static Map<String, String> last(List<Map<String, String>> requests) {
        // Fails with a message when the panel got no request of that mode, instead of an index
        // error.
        assertFalse("the panel received no such request", requests.isEmpty());
        return requests.get(requests.size() - 1);
    }

    private static SearchView searchView(Activity screen) {
        // Idle first so the toolbar's menu, which holds the search action, is in place.
        idle();
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        return (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
    }

    /** A toolbar tab of NewMainActivity (0 Movies, 1 TV). */
    private static void tab(Activity screen, int index) {
        ViewGroup tabs = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.toolbar_views_holder)).getChildAt(0);
        tabs.getChildAt(index).performClick();
    }

    private static void select(Spinner spinner, int position) {
        // Idle so the spinner's selection reaches its listener before the test waits.
        spinner.setSelection(position);
        idle();
    }

    private static List<String> items(Spinner spinner) {
        List<String> out = new ArrayList<>();
        // Each adapter item as String.valueOf renders it.
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) out.add(String.valueOf(spinner.getAdapter().getItem(i)));
        return out;
    }

    private static void idle() {
        // Runs main-thread work due within the next 200 ms of the paused main looper's clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private static List<String> titles(RecyclerView list) {
        // The title texts of the list's rows, read with TestSupport.texts from R.id.txtTitle.
        return texts(list, R.id.txtTitle);
    }
}
