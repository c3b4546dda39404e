/*
 * Drives the live-TV channel screens, CategoriesFragment in live and movie mode, the M3U parser
 * and the two lock dialogs through Robolectric against a signed-in test host. setUp seeds the
 * shared DatabaseHelper with four categories and six channels. Each test opens a screen with open,
 * acts on its views, and checks the next started activity with started and played. Tests share
 * state through MyApplication's static fields and the "diptv" and "MS" shared preferences, so each
 * test sets the values it depends on before opening a screen.
 */
package com.torrolia.videoplayertannan;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.torrolia.videoplayertannan.TestSupport.holder;
import static com.torrolia.videoplayertannan.TestSupport.tap;
import static com.torrolia.videoplayertannan.TestSupport.texts;
import static org.robolectric.Shadows.shadowOf;

/** Live-TV lists and the two lock dialogs, each from its start. */
@RunWith(RobolectricTestRunner.class)
public class LiveListsTest {
    @Rule
    public final TestRule requests = TestSupport.endsItsRequests();

    private Application app;
    private String root;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // root is the signed-in host, used below to build icon and stream URLs and in stream() to
        // predict the URL a player receives.
        root = TestSupport.signIn().host;
        // The favourites test shows a pending -5 overriding the intent's category and the screen
        // resetting it to -1, so it is reset here to keep a value from one test from steering the
        // next.
        MyApplication.pendingCategoryId = -1;
        DatabaseHelper db = MyApplication.settings;
        // The last argument is the parent id: 0 makes a top-level package, and Football's 2 puts
        // it under Sports.
        db.insertCategory(new Category(1, "News", "", 1, 0));
        db.insertCategory(new Category(2, "Sports", "", 2, 0));
        db.insertCategory(new Category(3, "Kids", "", 3, 0));
        db.insertCategory(new Category(21, "Football", "", 4, 2));
        // Channel i gets id 101 + i and category cats[i]; for example Goal TV is 104 in Football
        // (21), while Cartoon Bay (105) and Tiny Tales (106) are in Kids (3).
        String[] names = {"Harbor News 24", "Metro Headlines", "Arena Sports", "Goal TV", "Cartoon Bay", "Tiny Tales"};
        int[] cats = {1, 1, 2, 21, 3, 3};
        JSONArray channels = new JSONArray();
        for (int i = 0; i < names.length; i++) {
            // The {user}/{pass} placeholders are left in the stored URL; stream() expects them to
            // reach the Exo player as tester/secret.
            channels.put(new JSONObject().put("id", 101 + i).put("stream_display_name", names[i])
                    .put("stream_icon", root + "/img/ch" + (101 + i) + ".png").put("category_id", cats[i])
                    .put("stream_url", root + "/live/{user}/{pass}/" + (101 + i) + ".ts").put("view_order", i + 1));
        }
        db.insertChannels(channels.toString());
    }

    // ---- NChannelsActivity ----

    @Test
    public void categoryChannelsPlayWithThePlayerSetting() {
        // Category 3 is Kids, so the grid holds only channels 105 and 106, in view_order.
        NChannelsActivity screen = open(NChannelsActivity.class, new Intent().putExtra("PARENT_CATEGORY", 3));
        RecyclerView grid = screen.findViewById(R.id.rv_channels);
        assertEquals(Arrays.asList("Cartoon Bay", "Tiny Tales"), texts(grid, R.id.txt_item_name));
        assertEquals(View.GONE, screen.findViewById(R.id.channels_pbar).getVisibility());

        // With no DEFAULT_PLAYER stored, a tap starts VideoActivity, and index 1 is Tiny Tales.
        tap(grid, 1);
        Intent play = started(VideoActivity.class);
        assertEquals("Tiny Tales", played(play));

        // Player 0 switches taps to ExoVideoActivity, which receives a URL, so index 0 (Cartoon
        // Bay, id 105) is checked against stream(105).
        setPlayer(0);
        tap(grid, 0);
        assertEquals(stream(105), played(started(ExoVideoActivity.class)));
    }

    @Test
    public void playerFavouritesCategoryPlaysTheTappedFavourite() {
        MyApplication.settings.addChannelFavorite(102);
        MyApplication.settings.addChannelFavorite(105);
        // The pending -5 overrides PARENT_CATEGORY 1: the grid shows favourites 102 and 105
        // instead of News, and the screen resets the pending id to -1.
        MyApplication.pendingCategoryId = -5; // the player's side list left "Favorites" chosen
        NChannelsActivity screen = open(NChannelsActivity.class, new Intent().putExtra("PARENT_CATEGORY", 1));
        RecyclerView grid = screen.findViewById(R.id.rv_channels);
        assertEquals(Arrays.asList("Metro Headlines", "Cartoon Bay"), texts(grid, R.id.txt_item_name));
        assertEquals(-1, MyApplication.pendingCategoryId);

        tap(grid, 1);
        assertEquals("Cartoon Bay", played(started(VideoActivity.class)));
    }

    @Test
    public void m3uPlaylistFillsTheGridAndATapPlaysItsUrl() {
        // The playlist is served by the signed-in test host; every seeded channel appears in file
        // order.
        NChannelsActivity screen = openM3u(root + "/playlist.m3u");
        RecyclerView grid = screen.findViewById(R.id.rv_channels);
        assertEquals(Arrays.asList("Harbor News 24", "Metro Headlines", "Arena Sports", "Goal TV", "Cartoon Bay", "Tiny Tales"),
                texts(grid, R.id.txt_item_name));
        // M3U mode hides the account expiry line.
        assertEquals(View.GONE, screen.findViewById(R.id.txt_expire_date).getVisibility());

        // Index 2 is the third entry; M3U_CHANNEL carries that entry's stream URL itself rather
        // than a channel id.
        tap(grid, 2);
        Intent play = started(VideoActivity.class);
        assertTrue(play.getBooleanExtra("M3U_LIST", false));
        assertEquals(root + "/live/m3u/m3u/103.ts", play.getStringExtra("M3U_CHANNEL"));
    }

    @Test
    public void m3uEntriesReachTheGridOnlyOnTheMainThread() throws Exception {
        // The latch holds back the server's reply until the screen is open, so the playlist is
        // read while the test controls the main looper.
        CountDownLatch answer = new CountDownLatch(1);
        // Port 0 lets the system pick a free port, read back below with getAddress().getPort().
        HttpServer playlist = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        playlist.createContext("/", ex -> {
            try { answer.await(); } catch (InterruptedException e) { }
            byte[] body = "#EXTM3U\n#EXTINF:-1,One\nhttp://streams/1.ts\n".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        playlist.start();
        NChannelsActivity screen = open(NChannelsActivity.class, new Intent().putExtra("M3U_LIST", true)
                .putExtra("M3U_LIST_LINK", "http://127.0.0.1:" + playlist.getAddress().getPort() + "/list.m3u"));
        RecyclerView grid = screen.findViewById(R.id.rv_channels);
        // Releasing the latch lets the reading thread receive and parse the one-entry playlist.
        answer.countDown();
        Thread.sleep(1000); // the playlist is read meanwhile, while the main thread is not told
        // Nothing idles the main looper during the sleep, so an empty grid shows the parsed entry
        // is handed to the main thread rather than set from the reading thread.
        assertEquals(0, grid.getAdapter().getItemCount());
        // The progress bar hides once the main thread has applied the result, and only then is the
        // single entry in the adapter.
        TestSupport.waitFor(() -> screen.findViewById(R.id.channels_pbar).getVisibility() == View.GONE);
        assertEquals(1, grid.getAdapter().getItemCount());
        playlist.stop(0);
    }

    @Test
    public void m3uBadLinkAndEmptyPlaylistAreReported() throws Exception {
        // A link the host cannot serve must end in the parse-failure toast.
        openM3u(root + "/no-such-list.m3u");
        assertTrue(ShadowToast.showedToast("Failed to parse the m3u file"));

        ShadowToast.reset();
        // A file holding only the #EXTM3U header is a valid playlist with no entries, and a file:
        // URI is accepted as the link.
        File empty = File.createTempFile("empty", ".m3u");
        try (FileWriter out = new FileWriter(empty)) {
            out.write("#EXTM3U\n");
        }
        NChannelsActivity screen = openM3u(empty.toURI().toString());
        assertEquals(0, ((RecyclerView) screen.findViewById(R.id.rv_channels)).getAdapter().getItemCount());
        // The empty playlist is reported as "No channels", not as a parse failure.
        assertEquals("No channels", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowToast.showedToast("Failed to parse the m3u file"));
    }

    @Test
    public void m3uParserReadsLogoNameAndUrl() throws Exception {
        // The sample covers a blank line, a comma inside a quoted group-title, an #EXTVLCOPT line
        // between entries and CRLF endings; the name must still be World One, and the trailing
        // carriage returns must not reach the name or URL.
        String sample = "#EXTM3U\n\n"
                + "#EXTINF:-1 tvg-id=\"7\" tvg-logo=\"http://logos/a.png\" group-title=\"News, World\",World One\n"
                + "http://streams/1.ts\n"
                + "#EXTVLCOPT:network-caching=1000\n"
                + "#EXTINF:-1,Plain Two\r\n"
                + "http://streams/2.m3u8\r\n";
        List<M3uParser.M3uEntry> entries = new M3uParser().parse(bytes(sample));
        assertEquals(2, entries.size());
        assertEquals("World One", entries.get(0).getName());
        assertEquals("http://logos/a.png", entries.get(0).getLogo());
        assertEquals("http://streams/1.ts", entries.get(0).getStreamUrl());
        assertEquals("Plain Two", entries.get(1).getName());
        // An entry without tvg-logo yields an empty logo rather than null.
        assertEquals("", entries.get(1).getLogo());
        assertEquals("http://streams/2.m3u8", entries.get(1).getStreamUrl());

        // Input that lacks the #EXTM3U header must be rejected with an IOException, never parsed
        // to an empty list.
        try {
            new M3uParser().parse(bytes("<html>not a playlist</html>"));
            fail("a file without #EXTM3U is not a playlist");
        } catch (IOException expected) {
        }
    }

    // ---- NAFChannelsActivity ----

    @Test
    public void searchScreenFiltersAllChannelsAndPlaysTheTappedOne() {
        // An empty intent lists every seeded channel.
        NAFChannelsActivity screen = open(NAFChannelsActivity.class, new Intent());
        RecyclerView grid = screen.findViewById(R.id.rv_channels);
        assertEquals(6, texts(grid, R.id.txt_item_name).size());

        ((android.widget.SearchView) screen.findViewById(R.id.search_view)).setQuery("BAY", false);
        // The filter ignores case: "BAY" matches Cartoon Bay.
        assertEquals(Arrays.asList("Cartoon Bay"), texts(grid, R.id.txt_item_name));

        tap(grid, 0);
        Intent play = started(VideoActivity.class);
        // The search screen passes CATEGORY_ID -1 to the player.
        assertEquals(-1, play.getIntExtra("CATEGORY_ID", 0));
        assertEquals("Cartoon Bay", played(play));
    }

    // ---- AFChannelsActivity with ChannelsFragment ----

    @Test
    public void allChannelsFilteredByTheSearchMenuPlayTheTappedChannel() {
        // Locking News (id 1) drops channels 101 and 102, leaving four.
        MyApplication.settings.lockCategory(1); // locked packages leave "all channels"
        // REQUEST -1 asks for all channels.
        AFChannelsActivity screen = open(AFChannelsActivity.class, new Intent().putExtra("REQUEST", -1));
        RecyclerView grid = screen.findViewById(R.id.rv_channels);
        assertEquals(Arrays.asList("Arena Sports", "Goal TV", "Cartoon Bay", "Tiny Tales"), texts(grid, R.id.txtTitle));

        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // "ta" matches only Tiny Tales among the four visible names, again ignoring case.
        search.setQuery("ta", false);
        assertEquals(Arrays.asList("Tiny Tales"), texts(grid, R.id.txtTitle));

        // Position 0 refers to the filtered list, so the tap plays Tiny Tales.
        tap(grid, 0);
        assertEquals("Tiny Tales", played(started(VideoActivity.class)));
        // Clearing the query brings back all four unlocked channels.
        search.setQuery("", false);
        assertEquals(4, texts(grid, R.id.txtTitle).size());
    }

    @Test
    public void favouritesRequestListsAndPlaysFavourites() {
        MyApplication.settings.addChannelFavorite(104);
        MyApplication.settings.addChannelFavorite(106);
        // REQUEST -2 asks for favourites, here Goal TV (104) and Tiny Tales (106).
        AFChannelsActivity screen = open(AFChannelsActivity.class, new Intent().putExtra("REQUEST", -2));
        RecyclerView grid = screen.findViewById(R.id.rv_channels);
        assertEquals(Arrays.asList("Goal TV", "Tiny Tales"), texts(grid, R.id.txtTitle));

        setPlayer(0);
        tap(grid, 1);
        Intent play = started(ExoVideoActivity.class);
        // The favourites request is passed on to the player as CATEGORY_ID -2.
        assertEquals(-2, play.getIntExtra("CATEGORY_ID", 0));
        assertEquals(stream(106), played(play));

        screen.findViewById(R.id.btn_exit).performClick();
        assertTrue(screen.isFinishing());
    }

    // ---- ChannelsActivity ----

    @Test
    public void categoryPageShowsSubCategoriesTheirChannelsAndFavorites() {
        // lastCategoryId is set to the same category as the extra.
        MyApplication.lastCategoryId = 2;
        ChannelsActivity screen = open(ChannelsActivity.class, new Intent().putExtra("PARENT_CATEGORY", 2));
        assertEquals("Sports", ((TextView) screen.findViewById(R.id.btn_name)).getText().toString());
        ListView subs = screen.findViewById(R.id.list_subCatefories);
        // Two rows, with Football second; before any pick the grid shows only Sports' own channel.
        assertEquals(2, subs.getAdapter().getCount());
        View football = subs.getAdapter().getView(1, null, subs);
        assertEquals("Football", ((TextView) football).getText().toString());
        RecyclerView grid = screen.findViewById(R.id.rv_channels);
        assertEquals(Arrays.asList("Arena Sports"), texts(grid, R.id.txtTitle));

        // Picking Football switches the grid to its one channel, Goal TV.
        subs.performItemClick(football, 1, 1);
        assertEquals(Arrays.asList("Goal TV"), texts(grid, R.id.txtTitle));
        tap(grid, 0);
        assertEquals("Goal TV", played(started(VideoActivity.class)));

        // The favourites button opens AFChannelsActivity with REQUEST -2, and the categories
        // button closes this page.
        screen.findViewById(R.id.btn_favorites).performClick();
        assertEquals(-2, started(AFChannelsActivity.class).getIntExtra("REQUEST", 0));
        screen.findViewById(R.id.btn_categories).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void categoryPageForACategoryNotInTheDatabaseOpensWithoutIt() {
        // -5 matches no category row; the page must still open, with an empty sub-category list.
        MyApplication.lastCategoryId = -5; // the player's side list left "Favorites" chosen
        ChannelsActivity screen = open(ChannelsActivity.class, new Intent());
        assertEquals(0, ((ListView) screen.findViewById(R.id.list_subCatefories)).getAdapter().getCount());
    }

    // ---- CategoriesFragment ----

    @Test
    public void liveCategoriesComeFromTheDatabaseAndOpenTheirChannels() {
        // Locking Kids hides it; Football is hidden too, being a sub-category, so only News and
        // Sports remain.
        MyApplication.settings.lockCategory(3);
        RecyclerView tiles = categories(0).getView().findViewById(R.id.categoriesList);
        assertEquals(Arrays.asList("News", "Sports"), texts(tiles, R.id.txt_name)); // Kids is locked, Football is a sub-category

        // Tapping Sports both opens its page with PARENT_CATEGORY 2 and records it in
        // lastCategoryId.
        tap(tiles, 1);
        Intent open = started(ChannelsActivity.class);
        assertEquals(2, open.getIntExtra("PARENT_CATEGORY", 0));
        assertEquals(2, MyApplication.lastCategoryId);
    }

    @Test
    public void movieCategoriesComeFromThePanelWithoutLockedOnes() {
        // LOCKED_MOVIES holds comma-terminated category ids; "22," is the id the dialog test below
        // writes for Wrestling.
        app.getSharedPreferences("MS", Context.MODE_PRIVATE).edit().putString("LOCKED_MOVIES", "22,").commit();
        CategoriesFragment fragment = categories(1);
        RecyclerView tiles = fragment.getView().findViewById(R.id.categoriesList);
        // Movie categories arrive from the panel in the background, so the test waits for the
        // adapter to fill.
        TestSupport.waitFor(() -> tiles.getAdapter() != null && tiles.getAdapter().getItemCount() > 0);
        List<String> names = texts(tiles, R.id.txt_name);
        // The panel gives ten categories; nine are shown because Wrestling is locked, but
        // getAllCategories still holds all ten so the lock dialog can list it.
        assertEquals(9, names.size());
        assertFalse(names.contains("Wrestling"));
        assertEquals(10, fragment.getAllCategories().size());

        // Theaters is category 23 and opens MoviesListActivity with that id as PARENT_CATEGORY.
        tap(tiles, names.indexOf("Theaters"));
        assertEquals(23, started(MoviesListActivity.class).getIntExtra("PARENT_CATEGORY", 0));
    }

    // ---- the lock dialogs ----

    @Test
    public void lockMoviesDialogLocksLivePackages() {
        // An AppCompat host is needed because the dialog is shown through the support fragment
        // manager.
        FragmentActivity host = host();
        LockMoviesDialog lock = new LockMoviesDialog();
        // A one-element array lets the listener lambda record the call.
        final boolean[] confirmed = {false};
        lock.setOnMoviesLockConfirmListener(() -> confirmed[0] = true);
        lock.show(host.getSupportFragmentManager(), "lock");
        idle();
        AlertDialog dialog = (AlertDialog) lock.getDialog();
        RecyclerView rows = dialog.findViewById(R.id.rv_categories);
        // The dialog lists all four live categories, including the sub-category Football.
        assertEquals(Arrays.asList("News", "Sports", "Kids", "Football"), texts(rows, R.id.txt_package_name));

        // Tapping Kids (row 2, id 3) locks it at once in the database: lockFlag becomes 1, visible
        // channels fall from 6 to 4 and top-level categories from 3 to 2.
        tap(rows, 2);
        assertTrue(((CheckBox) holder(rows, 2).findViewById(R.id.cbx_locked)).isChecked());
        assertEquals(1, MyApplication.settings.getCategory(3).lockFlag);
        assertEquals(4, MyApplication.settings.getVisibleChannels().size());
        assertEquals(2, MyApplication.settings.getSubCategories(0).size());
        // A second tap unlocks Kids, restoring all six channels.
        tap(rows, 2);
        assertEquals(6, MyApplication.settings.getVisibleChannels().size());

        // The positive button calls the confirm listener.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(confirmed[0]);
    }

    @Test
    public void lockPackagesDialogLocksMovieCategoriesWhichLeaveTheList() {
        CategoriesFragment fragment = categories(1);
        // Wait until all ten categories have loaded before handing them to the dialog.
        TestSupport.waitFor(() -> fragment.getAllCategories().size() == 10);
        LockPackagesDialog lock = new LockPackagesDialog();
        lock.setItems(fragment.getAllCategories());
        lock.setOnLockConfirmListener(() -> { });
        lock.show(fragment.getFragmentManager(), "lock_packages");
        idle();
        RecyclerView rows = lock.getDialog().findViewById(R.id.rv_categories);
        int wrestling = texts(rows, R.id.txt_package_name).indexOf("Wrestling");
        // The tap writes Wrestling's id to LOCKED_MOVIES immediately, before any confirm.
        tap(rows, wrestling);
        assertEquals("22,", app.getSharedPreferences("MS", Context.MODE_PRIVATE).getString("LOCKED_MOVIES", ""));

        // A new fragment reads the stored lock and leaves Wrestling out.
        CategoriesFragment reloaded = categories(1);
        RecyclerView tiles = reloaded.getView().findViewById(R.id.categoriesList);
        TestSupport.waitFor(() -> tiles.getAdapter() != null && tiles.getAdapter().getItemCount() > 0);
        assertFalse(texts(tiles, R.id.txt_name).contains("Wrestling"));

        // Tapping the same row again removes the id, leaving an empty string.
        tap(rows, wrestling);
        assertEquals("", app.getSharedPreferences("MS", Context.MODE_PRIVATE).getString("LOCKED_MOVIES", ""));
    }

    // ---- helpers ----

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setClass sets the target component; setup runs create, start and resume, and idle then
        // runs tasks those steps posted.
        T activity = Robolectric.buildActivity(type, intent.setClass(app, type)).setup().get();
        idle();
        return activity;
    }

    private NChannelsActivity openM3u(String link) {
        NChannelsActivity screen = open(NChannelsActivity.class,
                new Intent().putExtra("M3U_LIST", true).putExtra("M3U_LIST_LINK", link));
        // The hidden progress bar marks the end of playlist loading, whether it succeeded or
        // failed.
        TestSupport.waitFor(() -> screen.findViewById(R.id.channels_pbar).getVisibility() == View.GONE);
        return screen;
    }

    private FragmentActivity host() {
        org.robolectric.android.controller.ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set before setup so it is in place when onCreate builds the window.
        host.get().setTheme(R.style.AppTheme);
        return host.setup().get();
    }

    /** A CategoriesFragment in MODE 0 (live) or 1 (movies), hosted the way MainActivity/MoviesActivity host it. */
    private CategoriesFragment categories(int mode) {
        CategoriesFragment fragment = new CategoriesFragment();
        Bundle args = new Bundle();
        args.putInt("MODE", mode);
        fragment.setArguments(args);
        // commitNow attaches the fragment synchronously, so its view exists when this returns.
        host().getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    private void setPlayer(int player) {
        // commit writes synchronously; player 0 makes taps start ExoVideoActivity.
        app.getSharedPreferences("diptv", Context.MODE_PRIVATE).edit().putInt("DEFAULT_PLAYER", player).commit();
    }

    private Intent started(Class<? extends Activity> type) {
        // Each call consumes one started intent, so calls must follow the order in which
        // activities were started.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    /** What the live player started by this intent plays: VideoActivity's channel name, or ExoVideoActivity's stream URL. */
    private String played(Intent play) {
        // ExoVideoActivity is set up, then its MOVIE_URL extra is read back from its intent.
        if (play.getComponent().getClassName().equals(ExoVideoActivity.class.getName())) {
            return Robolectric.buildActivity(ExoVideoActivity.class, play).setup().get().getIntent().getStringExtra("MOVIE_URL");
        }
        // VideoActivity is set up and idled so its channel name label has been filled before it is
        // read.
        VideoActivity player = Robolectric.buildActivity(VideoActivity.class, play).setup().get();
        idle();
        return ((TextView) player.findViewById(R.id.txt_channel)).getText().toString();
    }

    private String stream(int id) {
        return root + "/live/tester/secret/" + id + ".ts";
    }

    private static void idle() {
        // Advances the paused main looper by 100 ms, running tasks due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static ByteArrayInputStream bytes(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }
}
