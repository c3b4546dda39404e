/*
 * Runs the movie player, the live-channel player and the two older home screens under Robolectric
 * against the stub panel that TestSupport signs into, and checks what each one plays, seeks,
 * toasts, stores or starts. Each player test builds its activity with a Robolectric controller,
 * reads the ExoPlayer out of the PlayerView, and pumps the main looper with playOut until playback
 * ends or fails. The tests set up and then inspect shared preferences, the app's settings database
 * and the system property "panel.url"; the one test that points panel.url elsewhere puts it back
 * in a finally block. Screen tests check the next Intent the shadow activity recorded, the latest
 * toast and the latest alert dialog, which confirm and enterPin operate.
 */
package com.torrolia.videoplayertannan;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.mediacodec.MediaCodecInfo;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer.DecoderInitializationException;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MovieExoVideoActivity, ExoVideoActivity and the older home screens MoviesMainActivity and MoviesActivity. */
@RunWith(RobolectricTestRunner.class)
public class ExoAndMoviesHomeTest {
    @Rule
    public final TestRule requests = TestSupport.endsItsRequests();

    /**
     * The Robolectric application context, set again before each test and used for intents and
     * shared preferences.
     */
    private Context app;
    /**
     * Base URL of the stub panel, read after signing in; every media and live URL these tests
     * expect is built on it.
     */
    private String root;

    @Before
    public void signIn() {
        TestSupport.signIn();
        app = RuntimeEnvironment.getApplication();
        root = TestSupport.panel().root();
    }

    // ---------------------------------------------------------------- MovieExoVideoActivity

    @Test
    public void movieExoVideoActivityPlaysTheMovieUrlFromThePanel() {
        // The URL is built on the panel root, so the player really fetches the clip from the stub
        // panel.
        String url = root + "/media/movie1-720p.wav";
        // setup() runs create, start and resume, so the player already exists and is prepared when
        // get() returns.
        MovieExoVideoActivity activity = Robolectric.buildActivity(MovieExoVideoActivity.class, movie(url)).setup().get();
        Player player = playerOf(activity);

        // The activity hands the MOVIE_URL extra to the player unchanged as the media item's URI.
        assertEquals(Uri.parse(url), player.getCurrentMediaItem().playbackProperties.uri);
        // playOut returns on either the end or an error, so the next assertion is what tells the
        // two apart.
        playOut(player);
        assertNull(player.getPlayerError());
        assertEquals(Player.STATE_ENDED, player.getPlaybackState());
        assertEquals(250, player.getDuration()); // the panel's quarter second clip, fetched and read to its end
    }

    @Test
    public void thePositionIsKeptOnStopAndPlaybackResumesFromItOnce() {
        String url = root + "/media/movie5-1080p.wav";
        // The activity keeps the last position per movie in the "pref" file, keyed by the movie
        // URL itself and measured in milliseconds.
        SharedPreferences pref = app.getSharedPreferences("pref", Context.MODE_APPEND);
        pref.edit().putLong(url, 120).apply(); // where an earlier stop left this movie
        // The activity is only created and started here, not resumed, so the seek listener is
        // attached before the resume issues its seek and that seek is not missed.
        ActivityController<MovieExoVideoActivity> controller =
                Robolectric.buildActivity(MovieExoVideoActivity.class, movie(url)).create().start();
        Player player = playerOf(controller.get());
        // From here on the list collects every seek this player makes.
        List<Long> seeks = seeksOf(player);

        controller.resume();
        playOut(player);
        assertEquals(Arrays.asList(120L), seeks); // once, then it plays on to the end
        assertEquals(Player.STATE_ENDED, player.getPlaybackState());

        // Pausing and then stopping makes the activity save the current position; because the clip
        // has played out, that position is its full 250 ms.
        controller.pause().stop();
        // The default of -1 separates a missing key from a stored position; 250 is the end of the
        // quarter-second clip.
        assertEquals(250, pref.getLong(url, -1));

        controller.restart(); // a new player comes up on start; the resume seeks it to the kept position
        Player again = playerOf(controller.get());
        // The restart builds a new player, so the listener on the old one would record nothing,
        // and a fresh seeksOf is attached before resuming.
        assertNotSame(player, again);
        List<Long> resumed = seeksOf(again);
        controller.resume();
        // The second resume seeks to 250, the position saved at the stop, not to the 120 that was
        // seeded at the start.
        assertEquals(Arrays.asList(250L), resumed);
    }

    @Test
    public void decoderErrorsShowTheirMessage() {
        MovieExoVideoActivity activity = Robolectric.buildActivity(MovieExoVideoActivity.class,
                movie(root + "/media/movie2-720p.wav")).setup().get();
        // Only the sample MIME type is set, because that is the part of the format the expected
        // messages quote.
        Format ac3 = new Format.Builder().setSampleMimeType("audio/ac3").build();

        // The listener is called directly with a renderer error that carries no codec info and has
        // secure decoding off, which gives the plain "does not provide a decoder" wording.
        activity.onPlayerError(ExoPlaybackException.createForRenderer(new DecoderInitializationException(ac3, null, false, -49999)));
        assertEquals("This device does not provide a decoder for audio/ac3", ShadowToast.getTextOfLatestToast());

        // The same error with the secure flag set switches the message to the "secure decoder"
        // wording.
        activity.onPlayerError(ExoPlaybackException.createForRenderer(new DecoderInitializationException(ac3, null, true, -49999)));
        assertEquals("This device does not provide a secure decoder for audio/ac3", ShadowToast.getTextOfLatestToast());

        // This MediaCodecInfo is built only to give the exception a decoder name, which the third
        // message quotes.
        MediaCodecInfo codec = MediaCodecInfo.newInstance("OMX.test.ac3", "audio/ac3", "audio/ac3", null, false, true, false, false, false);
        activity.onPlayerError(ExoPlaybackException.createForRenderer(
                new DecoderInitializationException(ac3, new IllegalStateException("busy"), false, codec)));
        assertEquals("Unable to instantiate decoder OMX.test.ac3", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aBadUrlStopsThePlayerWithASourceErrorThatHasNoMessage() {
        // The panel serves nothing under /media-missing/, so the request fails with the 404 noted
        // below.
        MovieExoVideoActivity activity = Robolectric.buildActivity(MovieExoVideoActivity.class,
                movie(root + "/media-missing/movie1.mp4")).setup().get();
        Player player = playerOf(activity);

        // playOut returns here because an error is set, not because playback ended.
        playOut(player);
        ExoPlaybackException error = player.getPlayerError();
        assertEquals(ExoPlaybackException.TYPE_SOURCE, error.type); // the 404 reached the activity's listener
        // ExoPlayer drops back to STATE_IDLE after a fatal error.
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        assertNull(ShadowToast.getTextOfLatestToast()); // only decoder errors have a message in its code
    }

    @Test
    public void anUnsupportedDrmSchemeOrAMissingUrlLeavesTheScreenWithoutAPlayback() {
        // the common PSSH id is no scheme a device can open
        Intent drm = movie(root + "/media/movie1-720p.wav").putExtra("drm_scheme_uuid", "1077efec-c0b2-4d02-ace3-3c1e52e2fb4b");
        // With a DRM scheme the device cannot open, the activity shows error_drm_unknown and never
        // attaches a player to its view.
        MovieExoVideoActivity activity = Robolectric.buildActivity(MovieExoVideoActivity.class, drm).setup().get();
        assertEquals(app.getString(R.string.error_drm_unknown), ShadowToast.getTextOfLatestToast());
        // playerOf returns null here because the PlayerView holds no player.
        assertNull(playerOf(activity));

        // An intent with no MOVIE_URL extra.
        Intent none = new Intent(app, MovieExoVideoActivity.class);
        // Without a movie the activity still creates a player, but nothing is prepared on it.
        Player player = playerOf(Robolectric.buildActivity(MovieExoVideoActivity.class, none).setup().get());
        assertNull(player.getCurrentMediaItem()); // no movie given: nothing is prepared
    }

    // ---------------------------------------------------------------- ExoVideoActivity

    @Test
    public void exoVideoActivityPlaysTheTappedChannel() {
        // The channel list reads from the local database, so the panel's channels are loaded into
        // it first.
        refreshLiveDatabase();
        // DEFAULT_PLAYER 0 in "diptv" is the setting under which the tap is expected to start
        // ExoVideoActivity, as asserted below.
        app.getSharedPreferences("diptv", Context.MODE_APPEND).edit().putInt("DEFAULT_PLAYER", 0).apply();
        // PARENT_CATEGORY 1 lists the channels of the News category.
        Activity list = Robolectric.buildActivity(NChannelsActivity.class,
                new Intent(app, NChannelsActivity.class).putExtra("PARENT_CATEGORY", 1)).setup().get();
        RecyclerView channels = (RecyclerView) list.findViewById(R.id.rv_channels);
        // The list may not have laid out its rows yet, so the test polls until position 1 has a
        // view holder.
        TestSupport.waitFor(() -> channels.findViewHolderForAdapterPosition(1) != null);
        // The click goes to the row's holder view, which carries the click listener, rather than
        // to the item root.
        channels.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.holder).performClick();

        // Robolectric records the started intent instead of launching it; building
        // ExoVideoActivity from this intent replays the tap's extras.
        Intent tap = shadowOf(list).getNextStartedActivity();
        assertEquals(ExoVideoActivity.class.getName(), tap.getComponent().getClassName());
        Player player = playerOf(Robolectric.buildActivity(ExoVideoActivity.class, tap).setup().get());
        // Metro Headlines, second in News, with the account's user and password filled in
        assertEquals(Uri.parse(root + "/live/tester/secret/102.ts"), player.getCurrentMediaItem().playbackProperties.uri);
        playOut(player);
        assertNull(player.getPlayerError());
        assertEquals(Player.STATE_ENDED, player.getPlaybackState());
    }

    @Test
    public void exoVideoActivityFindsTheChannelInVideoActivitysListForEachCategoryId() {
        // The channels must be in the database before a category id and an index can be resolved
        // to a stream.
        refreshLiveDatabase();
        // Marking channel 104 as a favourite gives both favourites lists exactly one entry, so
        // index 0 is that channel.
        MyApplication.settings.addChannelFavorite(104);
        assertEquals(root + "/live/tester/secret/105.ts", liveUrl(-1, 4)); // all channels, in their order
        assertEquals(root + "/live/tester/secret/104.ts", liveUrl(-2, 0)); // favourites
        assertEquals(root + "/live/tester/secret/104.ts", liveUrl(-5, 0)); // the player's Favorites side category
        assertEquals(root + "/live/tester/secret/106.ts", liveUrl(3, 1));  // a category: Kids
    }

    // ---------------------------------------------------------------- MoviesMainActivity and MoviesActivity

    @Test
    public void moviesMainActivityButtonsMenuAndKeysOpenWhatTheirCodeNames() {
        // Creating the screen shows the account expiry toast checked next.
        MoviesMainActivity home = Robolectric.buildActivity(MoviesMainActivity.class).setup().get();
        ShadowActivity screen = shadowOf(home);
        assertEquals("Your account expires on : 2027-12-31", ShadowToast.getTextOfLatestToast());

        // Each button or menu item records one started intent, which the following line takes off
        // the queue.
        home.findViewById(R.id.btn_allChannels).performClick();
        assertChannels(screen.getNextStartedActivity(), -1);
        home.findViewById(R.id.btn_settings).performClick();
        assertOpens(SettingsActivity.class, screen.getNextStartedActivity());
        // btn_settingss is a second settings button and opens the same screen.
        home.findViewById(R.id.btn_settingss).performClick();
        assertOpens(SettingsActivity.class, screen.getNextStartedActivity());
        // clickMenuItem goes through onOptionsItemSelected, as a real menu tap does.
        screen.clickMenuItem(R.id.action_favorites);
        assertChannels(screen.getNextStartedActivity(), -2);
        screen.clickMenuItem(R.id.action_all_channels);
        assertChannels(screen.getNextStartedActivity(), -1);
        screen.clickMenuItem(R.id.action_movies);
        assertOpens(MoviesActivity.class, screen.getNextStartedActivity());
        // The search item starts SearchMoviesActivity and also shows the "Coming Soon..." toast;
        // both are checked.
        screen.clickMenuItem(R.id.action_search_movies);
        assertOpens(SearchMoviesActivity.class, screen.getNextStartedActivity());
        assertEquals("Coming Soon...", ShadowToast.getTextOfLatestToast());
        // A key-down with code 239 opens the favourites list, the same as the favourites menu
        // item.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 239));
        assertChannels(screen.getNextStartedActivity(), -2);

        // Exit asks first; after it is confirmed the task moves to the back instead of the
        // activity finishing.
        screen.clickMenuItem(R.id.action_exit);
        confirm();
        assertTrue(screen.isTaskMovedToBack());
    }

    @Test
    public void moviesActivityShowsTheMovieCategoriesAndItsMenuOpensWhatItNames() {
        MoviesActivity movies = Robolectric.buildActivity(MoviesActivity.class).setup().get();
        ShadowActivity screen = shadowOf(movies);
        RecyclerView grid = (RecyclerView) movies.findViewById(R.id.categoriesList);
        // The grid's adapter may be attached after setup returns, so the test waits until it
        // exists and position 3 is bound.
        TestSupport.waitFor(() -> grid.getAdapter() != null && grid.findViewHolderForAdapterPosition(3) != null);
        assertEquals(10, grid.getAdapter().getItemCount()); // the panel's movie categories, none locked
        assertEquals("Movies", nameAt(grid, 0));
        assertEquals("Movies Series", nameAt(grid, 3));

        // Position 1 is Wrestling; tapping it opens its movie list with id 22 and the category
        // name as extras.
        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.holder).performClick();
        Intent opened = screen.getNextStartedActivity();
        assertOpens(MoviesListActivity.class, opened);
        assertEquals(22, opened.getIntExtra("PARENT_CATEGORY", 0));
        assertEquals("Wrestling", opened.getStringExtra("PARENT_NAME"));

        // The IPTV item leads back to the live-TV MainActivity.
        screen.clickMenuItem(R.id.action_iptv);
        assertOpens(MainActivity.class, screen.getNextStartedActivity());
        screen.clickMenuItem(R.id.action_search_movies);
        assertOpens(SearchMoviesActivity.class, screen.getNextStartedActivity());
        screen.clickMenuItem(R.id.action_favorites);
        assertChannels(screen.getNextStartedActivity(), -2);
        movies.findViewById(R.id.btn_allChannels).performClick();
        assertChannels(screen.getNextStartedActivity(), -1);
        screen.clickMenuItem(R.id.action_settings);
        assertOpens(SettingsActivity.class, screen.getNextStartedActivity());
    }

    @Test
    public void refreshFillsTheLiveDatabaseAndRestartsOrShowsTheUpdateError() {
        ActivityController<MoviesMainActivity> main = Robolectric.buildActivity(MoviesMainActivity.class).setup();
        // Refresh asks for confirmation first; confirm presses its positive button.
        main.get().findViewById(R.id.btn_refresh).performClick();
        confirm();
        // When the update succeeds the screen finishes and starts itself again, so the test waits
        // for the finish before reading the database.
        TestSupport.waitFor(() -> main.get().isFinishing());
        // The panel serves six visible channels.
        assertEquals(6, MyApplication.settings.getVisibleChannels().size());
        assertOpens(MoviesMainActivity.class, shadowOf(main.get()).getNextStartedActivity());
        // the restarted screen shows the live categories from the database
        RecyclerView grid = (RecyclerView) Robolectric.buildActivity(MoviesMainActivity.class).setup().get()
                .findViewById(R.id.categoriesList);
        // The restarted screen lists the three live categories now held in the database.
        assertEquals(3, grid.getAdapter().getItemCount());

        // The app reads the panel address from this property; the old value is kept so finally can
        // put it back for the later tests.
        String panelUrl = System.getProperty("panel.url");
        System.setProperty("panel.url", "http://127.0.0.1:1/StreamPlus.php"); // a panel that does not answer
        try {
            ActivityController<MoviesActivity> movies = Robolectric.buildActivity(MoviesActivity.class).setup();
            shadowOf(movies.get()).clickMenuItem(R.id.action_refresh);
            confirm();
            // The failed update ends in an alert whose message is "Database update error"; the
            // test polls until that alert is showing.
            TestSupport.waitFor(() -> {
                AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
                return shown != null && "Database update error".equals(String.valueOf(shadowOf(shown).getMessage()));
            });
            // On failure the screen stays open instead of restarting.
            assertFalse(movies.get().isFinishing());
        } finally {
            System.setProperty("panel.url", panelUrl);
        }
    }

    @Test
    public void theLockAsksForThePinFirst() {
        MoviesMainActivity main = Robolectric.buildActivity(MoviesMainActivity.class).setup().get();
        // The lock menu item first opens a PIN prompt.
        shadowOf(main).clickMenuItem(R.id.action_lock);
        // A wrong PIN only shows a toast, and the packages dialog is never added.
        enterPin("1234");
        assertEquals("Wrong Password", ShadowToast.getTextOfLatestToast());
        assertNull(shown(main, "lock_packages"));

        shadowOf(main).clickMenuItem(R.id.action_lock);
        // With the accepted PIN the lock dialog is added under the "lock_packages" tag.
        enterPin("2255");
        assertTrue(shown(main, "lock_packages") instanceof LockMoviesDialog); // the live packages
    }

    @Test
    public void aMovieCategoryLockedFromMoviesActivityLeavesItsGrid() {
        MoviesActivity movies = Robolectric.buildActivity(MoviesActivity.class).setup().get();
        // All ten movie categories have to be loaded, since the lock dialog is given the
        // categories the screen loaded.
        TestSupport.waitFor(() -> categoryCount(movies) == 10);
        shadowOf(movies).clickMenuItem(R.id.action_lock);
        enterPin("2255");
        DialogFragment lock = (DialogFragment) shown(movies, "lock_packages");
        assertTrue(lock instanceof LockPackagesDialog); // given the categories the screen loaded
        RecyclerView packages = (RecyclerView) lock.getDialog().findViewById(R.id.rv_categories);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the dialog's first frame lays its list out
        assertEquals(10, packages.getAdapter().getItemCount());

        packages.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.holder).performClick(); // Wrestling
        // A tick is stored at once as the category id followed by a comma in LOCKED_MOVIES in the
        // "MS" file.
        assertEquals("22,", app.getSharedPreferences("MS", Context.MODE_APPEND).getString("LOCKED_MOVIES", ""));
        ((android.support.v7.app.AlertDialog) lock.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After OK the grid reloads without the locked category, going from 10 to 9.
        TestSupport.waitFor(() -> categoryCount(movies) == 9);
        RecyclerView grid = (RecyclerView) movies.findViewById(R.id.categoriesList);
        TestSupport.waitFor(() -> grid.findViewHolderForAdapterPosition(1) != null);
        // With Wrestling locked, Theaters moves up into position 1.
        assertEquals("Theaters", nameAt(grid, 1));
    }

    @Test
    public void logoutForgetsTheRememberedLogin() {
        SharedPreferences rsp = app.getSharedPreferences("RSP", Context.MODE_APPEND);
        // The same logout is checked on both home screens, and each round sets REMEMBER_ME and the
        // activation code again because the previous round's logout cleared them.
        for (Class<? extends AppCompatActivity> type : Arrays.asList(MoviesMainActivity.class, MoviesActivity.class)) {
            rsp.edit().putBoolean("REMEMBER_ME", true).apply();
            MyApplication.settings.updateMetaValue("activation_code", "73519264");
            AppCompatActivity home = Robolectric.buildActivity(type).setup().get();
            shadowOf(home).clickMenuItem(R.id.action_logout);
            // The class name is the assertion message, so a failure shows which screen did not
            // clear the flag.
            assertFalse(type.getSimpleName(), rsp.getBoolean("REMEMBER_ME", true));
            // Logout empties the stored activation code.
            assertEquals("", MyApplication.settings.getMetaValue("activation_code"));
            assertTrue(home.isFinishing());
        }
    }

    // ---------------------------------------------------------------- helpers

    private Intent movie(String url) {
        // Intent that MovieExoVideoActivity reads its movie from, the URL carried under MOVIE_URL.
        return new Intent(app, MovieExoVideoActivity.class).putExtra("MOVIE_URL", url);
    }

    /**
     * Returns the player attached to the activity's PlayerView, or null when the activity never
     * set one.
     */
    private static Player playerOf(Activity activity) {
        return ((PlayerView) activity.findViewById(R.id.player_view)).getPlayer();
    }

    /** The positions the player is sought to, as its listeners see them. */
    private static List<Long> seeksOf(Player player) {
        final List<Long> seeks = new ArrayList<>();
        player.addListener(new Player.Listener() {
            @Override
            public void onPositionDiscontinuity(Player.PositionInfo from, Player.PositionInfo to, int reason) {
                // Only seeks are recorded, other kinds of jump are ignored, and the value kept is
                // the position the player moved to.
                if (reason == Player.DISCONTINUITY_REASON_SEEK) seeks.add(to.positionMs);
            }
        });
        // The list is returned empty and filled later by the listener, as the player seeks.
        return seeks;
    }

    /** Runs the main looper and Robolectric's clock until the player has ended or failed. */
    private static void playOut(Player player) {
        // A ten-second wall-clock limit, so a player that never ends or fails fails the test
        // instead of hanging it.
        long end = System.currentTimeMillis() + 10000;
        while (player.getPlaybackState() != Player.STATE_ENDED && player.getPlayerError() == null) {
            assertTrue("player still at state " + player.getPlaybackState(), System.currentTimeMillis() < end);
            // idleFor moves Robolectric's clock 50 ms ahead and runs the main-looper tasks that
            // fall due in that time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                // The short real sleep gives ExoPlayer's own background threads, which do not
                // follow Robolectric's clock, time to load and render.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt is turned into an assertion failure so it fails the test instead of
                // being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Opens ExoVideoActivity for a category id and a channel index within it, and returns the
     * stream URI its player was prepared with.
     */
    private String liveUrl(int categoryId, int channelIndex) {
        Intent intent = new Intent(app, ExoVideoActivity.class).putExtra("CATEGORY_ID", categoryId).putExtra("CHANNEL_ID", channelIndex);
        Player player = playerOf(Robolectric.buildActivity(ExoVideoActivity.class, intent).setup().get());
        return player.getCurrentMediaItem().playbackProperties.uri.toString();
    }

    /**
     * Runs the app's DatabaseUpdater and waits for it; a failed update throws from inside the
     * callback.
     */
    private static void refreshLiveDatabase() {
        // A one-element array, so the anonymous listener can set the flag the lambda below polls.
        final boolean[] done = {false};
        new DatabaseUpdater(new DatabaseUpdater.UpdateListener() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }

            @Override
            public void onFailure() {
                throw new AssertionError("live database refresh failed");
            }
        }).start();
        TestSupport.waitFor(() -> done[0]);
    }

    /**
     * Idles once so the dialog is showing, presses its positive button, then idles again so the
     * work the click posts has run.
     */
    private static void confirm() {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Types into the latest framework AlertDialog, whose own view is taken to be the PIN EditText,
     * and presses OK.
     */
    private static void enterPin(String pin) {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(pin);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int categoryCount(AppCompatActivity activity) {
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.categoriesList);
        // Returns -1 while the grid or its adapter is missing, so a waitFor on a count keeps
        // polling instead of failing.
        return grid == null || grid.getAdapter() == null ? -1 : grid.getAdapter().getItemCount();
    }

    private static Fragment shown(AppCompatActivity activity, String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static String nameAt(RecyclerView grid, int position) {
        // The cell at the position must already be bound, otherwise
        // findViewHolderForAdapterPosition returns null.
        return ((TextView) grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.txt_name)).getText().toString();
    }

    private static void assertOpens(Class<?> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
    }

    /**
     * The default 0 for a missing REQUEST extra differs from both -1 and -2, so a missing extra
     * fails the check.
     */
    private static void assertChannels(Intent intent, int request) {
        assertOpens(AFChannelsActivity.class, intent);
        assertEquals(request, intent.getIntExtra("REQUEST", 0));
    }
}
