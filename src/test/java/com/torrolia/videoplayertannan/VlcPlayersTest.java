/*
 * Tests the live player VideoActivity and the movie and recording player VlcVideoActivity under
 * Robolectric, reading their private fields by reflection to learn what was handed to the player.
 * setUp signs in, starts the panel and writes two categories and four channels into
 * MyApplication.settings, so every live test shares one lineup: category 1 holds 101, 102 and 105
 * in that view order, category 2 holds 103. Keys go straight to onKeyUp, and time moves only when
 * the main looper is idled for a span, which is what runs info-bar hiding, number entry, timers
 * and subtitles. Movie tests wait until the player is playing before acting.
 */
package com.torrolia.videoplayertannan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;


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
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.videolan.libvlc.MediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/** VideoActivity (live) and VlcVideoActivity (movies, recordings) over the LibVLC stand-in and the stand-in panel. */
@RunWith(RobolectricTestRunner.class)
public class VlcPlayersTest {
    /**
     * Cancels and stops the shared Volley queue after each test, so guide and subtitle replies
     * cannot reach the next one.
     */
    @Rule
    public final TestRule requests = TestSupport.endsItsRequests();

    /**
     * The panel's root URL, set in setUp before channel() and stream() build URLs from it.
     */
    private String root;

    @Before
    public void setUp() throws Exception {
        // VlcVideoActivity keeps its player in a static field: a new test starts without the last test's player
        Field staticPlayer = VlcVideoActivity.class.getDeclaredField("mediaPlayer");
        staticPlayer.setAccessible(true);
        staticPlayer.set(null, null);
        // Stores user tester and password secret, which stream() expects in place of the {user}
        // and {pass} placeholders.
        TestSupport.signIn();
        root = TestSupport.panel().root();
        // Ids 1 and 2 match the category_id values of the channels inserted below.
        Category news = new Category(1, "News", "", 1, 0);
        Category sports = new Category(2, "Sports", "", 2, 0);
        MyApplication.settings.insertCategory(news);
        MyApplication.settings.insertCategory(sports);
        // Within a category, channels are indexed by view_order: in category 1 index 0 is 101,
        // index 1 is 102 and index 2 is 105, which is why channel number 3 later plays 105.
        MyApplication.settings.insertChannels("[" + channel(101, "Harbor News 24", 1, 1) + "," + channel(102, "Metro Headlines", 1, 2)
                + "," + channel(105, "Civic Channel", 1, 3) + "," + channel(103, "Arena Sports", 2, 4) + "]");
    }

    /**
     * Builds one channel's JSON; stream_url keeps the literal {user} and {pass} placeholders that
     * the activity must fill from the account.
     */
    private String channel(int id, String name, int category, int order) {
        return "{\"id\":" + id + ",\"stream_display_name\":\"" + name + "\",\"stream_icon\":\"" + root + "/img/ch" + id
                + ".png\",\"category_id\":" + category + ",\"stream_url\":\"" + root + "/live/{user}/{pass}/" + id
                + ".ts\",\"view_order\":" + order + "}";
    }

    /**
     * getDeclaredField looks only at the object's own class, not its superclasses; any reflective
     * failure becomes an AssertionError so the test fails plainly.
     */
    private static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Read fresh on every call, so it sees a player replaced after pause and resume, or null when
     * none was created.
     */
    private static MediaPlayer player(Activity activity) {
        return (MediaPlayer) field(activity, "mediaPlayer");
    }

    /** The location the activity handed to the player: the Media's Uri, or its path. */
    private static String played(Activity activity) {
        Object media = player(activity).getMedia();
        Object uri = field(media, "uri");
        return uri != null ? uri.toString() : (String) field(media, "path");
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Calls onKeyUp directly with no matching down event, so only the activity's own key-up
     * handling is exercised.
     */
    private static void key(Activity activity, int code) {
        activity.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * CHANNEL_ID is an index into the category's list, not a channel id: live(1, 1) plays 102.
     * idle(0) then runs whatever setup has already posted.
     */
    private VideoActivity live(int categoryId, int channelIndex) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class)
                .putExtra("CATEGORY_ID", categoryId).putExtra("CHANNEL_ID", channelIndex);
        VideoActivity activity = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        idle(0);
        return activity;
    }

    private String stream(int id) {
        return root + "/live/tester/secret/" + id + ".ts";
    }

    /**
     * A 2000-pixel height lays out every row, since findViewHolderForAdapterPosition returns null
     * for a row that was never laid out.
     */
    private static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    // the tapped channel plays with the account's user and password, under its info bar
    @Test
    public void liveChannelPlaysItsStreamWithTheAccountFilledIn() {
        // Channel 102 has index 1 and view_order 2, so the number shown is "2" whichever of the
        // two it comes from.
        VideoActivity activity = live(1, 1);

        assertEquals(stream(102), played(activity));
        assertTrue(player(activity).isPlaying());
        assertEquals(View.GONE, activity.findViewById(R.id.videoProgressBar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.info_bar).getVisibility());
        assertEquals("Metro Headlines", text(activity, R.id.txt_channel));
        assertEquals("2", text(activity, R.id.txt_channel_num));

        // Five seconds without input hide the info bar; the INFO key brings it back.
        idle(5000);
        assertEquals(View.GONE, activity.findViewById(R.id.info_bar).getVisibility());
        key(activity, KeyEvent.KEYCODE_INFO);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.info_bar).getVisibility());
    }

    @Test
    public void pauseKeepsTheSurfaceAndLeavingReleasesTheWakeLock() {
        // No CHANNEL_ID extra is given, and the check after resume shows the first channel, 101,
        // plays.
        ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class).putExtra("CATEGORY_ID", 1)).setup();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // Pause and resume must come back to the same stream with the surface holder still set.
        controller.pause().resume();
        assertEquals(stream(101), played(controller.get()));
        assertNotNull("the aspect code needs the surface holder", field(controller.get(), "surfaceHolder"));
        controller.pause().stop().destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void zapUpAndDownStopsAtTheEndsOfTheList() {
        // Traced from index 0 (101): DOWN stays on 101, UP twice reaches 105, another UP stays on
        // 105, and DOWN returns to 102.
        VideoActivity activity = live(1, 0);

        key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("no wrap below the first channel", stream(101), played(activity));
        key(activity, KeyEvent.KEYCODE_DPAD_UP);
        key(activity, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(stream(105), played(activity));
        key(activity, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("no wrap past the last channel", stream(105), played(activity));
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(stream(102), played(activity));
    }

    @Test
    public void digitsChooseAChannelByNumberAndZeroGoesBack() {
        VideoActivity activity = live(1, 0);

        // The digit is only shown at first; two idle seconds commit it, and 3 selects the third
        // channel, 105.
        key(activity, KeyEvent.KEYCODE_3);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.press_holder).getVisibility());
        assertEquals("3", text(activity, R.id.txt_press_holder));
        assertEquals(stream(101), played(activity));
        idle(2000);
        assertEquals(stream(105), played(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.press_holder).getVisibility());

        // With no number pending, 0 returns to the channel played before 105, which is 101.
        key(activity, KeyEvent.KEYCODE_0);
        assertEquals("0 plays the previous channel", stream(101), played(activity));

        // Once 1 is pending, 0 is appended to make "10"; category 1 has only three channels, so
        // nothing changes.
        key(activity, KeyEvent.KEYCODE_1);
        key(activity, KeyEvent.KEYCODE_0);
        assertEquals("a pending number takes the 0 as a digit", "10", text(activity, R.id.txt_press_holder));
        idle(2000);
        assertEquals("no channel 10: nothing changes", stream(101), played(activity));
    }

    @Test
    public void okShowsTheSideListsWhereACategoryListsItsChannelsAndAChannelPlays() {
        // Two favourites make the Favorites entry list two channels, and with News and Sports that
        // gives three categories.
        MyApplication.settings.addChannelFavorite(103);
        MyApplication.settings.addChannelFavorite(101);
        VideoActivity activity = live(1, 0);

        key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        idle(500);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.list_holder).getVisibility());
        RecyclerView categories = (RecyclerView) activity.findViewById(R.id.rv_categories);
        RecyclerView channels = (RecyclerView) activity.findViewById(R.id.rv_channels);
        assertEquals(3, categories.getAdapter().getItemCount());
        assertEquals("Favorites", ((TextView) row(categories, 0).findViewById(R.id.txt_channel_name)).getText().toString());

        // Index 2 is Sports, holding only 103, which is a favourite, so its star shows.
        row(categories, 2).performClick();
        assertEquals(1, channels.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, row(channels, 0).findViewById(R.id.img_favorite).getVisibility());
        row(categories, 0).performClick();
        assertEquals("Favorites lists the favourite channels", 2, channels.getAdapter().getItemCount());
        assertEquals("a side category only lists", stream(101), played(activity));

        // In the Favorites list index 1 is 103; tapping a channel row, unlike a category row,
        // plays it.
        row(channels, 1).performClick();
        assertEquals(stream(103), played(activity));
        // 0 after a category tap goes back within that category's list
        row(channels, 1).performClick();
        row(categories, 2).performClick();
        key(activity, KeyEvent.KEYCODE_0);
        assertEquals(stream(103), played(activity));
        // BACK closes the side lists.
        key(activity, KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, activity.findViewById(R.id.list_holder).getVisibility());
    }

    @Test
    public void longPressOnASideChannelAddsThenRemovesTheFavourite() {
        VideoActivity activity = live(1, 0);
        // Clicking the root view opens the side lists just as OK does; index 1 of category 1 is
        // 102.
        activity.findViewById(R.id.root).performClick();
        RecyclerView channels = (RecyclerView) activity.findViewById(R.id.rv_channels);

        row(channels, 1).performLongClick();
        // The confirm dialog is the support library's AlertDialog, unlike the guide dialog further
        // down, so the cast differs.
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button click posts work, and idling runs it before the favourite is checked.
        idle(0);
        assertTrue(MyApplication.settings.isChannelFavorite(102));
        assertEquals(View.VISIBLE, row(channels, 1).findViewById(R.id.img_favorite).getVisibility());

        row(channels, 1).performLongClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertFalse(MyApplication.settings.isChannelFavorite(102));
        assertEquals(View.GONE, row(channels, 1).findViewById(R.id.img_favorite).getVisibility());
    }

    @Test
    public void optionsMenuTogglesFavouritePlaybackAndOpensRecordings() {
        VideoActivity activity = live(1, 0);

        // Each menu item toggles: favourite on then off, and play pauses then resumes.
        shadowOf(activity).clickMenuItem(R.id.action_favorite);
        assertTrue(MyApplication.settings.isChannelFavorite(101));
        assertEquals("Added to favorites", ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.action_favorite);
        assertFalse(MyApplication.settings.isChannelFavorite(101));

        shadowOf(activity).clickMenuItem(R.id.action_play);
        assertFalse(player(activity).isPlaying());
        shadowOf(activity).clickMenuItem(R.id.action_play);
        assertTrue(player(activity).isPlaying());

        shadowOf(activity).clickMenuItem(R.id.resolution_4_3);
        // The aspect choice is saved in the VideoResolution preferences under "resolution"
        // followed by the channel name.
        assertEquals("4:3", activity.getSharedPreferences("VideoResolution", Context.MODE_PRIVATE).getString("resolutionHarbor News 24", null));
        shadowOf(activity).clickMenuItem(R.id.action_show_recordings);
        assertEquals(RecordingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The volume buttons must leave playback running.
        activity.findViewById(R.id.btn_volup).performClick();
        activity.findViewById(R.id.btn_voldown).performClick();
        assertTrue(player(activity).isPlaying());
    }

    // the GUIDE key and the menu's EPG item show the channel's programme from the panel
    @Test
    public void guideKeyShowsTheChannelsProgrammeFromThePanel() {
        VideoActivity activity = live(1, 0);

        key(activity, KeyEvent.KEYCODE_GUIDE);
        idle(0);
        final AlertDialog guide = (AlertDialog) ShadowDialog.getLatestDialog();
        // The programme is fetched from the panel asynchronously, so the test polls until channel
        // 101's two entries arrive.
        TestSupport.waitFor(() -> guide.getListView().getAdapter().getCount() == 2);
        assertEquals("Harbor News 24", shadowOf(guide).getTitle().toString());
        assertEquals("18:00 - 19:00  Harbor Tonight", guide.getListView().getAdapter().getItem(0));
        List<Map<String, String>> asked = TestSupport.panel().requests("epg");
        assertEquals("101", asked.get(asked.size() - 1).get("ch_id"));

        // A second GUIDE closes the dialog; UP then moves to 102, whose guide through the menu has
        // one entry.
        key(activity, KeyEvent.KEYCODE_GUIDE);
        idle(0);
        assertFalse(guide.isShowing());
        key(activity, KeyEvent.KEYCODE_DPAD_UP);
        shadowOf(activity).clickMenuItem(R.id.action_epg);
        idle(0);
        final AlertDialog next = (AlertDialog) ShadowDialog.getLatestDialog();
        TestSupport.waitFor(() -> next.getListView().getAdapter().getCount() == 1);
        assertEquals("18:30 - 19:30  City Brief", next.getListView().getAdapter().getItem(0));
    }

    // the record key starts RecordService with the channel's id, and stops it
    @Test
    public void recordKeyStartsAndStopsRecordServiceForTheChannel() {
        VideoActivity activity = live(1, 1);

        // Key code 239 starts recording and 243 below stops it.
        key(activity, 239);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RecordService.class.getName(), started.getComponent().getClassName());
        // The service gets the channel id 102, not the index 1 used to open the player.
        assertEquals(102, started.getIntExtra("CHANNEL_ID", -1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.record_timer).getVisibility());
        // 3.5 seconds hold three whole seconds, shown unpadded as hours:minutes:seconds.
        idle(3500);
        assertEquals("0:0:3", text(activity, R.id.txt_record_timer));

        key(activity, 243);
        assertEquals(RecordService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        assertEquals(View.GONE, activity.findViewById(R.id.record_timer).getVisibility());

        // The record button starts the same service for the same channel.
        activity.findViewById(R.id.btn_record).performClick();
        assertEquals(102, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getIntExtra("CHANNEL_ID", -1));
    }

    @Test
    public void offlineTheLivePlayerSaysSoAndPlaysNothing() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the activity reports offline, creates no player, and clears the
        // message after two seconds.
        shadowOf(cm).setActiveNetworkInfo(null);
        VideoActivity activity = live(1, 0);

        assertEquals("You are offline", text(activity, R.id.txt_channel_name));
        assertNull(player(activity));
        idle(2000);
        assertEquals("", text(activity, R.id.txt_channel_name));
        // no player to pause or ask: the menu and play/pause do nothing
        key(activity, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        shadowOf(activity).clickMenuItem(R.id.action_play);
        activity.openOptionsMenu();
        idle(0);
        assertNull(player(activity));
    }

    @Test
    public void m3uModePlaysThePlaylistUrlAsItIs() {
        // The URL has no placeholders, and in M3U mode it must reach the player unchanged.
        String url = root + "/live/m3u/m3u/104.ts";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class)
                .putExtra("M3U_LIST", true).putExtra("M3U_CHANNEL", url);
        VideoActivity activity = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        idle(0);

        assertEquals(url, played(activity));
        assertTrue(player(activity).isPlaying());
        assertEquals(View.GONE, activity.findViewById(R.id.info_bar).getVisibility());

        // no channel list, guide, numbers or recording here: their keys and the record button do nothing
        for (int code : new int[] {KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_GUIDE, 239}) {
            key(activity, code);
        }
        activity.findViewById(R.id.btn_record).performClick();
        // Two seconds are enough for any pending number to be committed, yet the stream stays the
        // same.
        idle(2000);
        assertEquals(url, played(activity));
        // Play/pause is the one key that still acts in this mode.
        key(activity, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(player(activity).isPlaying());
    }

    private ActivityController<VlcVideoActivity> movie(Intent intent) {
        ActivityController<VlcVideoActivity> controller = Robolectric.buildActivity(VlcVideoActivity.class, intent).setup();
        // The subtitles-off test expects playing straight after setup; here the wait allows for a
        // player that starts later, within waitFor's ten seconds.
        TestSupport.waitFor(() -> player(controller.get()) != null && player(controller.get()).isPlaying());
        return controller;
    }

    private Intent movieIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), VlcVideoActivity.class)
                .putExtra("MODE", 1).putExtra("MOVIE_ID", 1).putExtra("MOVIE_URL", root + "/media/movie1-720p.wav")
                .putExtra("SUBTITLE_URL", root + "/subs/movie1.srt").putExtra("POSTER_URL", root + "/img/movie1.png")
                .putExtra("VIDEO_TITLE", "The Last Harbor");
    }

    // the movie plays with its title, poster and subtitles; play/pause, -60 s / +60 s and the seek bar
    @Test
    public void movieUrlPlaysWithTitlePosterSubtitlesAndControls() {
        VlcVideoActivity activity = movie(movieIntent()).get();
        MediaPlayer player = player(activity);

        assertEquals(root + "/media/movie1-720p.wav", played(activity));
        assertEquals("The Last Harbor", text(activity, R.id.txt_title));
        // The poster URL is read from the image view's private mUrl field.
        assertEquals(root + "/img/movie1.png", field(activity.findViewById(R.id.image), "mUrl"));
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seek_bar);
        // The seek bar's range is the media duration in milliseconds; 1:30:0 on screen is
        // 5,400,000 ms.
        assertEquals(player.getMedia().getDuration(), seekBar.getMax());

        // At 250 ms the first cue shows, and two seconds later the second, with the clock reading
        // 0:0:2.
        idle(250);
        assertEquals("Stand-in subtitle one.", text(activity, R.id.txt_subtitles));
        idle(2000);
        assertEquals("Stand-in subtitle two.", text(activity, R.id.txt_subtitles));
        assertEquals("0:0:2 / 1:30:0", text(activity, R.id.txt_time));

        activity.findViewById(R.id.play_pause).performClick();
        idle(0);
        assertFalse(player.isPlaying());
        activity.findViewById(R.id.play_pause).performClick();
        assertTrue(player.isPlaying());

        // Forward adds 60,000 ms and backward takes them off again, so the time returns exactly to
        // before.
        long before = player.getTime();
        activity.findViewById(R.id.forward).performClick();
        assertEquals(before + 60000, player.getTime());
        activity.findViewById(R.id.backward).performClick();
        assertEquals(before, player.getTime());

        // The seek happens only when tracking stops; after 250 ms the bar sits just past 600,000
        // ms, which is 0:10:0.
        seekBar.setProgress(600000);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        idle(250);
        assertTrue(seekBar.getProgress() > 600000 && seekBar.getProgress() < 601000);
        assertEquals("0:10:0 / 1:30:0", text(activity, R.id.txt_time));
    }

    @Test
    public void subtitlesWithLineFeedEndingsAreShownToo() throws Exception {
        VlcVideoActivity activity = movie(movieIntent()).get();
        java.lang.reflect.Method parse = VlcVideoActivity.class.getDeclaredMethod("parseSubtitles", String.class);
        parse.setAccessible(true);
        // The private parser is given SRT text that ends its lines with \n alone, replacing the
        // cues the movie loaded.
        parse.invoke(activity, "1\n00:00:00,500 --> 00:00:02,000\nA line-feed cue.\n\n2\n00:00:02,500 --> 00:00:04,000\nThe next.\n");
        player(activity).setTime(0);
        idle(250);
        assertEquals("A line-feed cue.", text(activity, R.id.txt_subtitles));
    }

    @Test
    public void aMovieResumesWhereItStopped() {
        ActivityController<VlcVideoActivity> first = movie(movieIntent());
        idle(0);
        // 1,800,000 ms is thirty minutes; pause must keep that position for the player resume
        // creates.
        player(first.get()).setTime(1800000);
        first.pause();
        first.resume(); // back on the same screen: its new player goes on from there too
        TestSupport.waitFor(() -> player(first.get()).isPlaying());
        idle(0);
        assertEquals(1800000, player(first.get()).getTime(), 250);
        // Pausing again before opening a second screen is what keeps the position for it, which
        // must resume there within 250 ms.
        first.pause();

        VlcVideoActivity again = movie(movieIntent()).get();
        idle(0);
        assertEquals(1800000, player(again).getTime(), 250);
    }

    @Test
    public void theEndOfTheMovieClosesThePlayer() {
        VlcVideoActivity activity = movie(movieIntent()).get();

        // Starting 500 ms before the end, idling 500 ms reaches the end, which must finish the
        // activity.
        player(activity).setTime(player(activity).getMedia().getDuration() - 500);
        idle(500);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void subtitlesOffTheMoviePlaysAtOnceWithoutThem() {
        // With subtitles off, no waitFor is used: the player must be playing right after setup.
        MyApplication.settings.updateMetaValue("ENABLE_SUBTITLES", "FALSE");
        VlcVideoActivity activity = Robolectric.buildActivity(VlcVideoActivity.class, movieIntent()).setup().get();
        assertTrue(player(activity).isPlaying());

        // 2.5 seconds pass both cue times seen in the earlier test, yet the subtitle text stays
        // empty.
        idle(2500);
        assertEquals("", text(activity, R.id.txt_subtitles));
    }

    @Test
    public void aRecordingIsOpenedAsAFileAndAMissingOneFails() throws Exception {
        MyApplication.settings.updateMetaValue("ENABLE_SUBTITLES", "FALSE");
        // An empty file in the app's files directory is enough to open as a recording, passed by
        // path with IS_RECORDING set.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Harbor News 24_1-5-2024 18:0.mp4");
        new FileOutputStream(file).close();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VlcVideoActivity.class)
                .putExtra("MOVIE_URL", file.getPath()).putExtra("IS_RECORDING", 1);

        VlcVideoActivity activity = movie(intent).get();
        assertEquals(file.getPath(), played(activity));
        assertNull(ShadowToast.getLatestToast());

        // The same intent with its file deleted must fail with a toast instead of playing.
        assertTrue(file.delete());
        Robolectric.buildActivity(VlcVideoActivity.class, intent).setup();
        idle(0);
        assertEquals("Failed to play media", ShadowToast.getTextOfLatestToast());
    }
}
