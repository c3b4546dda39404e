/*
 * Exercises the live-TV home screens under Robolectric against the stub panel: the tile home, the
 * main menu and MainActivity, along with the database refresh, the parental lock, the OSD poll,
 * logout and reset. Tests open activities with open(), which runs setup and then drains the main
 * looper, and they reach list rows through item(), which forces a layout when a row is not bound
 * yet. Each check reads the Intent the shadow activity recorded, the latest toast or the latest
 * dialog, which press() and pin() operate. Shared state lives in the app's settings database, in
 * the "sp" and "RSP" preferences and in the stub panel's request log, read by sent() and
 * requests(); tests that count database tiles call refresh() first.
 */
package com.torrolia.videoplayertannan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import panel.PanelServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screens: MasterActivity, MainMenuActivity, MainActivity, DatabaseUpdater, OSD. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Rule
    public final TestRule requests = TestSupport.endsItsRequests();

    /**
     * Every test starts signed in to the stub panel.
     */
    @Before
    public void signIn() {
        TestSupport.signIn();
    }

    // ---- home (MasterActivity) ----

    @Test
    public void homeShowsTheDatabaseTilesWithTheLatestTilesAndOpensWhatTheyName() {
        // The tiles come from the local database, so the panel's categories are loaded first.
        refresh();
        MasterActivity home = open(MasterActivity.class);
        assertEquals("Expires on: 2027-12-31", ((TextView) home.findViewById(R.id.txt_expire_date)).getText().toString());

        RecyclerView tiles = home.findViewById(R.id.rv_categories);
        assertEquals(5, tiles.getAdapter().getItemCount()); // Latest Movies, Latest Series, News, Sports, Kids
        assertEquals("Latest Movies", name(tiles, 0));
        assertEquals("Latest Series", name(tiles, 1));
        assertEquals("Sports", name(tiles, 3));
        // The Kids tile at position 4 shows its channel count as text.
        assertEquals("2 Channels", ((TextView) item(tiles, 4).findViewById(R.id.txt_channels_count)).getText().toString());

        // The Sports tile opens its channel list with category id 2 and the category's name as
        // extras.
        item(tiles, 3).performClick();
        Intent channels = next(home);
        assertEquals(NChannelsActivity.class.getName(), channels.getComponent().getClassName());
        assertEquals(2, channels.getIntExtra("PARENT_CATEGORY", 0));
        assertEquals("Sports", channels.getStringExtra("PARENT_NAME"));

        // The Latest Series tile opens LatestActivity with PARENT_CATEGORY -2 instead of a
        // database id.
        item(tiles, 1).performClick();
        Intent latest = next(home);
        assertEquals(LatestActivity.class.getName(), latest.getComponent().getClassName());
        assertEquals(-2, latest.getIntExtra("PARENT_CATEGORY", 0));
    }

    @Test
    public void homeRowsOpenTheMovieAndTheSeries() {
        MasterActivity home = open(MasterActivity.class);
        final RecyclerView movies = home.findViewById(R.id.rv_items);
        final RecyclerView series = home.findViewById(R.id.rv_series);
        // Both rows are filled after setup returns, so the test polls until each has at least one
        // item.
        TestSupport.waitFor(() -> movies.getAdapter().getItemCount() > 0 && series.getAdapter().getItemCount() > 0);

        // The title is read before the click so the extra can be compared with what the row
        // showed.
        TextView movieTitle = item(movies, 0).findViewById(R.id.txtTitle);
        item(movies, 0).performClick();
        Intent movie = next(home);
        assertEquals(MovieDetailsActivity.class.getName(), movie.getComponent().getClassName());
        assertEquals(movieTitle.getText().toString(), movie.getStringExtra("MOVIE_TITLE"));
        assertTrue(movie.getIntExtra("MOVIE_ID", 0) > 0);

        TextView seriesTitle = item(series, 0).findViewById(R.id.txtTitle);
        item(series, 0).performClick();
        Intent show = next(home);
        assertEquals(SeriesActivity.class.getName(), show.getComponent().getClassName());
        assertEquals(seriesTitle.getText().toString(), show.getStringExtra("SERIES_TITLE"));
        assertTrue(show.getIntExtra("SERIES_ID", 0) > 0);
    }

    @Test
    public void homeMenuButtonGuideKeyAndFavouritesKey() {
        MasterActivity home = open(MasterActivity.class);
        home.findViewById(R.id.btn_main_menu).performClick();
        assertEquals(MainMenuActivity.class.getName(), next(home).getComponent().getClassName());

        // The guide key is acted on when it is released, and it opens the same menu as the menu
        // button.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_GUIDE));
        assertEquals(MainMenuActivity.class.getName(), next(home).getComponent().getClassName());

        // Key code 239 is acted on when it is pressed, and it opens favourites, REQUEST -2.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 239));
        Intent favourites = next(home);
        assertEquals(AFChannelsActivity.class.getName(), favourites.getComponent().getClassName());
        assertEquals(-2, favourites.getIntExtra("REQUEST", 0));
    }

    @Test
    public void savedStartScreenForwardsToItsSection() {
        // The saved start screen is the id of a radio button; on open, MasterActivity forwards to
        // that section, here Theaters with category 23.
        startScreen(R.id.rbtn_theaters);
        Intent theaters = next(open(MasterActivity.class));
        assertEquals(NMoviesActivity.class.getName(), theaters.getComponent().getClassName());
        assertEquals(23, theaters.getIntExtra("PARENT_CATEGORY", 0));

        startScreen(R.id.rbtn_series);
        assertEquals(NSeriesesActivity.class.getName(), next(open(MasterActivity.class)).getComponent().getClassName());

        startScreen(R.id.rbtn_iptv);
        // With the IPTV choice the home screen stays where it is and starts nothing.
        assertNull(next(open(MasterActivity.class)));
    }

    @Test
    public void longPressLocksATileAfterConfirmationAndItStaysGone() {
        refresh();
        MasterActivity home = open(MasterActivity.class);
        RecyclerView tiles = home.findViewById(R.id.rv_categories);
        // Position 2 is News; the long press asks for confirmation and the positive button locks
        // it.
        item(tiles, 2).performLongClick(); // News
        press(DialogInterface.BUTTON_POSITIVE);
        // The home list drops from 5 to 4 at once, and Sports moves up to position 2.
        assertEquals(4, tiles.getAdapter().getItemCount());
        assertEquals("Sports", name(tiles, 2));

        // A newly opened home screen still leaves News out, so the lock is stored and not only
        // hidden in this list.
        RecyclerView again = open(MasterActivity.class).findViewById(R.id.rv_categories);
        assertEquals(4, again.getAdapter().getItemCount());
        assertEquals("Sports", name(again, 2));
    }

    // ---- main menu ----

    @Test
    public void mainMenuItemsOpenWhatTheirCodeNames() {
        MainMenuActivity menu = open(MainMenuActivity.class);
        assertEquals("Expires on: 2027-12-31", ((TextView) menu.findViewById(R.id.txt_expire_date)).getText().toString());
        RecyclerView items = menu.findViewById(R.id.rv_menu);
        // Fifteen items, positions 0 to 14; every click below first checks the title at its
        // position.
        assertEquals(15, items.getAdapter().getItemCount());

        // Each movie entry opens NMoviesActivity with its own category id.
        assertMovies(menu, items, 1, "Movies", 3);
        assertMovies(menu, items, 2, "Movies Series", 91);
        assertMovies(menu, items, 4, "Theaters", 23);
        assertMovies(menu, items, 5, "Wrestiling", 22);
        assertEquals(NSeriesesActivity.class.getName(), click(menu, items, 3, "Series").getComponent().getClassName());
        assertEquals(RecordingsActivity.class.getName(), click(menu, items, 7, "Recordings").getComponent().getClassName());
        assertEquals(NAFChannelsActivity.class.getName(), click(menu, items, 10, "Search").getComponent().getClassName());
        assertEquals(SettingsActivity.class.getName(), click(menu, items, 13, "Settings").getComponent().getClassName());

        assertNull(click(menu, items, 6, "Youtube")); // not installed: nothing opens
        click(menu, items, 0, "Movizland"); // not installed: offers the download page
        press(DialogInterface.BUTTON_POSITIVE);
        Intent download = next(menu);
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        // The positive button opens the download page given by UrlConfig's apkUrl in a VIEW
        // intent.
        assertEquals(new UrlConfig().apkUrl, download.getDataString());

        // These entries add dialog fragments instead of starting activities, so they are found by
        // their tags.
        click(menu, items, 9, "User Demands");
        assertTrue(menu.getSupportFragmentManager().findFragmentByTag("user_demand") instanceof UserDemandDialog);
        click(menu, items, 12, "Lock");
        assertTrue(menu.getSupportFragmentManager().findFragmentByTag("password_fragment") instanceof PasswordDialog);
        // Refresh is not confirmed here; only the wording of its confirmation dialog is checked.
        click(menu, items, 11, "Refresh");
        assertEquals(menu.getString(R.string.txt_database_update_confirm),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void mainMenuExitFinishesTheMenuAndHome() {
        // The home screen is opened first, so the check below shows that the menu's exit finishes
        // it too.
        MasterActivity home = open(MasterActivity.class);
        MainMenuActivity menu = open(MainMenuActivity.class);
        click(menu, menu.findViewById(R.id.rv_menu), 14, "Exit");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(menu.isFinishing());
        assertTrue(home.isFinishing());
    }

    // ---- refresh of the live-TV database ----

    @Test
    public void refreshFromTheMainMenuReplacesTheDatabaseWithThePanelsChannels() {
        // A stale category is inserted first, so the sorted list below shows the refresh replaced
        // the table instead of adding to it.
        MyApplication.settings.insertCategory(new Category(99, "Stale", "", 1, 0));
        MainMenuActivity menu = open(MainMenuActivity.class);
        // The live_list count is taken before the refresh, so exactly one more request is expected
        // after it.
        int asked = TestSupport.panel().requests("live_list").size();
        click(menu, menu.findViewById(R.id.rv_menu), 11, "Refresh");
        press(DialogInterface.BUTTON_POSITIVE);
        // A successful refresh finishes the menu; the test waits for that before reading the
        // database.
        TestSupport.waitFor(menu::isFinishing);

        assertEquals(MainMenuActivity.class.getName(), next(menu).getComponent().getClassName()); // the menu restarts
        assertEquals(asked + 1, TestSupport.panel().requests("live_list").size());
        // The latest category request sends the activation code the sign-in stored, as its code
        // parameter.
        assertEquals("73519264", last(TestSupport.panel().requests("live_cat")).get("code"));
        List<String> names = new ArrayList<>();
        for (Category c : MyApplication.settings.getAllCategories()) names.add(c.name);
        // Sorting makes the comparison independent of the order the database returns.
        java.util.Collections.sort(names);
        assertEquals("[Football, Kids, News, Sports]", names.toString());
        // Category 1, News, holds two channels, with Harbor News 24 first.
        assertEquals(2, MyApplication.settings.getChannelsByCategory(1).size());
        assertEquals("Harbor News 24", MyApplication.settings.getChannelsByCategory(1).get(0).name);
    }

    @Test
    public void refreshFromMainActivityRestartsItShowingThePanelsCategories() {
        MainActivity main = open(MainActivity.class);
        main.findViewById(R.id.btn_refresh).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitFor(main::isFinishing);

        Intent restart = next(main);
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // Building the screen from the restart intent shows what the restarted MainActivity lists.
        MainActivity again = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        CategoriesFragment shown = (CategoriesFragment) again.getSupportFragmentManager().findFragmentById(R.id.categories_holder);
        // The restarted screen lists three categories, with News first.
        assertEquals(3, shown.categories.size());
        assertEquals("News", shown.categories.get(0).name);
    }

    @Test
    public void refreshWithAStoppedPanelShowsTheUpdateErrorOnBothScreens() {
        // The server is started and stopped at once, so its base URL points at an address that no
        // longer answers.
        PanelServer stopped = PanelServer.start();
        stopped.stop();
        String url = System.getProperty("panel.url");
        // The app reads the panel address from this property; finally restores it for the later
        // tests.
        System.setProperty("panel.url", stopped.baseUrl());
        try {
            MainMenuActivity menu = open(MainMenuActivity.class);
            click(menu, menu.findViewById(R.id.rv_menu), 11, "Refresh");
            press(DialogInterface.BUTTON_POSITIVE);
            // The menu and MainActivity both end in the same update-error alert and stay open.
            assertUpdateError(menu);

            MainActivity main = open(MainActivity.class);
            shadowOf(main).clickMenuItem(R.id.action_refresh);
            press(DialogInterface.BUTTON_POSITIVE);
            assertUpdateError(main);
        } finally {
            System.setProperty("panel.url", url);
        }
    }

    // ---- parental lock ----

    @Test
    public void lockFromTheMainMenuWrongPinIsRefusedRightPinLocksAPackage() {
        // The lock dialog lists the database categories, so the panel's categories are loaded
        // first.
        refresh();
        MainMenuActivity menu = open(MainMenuActivity.class);
        RecyclerView items = menu.findViewById(R.id.rv_menu);

        click(menu, items, 12, "Lock");
        pin(menu, "1234");
        // A wrong PIN shows a toast and never adds the packages dialog.
        assertEquals("Wrong Password", ShadowToast.getTextOfLatestToast());
        assertNull(menu.getSupportFragmentManager().findFragmentByTag("lock_packages"));

        click(menu, items, 12, "Lock");
        pin(menu, "2255");
        DialogFragment packages = (DialogFragment) menu.getSupportFragmentManager().findFragmentByTag("lock_packages");
        RecyclerView list = packages.getDialog().findViewById(R.id.rv_categories);
        // The lock dialog lists four packages.
        assertEquals(4, list.getAdapter().getItemCount());
        // The row is found by its name instead of a fixed index, then ticked.
        item(list, position(list, "Sports")).performClick(); // ticks it
        press(DialogInterface.BUTTON_POSITIVE);

        // A newly opened home screen leaves Sports out: four tiles, with Kids moved up to position
        // 3.
        RecyclerView tiles = open(MasterActivity.class).findViewById(R.id.rv_categories);
        assertEquals(4, tiles.getAdapter().getItemCount());
        assertEquals("Kids", name(tiles, 3));
    }

    @Test
    public void lockFromMainActivityShowsTheCategoriesAgainWithoutTheLockedOne() {
        refresh();
        MainActivity main = open(MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.action_lock);
        pin(main, "2255");
        DialogFragment packages = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("lock_packages");
        RecyclerView list = packages.getDialog().findViewById(R.id.rv_categories);
        item(list, position(list, "News")).performClick(); // ticks it
        press(DialogInterface.BUTTON_POSITIVE);
        // The extra idle lets the category list rebuild after the dialog closes.
        idle();

        CategoriesFragment shown = (CategoriesFragment) main.getSupportFragmentManager().findFragmentById(R.id.categories_holder);
        // With News locked, MainActivity lists two categories, and Sports comes first.
        assertEquals(2, shown.categories.size());
        assertEquals("Sports", shown.categories.get(0).name);
    }

    // ---- OSD ----

    @Test
    public void osdMessageFromThePanelShowsOnHomeAndOnMainActivity() throws Exception {
        // The expected OSD text is read from the stub panel's data file; the path is relative to
        // the directory the tests run from.
        String message = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/panel/panel-data.json")),
                StandardCharsets.UTF_8)).getString("osd");

        MasterActivity home = open(MasterActivity.class);
        // Opening the home screen starts OSDMessageService.
        assertEquals(OSDMessageService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        assertEquals(message, osdShownOn(home));

        MainActivity main = open(MainActivity.class);
        assertEquals(message, osdShownOn(main));
    }

    // ---- logout and reset ----

    @Test
    public void resetFromTheMainMenuLeavesTheStartScreenWaitingForALogin() {
        // REMEMBER_ME is set, so the start screen logs in by itself before the reset.
        remember();
        // The count of login and activation requests so far; the wait below needs it to grow.
        int sent = sent();
        open(StartActivity.class);
        TestSupport.waitFor(() -> sent() > sent); // before the reset, the remembered login is sent at once

        MainMenuActivity menu = open(MainMenuActivity.class);
        // Reset sits at position 8; it finishes the menu and starts StartActivity.
        Intent start = click(menu, menu.findViewById(R.id.rv_menu), 8, "Reset");
        assertTrue(menu.isFinishing());
        assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());
        // Reset stores the text "null" as the activation code, while logout from MainActivity
        // stores an empty string.
        assertEquals("null", MyApplication.settings.getMetaValue("activation_code"));
        assertStartWaits();
    }

    @Test
    public void logoutFromMainActivityLeavesTheStartScreenWaitingForALogin() {
        remember();
        // Logout finishes MainActivity and clears REMEMBER_ME, so the start screen waits for a
        // login.
        MainActivity main = open(MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.action_logout);
        assertTrue(main.isFinishing());
        assertEquals("", MyApplication.settings.getMetaValue("activation_code"));
        assertStartWaits();
    }

    // ---- MainActivity ----

    @Test
    public void mainActivityButtonsAndMenuOpenWhatTheirCodeNames() {
        // The categories fragment lists the database categories, so the panel's data is loaded
        // first.
        refresh();
        MainActivity main = open(MainActivity.class);
        // Creating MainActivity shows the account expiry toast.
        assertEquals("Your account expires on : 2027-12-31", ShadowToast.getTextOfLatestToast());
        CategoriesFragment shown = (CategoriesFragment) main.getSupportFragmentManager().findFragmentById(R.id.categories_holder);
        assertEquals(3, shown.categories.size());

        main.findViewById(R.id.btn_allChannels).performClick();
        assertAf(next(main), -1);
        main.findViewById(R.id.btn_settings).performClick();
        assertEquals(SettingsActivity.class.getName(), next(main).getComponent().getClassName());
        main.findViewById(R.id.btn_settingss).performClick();
        assertEquals(SettingsActivity.class.getName(), next(main).getComponent().getClassName());
        // Key code 239 opens favourites here too, REQUEST -2.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 239));
        assertAf(next(main), -2);

        shadowOf(main).clickMenuItem(R.id.action_favorites);
        assertAf(next(main), -2);
        shadowOf(main).clickMenuItem(R.id.action_all_channels);
        assertAf(next(main), -1);
        // Search opens the channel list with the same REQUEST -1 as all channels.
        shadowOf(main).clickMenuItem(R.id.action_search);
        assertAf(next(main), -1);
        shadowOf(main).clickMenuItem(R.id.action_recordings);
        assertEquals(RecordingsActivity.class.getName(), next(main).getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.action_movies);
        // The movies item opens NewMainActivity.
        assertEquals(NewMainActivity.class.getName(), next(main).getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), next(main).getComponent().getClassName());

        // Exit only shows its confirmation here; the dialog is not pressed.
        main.findViewById(R.id.btn_exit).performClick();
        assertEquals("are you sure you want to exit?",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    // ---- helpers ----

    private static <T extends Activity> T open(Class<T> type) {
        // setup runs create, start and resume; the idle after it runs work posted during start-up
        // before the test looks at the screen.
        T activity = Robolectric.buildActivity(type).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fills the live-TV database through the app's own updater, as activation does. */
    private static void refresh() {
        // done[0] means the update finished either way and done[1] that it succeeded, so a failure
        // ends the wait and then fails with a message instead of timing out.
        final boolean[] done = {false, false};
        new DatabaseUpdater(new DatabaseUpdater.UpdateListener() {
            @Override
            public void onSuccess() {
                done[0] = done[1] = true;
            }

            @Override
            public void onFailure() {
                done[0] = true;
            }
        }).start();
        TestSupport.waitFor(() -> done[0]);
        assertTrue("database update failed", done[1]);
    }

    private static Intent next(Activity activity) {
        // Takes the next recorded started intent off the queue, or null when nothing was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Returns the row view at a position, laying the list out first when that row has no bound
     * holder.
     */
    private static View item(RecyclerView list, int position) {
        idle();
        if (list.findViewHolderForAdapterPosition(position) == null) {
            // A fixed 1280 by 4000 layout gives the list enough room to bind rows that an unsized
            // RecyclerView would not bind under Robolectric.
            list.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1280, 4000);
        }
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Finds a package row by its shown name with a straight scan, and fails with the name when no
     * row matches.
     */
    private static int position(RecyclerView packages, String name) {
        for (int i = 0; i < packages.getAdapter().getItemCount(); i++) {
            if (name.equals(((TextView) item(packages, i).findViewById(R.id.txt_package_name)).getText().toString())) return i;
        }
        throw new AssertionError(name + " not listed");
    }

    /**
     * Throws when the list is empty, so a missing request fails the test.
     */
    private static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }

    private static String name(RecyclerView tiles, int position) {
        return ((TextView) item(tiles, position).findViewById(R.id.txt_category_name)).getText().toString();
    }

    /**
     * Checks the title first, so a change in menu order fails on the title instead of opening the
     * wrong screen; returns the started intent, or null when nothing opened.
     */
    private static Intent click(Activity activity, RecyclerView menu, int position, String title) {
        View cell = item(menu, position);
        assertEquals(title, ((TextView) cell.findViewById(R.id.txt_title)).getText().toString());
        cell.performClick();
        idle();
        return next(activity);
    }

    private static void assertMovies(Activity menu, RecyclerView items, int position, String title, int category) {
        Intent intent = click(menu, items, position, title);
        assertEquals(NMoviesActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(category, intent.getIntExtra("PARENT_CATEGORY", 0));
    }

    private static void assertAf(Intent intent, int request) {
        assertEquals(AFChannelsActivity.class.getName(), intent.getComponent().getClassName());
        // The default here is -1, the same as the all-channels value, so for that case a missing
        // extra would also pass.
        assertEquals(request, intent.getIntExtra("REQUEST", -1));
    }

    /** Presses a button of the latest dialog (framework or support AlertDialog). */
    private static void press(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The framework and support AlertDialog classes are unrelated, so the button is fetched
        // through whichever type the latest dialog has.
        Button button = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        // Idles so the work the click posts has run before the caller checks the result.
        idle();
    }

    /** Types the PIN into the PasswordDialog that is showing and presses OK. */
    private static void pin(FragmentActivity activity, String pin) {
        idle();
        // The PIN prompt is the DialogFragment tagged "password_fragment".
        DialogFragment prompt = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("password_fragment");
        // The EditText is searched for in the dialog's view tree, since its id is not used here.
        find(prompt.getDialog().getWindow().getDecorView(), EditText.class).setText(pin);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Depth-first search, parent before children, returning the first view of the type or null
     * when none is found.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Waits for the update error, then checks its text and that the screen stays open.
     */
    private static void assertUpdateError(Activity activity) {
        TestSupport.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // ProgressDialog is itself an AlertDialog, so it is ruled out to skip the progress
            // shown while the update runs.
            return d.isShowing() && !(d instanceof android.app.ProgressDialog);
        });
        ShadowAlertDialog alert = shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
        assertEquals(activity.getString(R.string.txt_database_update_error), alert.getMessage().toString());
        assertFalse(activity.isFinishing());
    }

    /**
     * Stores a radio button id as DEFAULT_ACTIVITY in "sp"; commit writes it at once, before the
     * next open reads it.
     */
    private static void startScreen(int id) {
        RuntimeEnvironment.getApplication().getSharedPreferences("sp", Context.MODE_APPEND).edit()
                .putInt("DEFAULT_ACTIVITY", id).commit();
    }

    /**
     * Sets REMEMBER_ME in "RSP" with a synchronous commit.
     */
    private static void remember() {
        RuntimeEnvironment.getApplication().getSharedPreferences("RSP", Context.MODE_APPEND).edit()
                .putBoolean("REMEMBER_ME", true).commit();
    }

    /** The start screen sends nothing by itself: its Activate/Login button stays for the user. */
    private static void assertStartWaits() {
        // The default of true means a missing key also fails, so the flag must be stored as false.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("RSP", Context.MODE_APPEND)
                .getBoolean("REMEMBER_ME", true));
        // The request count must stay the same after StartActivity opens, so no login or
        // activation was sent.
        int sent = sent();
        StartActivity start = open(StartActivity.class);
        assertEquals(View.VISIBLE, start.findViewById(R.id.btn_activate).getVisibility());
        assertEquals(sent, sent());
    }

    private static int sent() {
        // Counts both kinds of request the start screen can send: login and activation.
        return TestSupport.panel().requests("login").size() + TestSupport.panel().requests("active").size();
    }

    /** Lets the OSD service's first 30-minute poll run and returns the message of the dialog it leads to. */
    private static String osdShownOn(Activity activity) {
        // The shown flag is cleared on each call, because the OSD test calls this once for each
        // screen.
        MyApplication.osdMessageShown = false;
        // The service is created and given a start command by hand, since a started service is
        // only recorded and not run.
        ServiceController<OSDMessageService> service = Robolectric.buildService(OSDMessageService.class).create().startCommand(0, 1);
        // Moving Robolectric's clock 30 minutes ahead lets the service's first poll fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        // The OSD dialog is added through the framework FragmentManager, not the support one,
        // under the tag "OSD".
        TestSupport.waitFor(() -> activity.getFragmentManager().findFragmentByTag("OSD") != null);
        // The service is destroyed, so its polling does not carry on into the next call or test.
        service.destroy();
        OsdDialogFragment osd = (OsdDialogFragment) activity.getFragmentManager().findFragmentByTag("OSD");
        assertNotNull(osd.getDialog());
        assertTrue(osd.getDialog().isShowing());
        return shadowOf((AlertDialog) osd.getDialog()).getMessage().toString();
    }
}
