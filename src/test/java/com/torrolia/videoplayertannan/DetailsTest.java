/*
 * Runs the movie detail, series detail, series list and series episodes activities under
 * Robolectric against the panel returned by TestSupport.panel(), and checks what they show, the
 * parameter maps the panel records and the intents they start. Each test builds an activity from
 * an intent carrying the extras it reads, then waits for a condition showing the panel's answer
 * has been applied. Clicks go through a helper that idles the main looper afterwards, so work the
 * click posts has run before the next assertion. List rows are fetched through a helper that can
 * force a layout, and started intents are taken one at a time. The tests also read and write two
 * shared-preference files and MyApplication.settings.
 */
package com.torrolia.videoplayertannan;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatRatingBar;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.codemybrainsout.ratingdialog.RatingDialog;

import info.hoang8f.android.segmented.SegmentedGroup;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import panel.PanelServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The movie and series detail pages, the series grid and the episodes list, run from their start against the stand-in panel. */
@RunWith(RobolectricTestRunner.class)
public class DetailsTest {
    /**
     * A JUnit rule, applied around every test; its behaviour comes from
     * TestSupport.endsItsRequests().
     */
    @Rule
    public final TestRule requests = TestSupport.endsItsRequests();

    /**
     * Assigned anew in setUp before each test; root() prefixes every image and media URL the
     * assertions expect, and requests(name) returns the parameter maps the tests inspect.
     */
    private PanelServer panel;

    @Before
    public void setUp() {
        // Taken before signIn is called, so the panel object is in hand when the sign-in step
        // runs.
        panel = TestSupport.panel();
        TestSupport.signIn();
    }

    // ---- helpers ----

    private MovieDetailsActivity movie(int id, String title, int categoryId) {
        // Carries the id, title and category the page is opened with, plus a poster URL built from
        // the id: id 1 gives root + "/img/movie1.png", which the play test later expects back as
        // POSTER_URL and the favourites test as the saved icon.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MovieDetailsActivity.class)
                .putExtra("MOVIE_ID", id).putExtra("MOVIE_TITLE", title).putExtra("CATEGORY_ID", categoryId)
                .putExtra("MOVIE_IMAGE_URL", panel.root() + "/img/movie" + id + ".png");
        // setup() takes the activity through create, start and resume, so its requests to the
        // panel are issued before the wait below.
        MovieDetailsActivity activity = Robolectric.buildActivity(MovieDetailsActivity.class, intent).setup().get();
        // The condition becomes true only once the date line has text, meaning the movie details
        // have been shown; callers can then assert on every detail field.
        TestSupport.waitFor(() -> text(activity, R.id.txt_date).length() > 0);
        return activity;
    }

    private SeriesActivity series(int id, String title) {
        // The series page is opened with its id, title and a poster URL of the form root +
        // "/img/series<id>.png".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SeriesActivity.class)
                .putExtra("SERIES_ID", id).putExtra("SERIES_TITLE", title)
                .putExtra("SERIES_IMAGE_URL", panel.root() + "/img/series" + id + ".png");
        SeriesActivity activity = Robolectric.buildActivity(SeriesActivity.class, intent).setup().get();
        // Both the series rating and the current episode's title must have text, so the series
        // info and the first episode's info have both been applied before the caller asserts.
        TestSupport.waitFor(() -> text(activity, R.id.txt_rate).length() > 0 && text(activity, R.id.txt_episode_title).length() > 0);
        return activity;
    }

    /** Volley's ImageLoader delivers its batch after 100 ms: the clock is moved on while waiting. */
    private static void waitForImages(Activity activity, int... ids) {
        // Each pass moves the main looper's clock 100 ms forward, then checks every given
        // ImageView in order and returns false at the first one still without a drawable.
        TestSupport.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (int id : ids) {
                if (((ImageView) activity.findViewById(id)).getDrawable() == null) return false;
            }
            return true;
        });
    }

    /**
     * Reads the text of any TextView subclass, which covers buttons as well, as a plain String.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Joins the four button texts with single spaces, so a page with all four labels yields "Play
     * Rate Download Trailer".
     */
    private static String labels(Activity activity) {
        return text(activity, R.id.btn_play) + " " + text(activity, R.id.btn_rate) + " "
                + text(activity, R.id.btn_download) + " " + text(activity, R.id.btn_play_trailer);
    }

    private static void click(Activity activity, int id) {
        // After performClick the main looper is idled so that anything the handler posted has run
        // before the caller asserts.
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the bound row at the given adapter position, failing the test when none exists.
     */
    private static RecyclerView.ViewHolder holder(Activity activity, int listId, int position) {
        RecyclerView list = (RecyclerView) activity.findViewById(listId);
        // Waits until the adapter has more than position items; for position 2 that means at least
        // three rows.
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() > position);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // A RecyclerView that has not been laid out yields no holders, so it is measured and laid
        // out at an exact 1920 by 4000 pixels and the lookup is tried again.
        if (holder == null) {
            list.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1920, 4000);
            holder = list.findViewHolderForAdapterPosition(position);
        }
        assertNotNull("no row " + position, holder);
        return holder;
    }

    /**
     * Reads a TextView inside a row's item view.
     */
    private static String rowText(RecyclerView.ViewHolder holder, int id) {
        return ((TextView) holder.itemView.findViewById(id)).getText().toString();
    }

    private static Intent started(Activity activity) {
        // Robolectric removes the intent it returns, so successive calls yield successive started
        // activities; a test that plays twice therefore sees each play intent separately.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing was started", intent);
        return intent;
    }

    /**
     * Returns the newest recorded request of a kind, and fails with a message when the panel
     * recorded none.
     */
    private static Map<String, String> last(List<Map<String, String>> requests) {
        assertFalse("the panel received no such request", requests.isEmpty());
        return requests.get(requests.size() - 1);
    }

    private static void player(int which) {
        // Stores the player choice in the "diptv" preferences; the tests show that 0 leads to
        // MovieExoVideoActivity, while with nothing stored VlcVideoActivity is started with MODE
        // 1.
        RuntimeEnvironment.getApplication().getSharedPreferences("diptv", Context.MODE_PRIVATE).edit().putInt("DEFAULT_PLAYER", which).commit();
    }

    private static String pref(String key) {
        // Reads from the "sp" preferences, where the pages keep the username and the liked and
        // disliked ids; a missing key reads as an empty string.
        return RuntimeEnvironment.getApplication().getSharedPreferences("sp", Context.MODE_PRIVATE).getString(key, "");
    }

    private static RatingDialog ratingDialog() {
        // The first shown dialog that is a RatingDialog is returned; when there is none an
        // AssertionError ends the test with a message.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof RatingDialog) return (RatingDialog) d;
        }
        throw new AssertionError("the rating dialog is not shown");
    }

    /** Stars, then the comment form the threshold of 6 always opens, then Submit. */
    private static void rateAndComment(float stars, String comment) {
        // The rating, the feedback text and the submit click all go to the same shown dialog; the
        // feedback field is found through the rating library's own R class, and the method name
        // getFormSumbitTextView is the library's own.
        RatingDialog dialog = ratingDialog();
        dialog.getRatingBarView().setRating(stars);
        ((EditText) dialog.findViewById(com.codemybrainsout.ratingdialog.R.id.dialog_rating_feedback)).setText(comment);
        dialog.getFormSumbitTextView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---- MovieDetailsActivity ----

    @Test
    public void movieDetailsShowTheMovieAndPlayTheBestQualityInTheSetPlayer() {
        // Movie 1 in category 31 has all four buttons, subtitles and three qualities, so it serves
        // the display, quality and play checks together.
        MovieDetailsActivity page = movie(1, "The Last Harbor", 31);
        String plot = "A harbor pilot races a storm to bring a stolen freighter home.";
        String cast = "Ana Veld, Tomas Rook, Ines Marr";

        assertEquals("The Last Harbor", text(page, R.id.txt_title));
        assertEquals("The Last Harbor", page.getSupportActionBar().getTitle());
        // Long text is cut to its first 30 characters and followed by " ...more"; a click shows
        // the whole text followed by " ...less".
        assertEquals(plot.substring(0, 30) + " ...more", text(page, R.id.txt_desc));
        click(page, R.id.txt_desc);
        assertEquals(plot + " ...less", text(page, R.id.txt_desc));
        // The cast line keeps its "Cast: " prefix outside the 30 counted characters: the 30
        // characters of the cast come after it.
        assertEquals("Cast: " + cast.substring(0, 30) + " ...more", text(page, R.id.txt_cast));
        click(page, R.id.txt_cast);
        assertEquals("Cast: " + cast + " ...less", text(page, R.id.txt_cast));
        assertEquals("Date: 2019-05-14", text(page, R.id.txt_date));
        assertEquals("Length: 1h 52m", text(page, R.id.txt_duration));
        assertEquals("Rating: 7.4", text(page, R.id.txt_rate));
        assertEquals(" | PG-13", text(page, R.id.txt_mpaa));
        assertEquals("Action", text(page, R.id.txt_genre));
        // the poster from the panel, and the same bitmap blurred behind the page
        waitForImages(page, R.id.img_movie, R.id.img_movie_bg);
        assertEquals("Play Rate Download Trailer", labels(page));

        // 480p, 720p and 1080p are on the panel: 4k is dimmed and 1080p chosen
        SegmentedGroup qualities = (SegmentedGroup) page.findViewById(R.id.segmented);
        // The quality buttons are children 0 to 3 of the group, for 480p, 720p, 1080p and 4k; a
        // quality missing from the panel is not clickable and has alpha 0.4, one present has alpha
        // 1.0.
        assertEquals(R.id.btn_1080p, qualities.getCheckedRadioButtonId());
        assertFalse(qualities.getChildAt(3).isClickable());
        assertEquals(0.4f, qualities.getChildAt(3).getAlpha(), 0.001);
        assertEquals(1.0f, qualities.getChildAt(0).getAlpha(), 0.001);

        // No player preference was stored for this test, and the intent goes to VlcVideoActivity
        // with MODE 1.
        click(page, R.id.btn_play);
        Intent play = started(page);
        assertEquals(VlcVideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(1, play.getIntExtra("MODE", 0));
        assertEquals(1, play.getIntExtra("MOVIE_ID", 0));
        assertEquals(panel.root() + "/media/movie1-1080p.wav", play.getStringExtra("MOVIE_URL"));
        assertEquals(panel.root() + "/subs/movie1.srt", play.getStringExtra("SUBTITLE_URL"));
        assertEquals(panel.root() + "/img/movie1.png", play.getStringExtra("POSTER_URL"));
        assertEquals("The Last Harbor", play.getStringExtra("VIDEO_TITLE"));

        // another quality is played once chosen
        qualities.check(R.id.btn_480p);
        click(page, R.id.btn_play);
        assertEquals(panel.root() + "/media/movie1-480p.wav", started(page).getStringExtra("MOVIE_URL"));
    }

    @Test
    public void theBestQualityOnThePanelIsChosenAndThePlayerSettingIsHonoured() {
        // With 0 stored as the player, the play below starts MovieExoVideoActivity rather than
        // VlcVideoActivity.
        player(0);
        MovieDetailsActivity page = movie(4, "Uncle Bram's Wedding", 32);
        SegmentedGroup qualities = (SegmentedGroup) page.findViewById(R.id.segmented);
        // Movie 4 has 1080p and 4k only: children 0 and 1 are unclickable, child 2 is clickable,
        // and 4k, the highest, is checked.
        assertEquals(R.id.btn_4k, qualities.getCheckedRadioButtonId());
        assertFalse(qualities.getChildAt(0).isClickable());
        assertFalse(qualities.getChildAt(1).isClickable());
        assertTrue(qualities.getChildAt(2).isClickable());
        click(page, R.id.btn_play);
        Intent play = started(page);
        assertEquals(MovieExoVideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(panel.root() + "/media/movie4-4k.wav", play.getStringExtra("MOVIE_URL"));
        // This movie has no subtitle, and the intent carries an empty string rather than no extra.
        assertEquals("", play.getStringExtra("SUBTITLE_URL"));

        // one quality only: that one, and no trailer button
        MovieDetailsActivity single = movie(2, "Iron Meadow", 31);
        qualities = (SegmentedGroup) single.findViewById(R.id.segmented);
        assertEquals(R.id.btn_720p, qualities.getCheckedRadioButtonId());
        // With 720p alone, child 2 for 1080p is dimmed to 0.4 and 720p is checked; the trailer
        // button is GONE rather than INVISIBLE.
        assertEquals(0.4f, qualities.getChildAt(2).getAlpha(), 0.001);
        assertEquals(View.GONE, single.findViewById(R.id.btn_play_trailer).getVisibility());
    }

    @Test
    public void aMovieIsLikedAndDislikedOnlyOnce() {
        MovieDetailsActivity page = movie(5, "Quiet Orbit", 33);
        Button like = (Button) page.findViewById(R.id.btn_like);
        // The button text is a count; the expected value after a like is one more than this.
        int likes = Integer.parseInt(like.getText().toString());
        // The count of recorded like requests before the click, to show below that the refused
        // second click adds none.
        int sent = panel.requests("likes").size();

        click(page, R.id.btn_like);
        TestSupport.waitFor(() -> like.getText().toString().equals("" + (likes + 1)));
        assertFalse(like.isEnabled());
        assertFalse(page.findViewById(R.id.btn_dislike).isEnabled());
        // After one like the "sp" entry holds exactly the movie id, "5".
        assertEquals("5", pref("LIKED_MOVIES"));
        Map<String, String> request = last(panel.requests("likes"));
        assertEquals("movie", request.get("for"));
        assertEquals("5", request.get("movie_id"));
        assertEquals("add", request.get("op"));

        click(page, R.id.btn_like);
        assertEquals("You already liked this movie", ShadowToast.getTextOfLatestToast());
        // Only the first click reached the panel: the total is the earlier count plus one.
        assertEquals(sent + 1, panel.requests("likes").size());

        // dislike: once, and still refused when the page is opened again
        MovieDetailsActivity other = movie(3, "Paper Crowns", 32);
        Button dislike = (Button) other.findViewById(R.id.btn_dislike);
        int dislikes = Integer.parseInt(dislike.getText().toString());
        click(other, R.id.btn_dislike);
        TestSupport.waitFor(() -> dislike.getText().toString().equals("" + (dislikes + 1)));
        assertEquals("3", pref("DISLIKED_MOVIES"));
        int disliked = panel.requests("dislikes").size();
        // A newly built page for the same movie reads the stored dislike, so its click is refused
        // with a toast and no request is recorded.
        MovieDetailsActivity again = movie(3, "Paper Crowns", 32);
        click(again, R.id.btn_dislike);
        assertEquals("You already disliked this movie", ShadowToast.getTextOfLatestToast());
        assertEquals(disliked, panel.requests("dislikes").size());
    }

    @Test
    public void aMovieIsAddedToAndRemovedFromTheFavourites() {
        MovieDetailsActivity page = movie(1, "The Last Harbor", 31);
        assertEquals("ADD TO FAVORITES", text(page, R.id.btn_add_to_favorites));
        click(page, R.id.btn_add_to_favorites);
        assertEquals("REMOVE FROM FAVORITES", text(page, R.id.btn_add_to_favorites));
        // The favourite is kept in MyApplication.settings with the id, title, category, the stream
        // URL of the chosen 1080p quality as extraInfo, and the poster as icon.
        assertTrue(MyApplication.settings.isMovieFavorite(1));
        MovieItem saved = MyApplication.settings.getMovieFavorites().get(0);
        assertEquals(1, saved.id);
        assertEquals("The Last Harbor", saved.title);
        assertEquals(31, saved.catId);
        assertEquals(panel.root() + "/media/movie1-1080p.wav", saved.extraInfo);
        assertEquals(panel.root() + "/img/movie1.png", saved.icon);

        // A second page for the same movie reads the stored favourite and starts with the remove
        // label.
        assertEquals("REMOVE FROM FAVORITES", text(movie(1, "The Last Harbor", 31), R.id.btn_add_to_favorites));

        // The first page toggles back, and the settings no longer hold the movie.
        click(page, R.id.btn_add_to_favorites);
        assertEquals("ADD TO FAVORITES", text(page, R.id.btn_add_to_favorites));
        assertFalse(MyApplication.settings.isMovieFavorite(1));
    }

    @Test
    public void movieCommentsAreListedAndRateAsksTheNameThenSendsTheComment() {
        MovieDetailsActivity page = movie(1, "The Last Harbor", 31);
        // The first comment row shows a name, the text and a 4-star rating bar loaded from the
        // panel.
        RecyclerView.ViewHolder first = holder(page, R.id.rv_comments, 0);
        assertEquals("Mira", rowText(first, R.id.txt_name));
        assertEquals("Great chase scenes.", rowText(first, R.id.txt_comment));
        assertEquals(4f, ((AppCompatRatingBar) first.itemView.findViewById(R.id.rating_bar)).getRating(), 0.001);

        click(page, R.id.btn_rate);
        // With no username stored, Rate first shows a DialogFragment under the tag "name".
        DialogFragment nameDialog = (DialogFragment) page.getSupportFragmentManager().findFragmentByTag("name");
        assertNotNull("NameDialog is not shown", nameDialog);
        // Back does not close this dialog; it is still showing on the next assertion.
        nameDialog.getDialog().onBackPressed(); // back leaves it: the comment needs a name
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(nameDialog.getDialog().isShowing());
        ((EditText) nameDialog.getDialog().findViewById(R.id.txt_name)).setText("Ana");
        ((AlertDialog) nameDialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button stores the entered name under USERNAME in the "sp" preferences,
        // after which the rating dialog is filled in.
        assertEquals("Ana", pref("USERNAME"));

        int sent = panel.requests("comment_add").size();
        rateAndComment(4f, "Worth the storm");
        // The condition needs both a new comment request and the success toast, since either may
        // come after the other.
        TestSupport.waitFor(() -> panel.requests("comment_add").size() > sent
                && "Your comment has been added".equals(ShadowToast.getTextOfLatestToast()));
        Map<String, String> comment = last(panel.requests("comment_add"));
        assertEquals("movie", comment.get("for"));
        assertEquals("1", comment.get("movie_id"));
        assertEquals("Ana", comment.get("name"));
        assertEquals("Worth the storm", comment.get("comment"));
        // The 4 stars are sent as the string "4" under ratingPoints, alongside the stored name and
        // the typed comment.
        assertEquals("4", comment.get("ratingPoints"));

        // with a name already given no NameDialog is shown
        MovieDetailsActivity next = movie(3, "Paper Crowns", 32);
        // The name stored above is still in the preferences, so Rate opens no name fragment on
        // this page.
        click(next, R.id.btn_rate);
        assertEquals(null, next.getSupportFragmentManager().findFragmentByTag("name"));
    }

    @Test
    public void trailerRecommendedAndDownload() {
        MovieDetailsActivity page = movie(1, "The Last Harbor", 31);
        assertEquals(View.VISIBLE, page.findViewById(R.id.btn_play_trailer).getVisibility());
        click(page, R.id.btn_play_trailer);
        Intent trailer = started(page);
        // The trailer opens an ACTION_VIEW intent whose data is a vnd.youtube URI built from the
        // movie's trailer value.
        assertEquals(Intent.ACTION_VIEW, trailer.getAction());
        assertEquals("vnd.youtube:harbor01", trailer.getDataString());

        // the other movie of the category, without this one
        RecyclerView.ViewHolder recommended = holder(page, R.id.rv_recommended, 0);
        // Category 31 holds movies 1 and 2; the list has one row because the open movie is left
        // out.
        assertEquals(1, ((RecyclerView) page.findViewById(R.id.rv_recommended)).getAdapter().getItemCount());
        assertEquals("Iron Meadow", rowText(recommended, R.id.txtTitle));
        // The recommendations come from a movies_list request with the page's category 31 as
        // catid.
        assertEquals("31", last(panel.requests("movies_list")).get("catid"));
        recommended.itemView.performClick();
        Intent opened = started(page);
        assertEquals(MovieDetailsActivity.class.getName(), opened.getComponent().getClassName());
        // A recommended row opens another MovieDetailsActivity with that movie's id, title and
        // category.
        assertEquals(2, opened.getIntExtra("MOVIE_ID", 0));
        assertEquals("Iron Meadow", opened.getStringExtra("MOVIE_TITLE"));
        assertEquals(31, opened.getIntExtra("CATEGORY_ID", 0));

        click(page, R.id.btn_download);
        // Download starts nothing and only shows this toast.
        assertEquals("This feature will be available soon.", ShadowToast.getTextOfLatestToast());
    }

    // ---- SeriesActivity ----

    @Test
    public void seriesPageShowsSeasonsEpisodesQualitiesAndPlaysAnEpisode() {
        // Series 501 has two seasons, one episode in season 2 and a trailer, so it covers the
        // season, episode and play paths.
        SeriesActivity page = series(501, "Northwind Station");
        assertEquals("Northwind Station", text(page, R.id.txt_title));
        // The description is cut at 30 characters: "Life at a remote weather stati" is exactly 30,
        // then " ...more" follows.
        assertEquals("Life at a remote weather stati ...more", text(page, R.id.txt_desc));
        click(page, R.id.txt_desc);
        assertEquals("Life at a remote weather station. ...less", text(page, R.id.txt_desc));
        // The cast has 23 characters, and it is shown whole with no prefix and no suffix.
        assertEquals("Ida Krell, Sam Oyelaran", text(page, R.id.txt_cast));
        assertEquals("2020", text(page, R.id.txt_date));
        assertEquals("8.2", text(page, R.id.txt_rate));
        assertEquals(View.VISIBLE, page.findViewById(R.id.btn_play_trailer).getVisibility());
        waitForImages(page, R.id.img_movie, R.id.img_background);
        assertEquals("Play Rate Download Trailer", labels(page));
        click(page, R.id.btn_play);
        // Before any choice, play uses the last season and its first episode, giving the title
        // "<series> | Season 2 | Episode 1".
        assertEquals("Northwind Station | Season 2 | Episode 1", started(page).getStringExtra("VIDEO_TITLE"));

        // the last season's episodes at start, with the first one's streams
        assertEquals("Season 2", rowText(holder(page, R.id.rv_sessions, 1), R.id.txt_channel_name));
        // Season 2, the row at position 1, is selected at start, so the episode list holds that
        // season's single episode.
        assertEquals(1, ((RecyclerView) page.findViewById(R.id.rv_episodes)).getAdapter().getItemCount());
        assertEquals("Thaw", text(page, R.id.txt_episode_title));
        SegmentedGroup qualities = (SegmentedGroup) page.findViewById(R.id.segmented);
        assertEquals(R.id.btn_720p, qualities.getCheckedRadioButtonId());
        assertFalse(qualities.getChildAt(3).isClickable());

        // Choosing season 1 fills the episode list with two rows; the second, at position 1, is
        // then clicked.
        holder(page, R.id.rv_sessions, 0).itemView.performClick();
        RecyclerView.ViewHolder episode = holder(page, R.id.rv_episodes, 1);
        assertEquals("Frost Line", rowText(episode, R.id.txt_channel_name));
        episode.itemView.performClick();
        // The episode name is set as soon as the row is clicked, while the episode title changes
        // only after the episode_info request for id 702 is answered.
        assertEquals("Frost Line", text(page, R.id.txt_episode_name));
        TestSupport.waitFor(() -> text(page, R.id.txt_episode_title).equals("Frost Line"));
        assertEquals("702", last(panel.requests("episode_info")).get("movie_id"));

        click(page, R.id.btn_play);
        Intent play = started(page);
        assertEquals(VlcVideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(1, play.getIntExtra("MODE", 0));
        assertEquals(702, play.getIntExtra("MOVIE_ID", 0));
        // The episode keeps the quality chosen on the page, 720p, and the poster comes from the
        // series image.
        assertEquals(panel.root() + "/media/episode702-720p.wav", play.getStringExtra("MOVIE_URL"));
        assertEquals(panel.root() + "/img/series501.png", play.getStringExtra("POSTER_URL"));
        // The episode number is the row position plus one: position 1 gives Episode 2.
        assertEquals("Northwind Station | Season 1 | Episode 2", play.getStringExtra("VIDEO_TITLE"));

        // another season: its first episode and its streams are the ones played
        holder(page, R.id.rv_sessions, 1).itemView.performClick();
        TestSupport.waitFor(() -> text(page, R.id.txt_episode_title).equals("Thaw"));
        click(page, R.id.btn_play);
        play = started(page);
        assertEquals(703, play.getIntExtra("MOVIE_ID", 0));
        assertEquals(panel.root() + "/media/episode703-720p.wav", play.getStringExtra("MOVIE_URL"));
        assertEquals("Northwind Station | Season 2 | Episode 1", play.getStringExtra("VIDEO_TITLE"));
    }

    @Test
    public void playOnASeriesWithoutEpisodesStartsNothing() {
        // No title extra is given, and id 599 is unknown to the panel.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SeriesActivity.class)
                .putExtra("SERIES_ID", 599).putExtra("SERIES_IMAGE_URL", panel.root() + "/img/series599.png");
        SeriesActivity page = Robolectric.buildActivity(SeriesActivity.class, intent).setup().get();
        // The toast shows that the empty season list was handled; the page then has no episode to
        // play.
        TestSupport.waitFor(() -> "NO Sessions yet.".equals(ShadowToast.getTextOfLatestToast())); // the panel has no such series
        click(page, R.id.btn_play);
        // getNextStartedActivity returns null when nothing was started since the page was built.
        assertEquals(null, shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void seriesLikeDislikeFavouritesAndTrailer() {
        SeriesActivity page = series(501, "Northwind Station");
        Button like = (Button) page.findViewById(R.id.btn_like);
        int likes = Integer.parseInt(like.getText().toString());
        click(page, R.id.btn_like);
        TestSupport.waitFor(() -> like.getText().toString().equals("" + (likes + 1)));
        assertFalse(like.isEnabled());
        // As for movies, the "sp" entry for liked series holds just the id after one like.
        assertEquals("501", pref("LIKED_SERIES"));
        assertEquals("501", last(panel.requests("likes")).get("series_id"));
        // Counted after the first like this time, so the refused click must leave the count
        // unchanged.
        int sent = panel.requests("likes").size();
        click(page, R.id.btn_like);
        assertEquals("You already liked this series", ShadowToast.getTextOfLatestToast());
        assertEquals(sent, panel.requests("likes").size());

        // A second series, 502, is used for the dislike so the like on 501 does not affect it.
        SeriesActivity other = series(502, "Pebble & Fig");
        Button dislike = (Button) other.findViewById(R.id.btn_dislike);
        int dislikes = Integer.parseInt(dislike.getText().toString());
        click(other, R.id.btn_dislike);
        TestSupport.waitFor(() -> dislike.getText().toString().equals("" + (dislikes + 1)));
        assertEquals("502", pref("DISLIKED_SERIES"));
        click(other, R.id.btn_dislike);
        assertEquals("You already disliked this series", ShadowToast.getTextOfLatestToast());

        click(page, R.id.btn_favorite);
        // On the page that was clicked the label reads "Unfavorite"; the freshly built page below,
        // which reads the stored favourite, is expected to show "UNFAVORITE".
        assertEquals("Unfavorite", text(page, R.id.btn_favorite));
        assertTrue(MyApplication.settings.isSeriesFavorite(501));
        // The series favourite keeps the id, the title and the image URL the page was opened with.
        SeriesDetails saved = MyApplication.settings.getSeriesFavorites().get(0);
        assertEquals(501, saved.getId());
        assertEquals("Northwind Station", saved.getTitle());
        assertEquals(panel.root() + "/img/series501.png", saved.getImageUrl());
        assertEquals("UNFAVORITE", text(series(501, "Northwind Station"), R.id.btn_favorite));
        click(page, R.id.btn_favorite);
        assertEquals("Favorite", text(page, R.id.btn_favorite));
        assertFalse(MyApplication.settings.isSeriesFavorite(501));

        click(page, R.id.btn_play_trailer);
        // As for movies, the trailer intent's data is a vnd.youtube URI built from the series'
        // trailer value.
        assertEquals("vnd.youtube:north501", started(page).getDataString());
    }

    @Test
    public void seriesCommentsAreListedAndAPostedCommentShowsTheReplyNotADislike() {
        // A username stored beforehand means Rate goes straight to the rating dialog.
        RuntimeEnvironment.getApplication().getSharedPreferences("sp", Context.MODE_PRIVATE).edit().putString("USERNAME", "Ben").commit();
        SeriesActivity page = series(501, "Northwind Station");
        RecyclerView.ViewHolder first = holder(page, R.id.rv_comments, 0);
        assertEquals("Jon", rowText(first, R.id.txt_name));
        // The dislike label before commenting, compared after the reply to show it is unchanged.
        String dislikes = text(page, R.id.btn_dislike);

        click(page, R.id.btn_rate);
        assertEquals(null, page.getSupportFragmentManager().findFragmentByTag("name"));
        int sent = panel.requests("comment_add").size();
        rateAndComment(5f, "Lovely snow");
        TestSupport.waitFor(() -> panel.requests("comment_add").size() > sent
                && "Your comment has been added".equals(ShadowToast.getTextOfLatestToast()));
        // A series comment is sent with "series" as for and the id under series_id rather than
        // movie_id.
        Map<String, String> comment = last(panel.requests("comment_add"));
        assertEquals("series", comment.get("for"));
        assertEquals("501", comment.get("series_id"));
        assertEquals("Ben", comment.get("name"));
        assertEquals("Lovely snow", comment.get("comment"));
        assertEquals("5", comment.get("ratingPoints"));
        // the reply is shown; the dislike count and the disliked list are left alone
        assertEquals(dislikes, text(page, R.id.btn_dislike));
        assertTrue(page.findViewById(R.id.btn_dislike).isEnabled());
        // Posting a comment leaves the disliked list unset, so it reads as an empty string.
        assertEquals("", pref("DISLIKED_SERIES"));
    }

    // ---- SeriesListActivity and SeriesEpisodesActivity ----

    @Test
    public void seriesListShowsTheCategorysSeriesAndOpensOne() {
        // The series list is opened for parent category 201, which is sent to the panel as parent.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SeriesListActivity.class).putExtra("PARENT_CATEGORY", 201);
        AppCompatActivity list = Robolectric.buildActivity(SeriesListActivity.class, intent).setup().get();
        RecyclerView.ViewHolder row = holder(list, R.id.rv_movies, 0);
        assertEquals("201", last(panel.requests("series")).get("parent"));
        assertEquals("Northwind Station", rowText(row, R.id.txtTitle));
        row.itemView.performClick();
        Intent opened = started(list);
        assertEquals(SeriesActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(501, opened.getIntExtra("SERIES_ID", 0));
        // The row opens SeriesActivity with the series id and an image URL of the form root +
        // "/img/series<id>.png".
        assertEquals(panel.root() + "/img/series501.png", opened.getStringExtra("SERIES_IMAGE_URL"));
    }

    @Test
    public void seriesEpisodesListsTheEpisodesAndPlaysOne() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SeriesEpisodesActivity.class)
                .putExtra("SERIES_ID", 501).putExtra("SERIES_NAME", "Northwind Station")
                .putExtra("SERIES_IMAGE", panel.root() + "/img/series501.png");
        AppCompatActivity list = Robolectric.buildActivity(SeriesEpisodesActivity.class, intent).setup().get();
        // Position 2 is fetched first so all three rows are known to be loaded; the list holds
        // every episode of the series, with season 2's episode last.
        RecyclerView.ViewHolder row = holder(list, R.id.rv_list, 2);
        assertEquals(3, ((RecyclerView) list.findViewById(R.id.rv_list)).getAdapter().getItemCount());
        assertEquals("Northwind Station", rowText(row, R.id.txt_series_name));
        assertEquals("Thaw", rowText(row, R.id.txt_episode_name));
        RecyclerView.ViewHolder second = holder(list, R.id.rv_list, 1);
        assertEquals("Frost Line", rowText(second, R.id.txt_episode_name));
        // Clicking an episode row plays it at once, in VlcVideoActivity with MODE 1 and the 720p
        // stream.
        second.itemView.performClick();
        Intent play = started(list);
        assertEquals(VlcVideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(1, play.getIntExtra("MODE", 0));
        assertEquals(702, play.getIntExtra("MOVIE_ID", 0));
        assertEquals(panel.root() + "/media/episode702-720p.wav", play.getStringExtra("MOVIE_URL"));
    }
}
