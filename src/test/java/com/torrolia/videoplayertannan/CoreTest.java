/*
 * Exercises the app's start-up and account flows under Robolectric against a local panel server
 * whose recorded requests are checked after each UI action: the launcher chooser, the activation
 * and login screen, settings, the parental-lock PIN, user demands, the OSD polling service, stream
 * recording and the recordings list. Each test drives real activities, services and dialogs, then
 * waits for background work with TestSupport.waitFor or runs the paused main looper with idle()
 * and idleFor(). The private helpers at the bottom find views, dialogs and started intents so that
 * the tests read as user actions. Shared state between tests lives in the panel's request log,
 * shared preferences and static fields, so tests count requests before acting instead of assuming
 * an empty log.
 */
package com.torrolia.videoplayertannan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import panel.PanelServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Core: launcher, activation screen, settings, PIN, user demands, OSD service, recording and recordings. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    /**
     * JUnit applies this rule around every test method; what it does with the panel's requests is
     * decided in TestSupport.
     */
    @Rule
    public final TestRule requests = TestSupport.endsItsRequests();

    /**
     * JUnit gives each test a fresh temporary directory and deletes it afterwards, so recording
     * folders never leak between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Shared panel server: tests read its per-mode request log through requests(mode), and last()
     * takes the newest entry.
     */
    private PanelServer panel;
    private Application app;

    @Before
    public void setUp() {
        panel = TestSupport.panel();
        app = RuntimeEnvironment.getApplication();
        // The static flag is reset so the OSD test's final assertTrue can only pass if this test's
        // own broadcast set it.
        MyApplication.osdMessageShown = false;
    }

    // ---- launcher M3UListActivity ----

    @Test
    public void launcherRefusesAnEmptyLinkAndOpensTheChosenLoginFormOrThePlaylist() {
        // setup() runs the activity through create, start and resume, so its views can be clicked
        // at once.
        M3UListActivity chooser = Robolectric.buildActivity(M3UListActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(chooser);

        // Clicking with the link field still empty must give a toast and start nothing; the null
        // check shows no intent was queued.
        chooser.findViewById(R.id.btn_activate).performClick();
        assertEquals("Enter the m3u list link", ShadowToast.getTextOfLatestToast());
        assertNull(shadow.getNextStartedActivity());

        // Each StartActivity is built from the exact intent the chooser started, so whatever the
        // button put on that intent decides which form shows.
        chooser.findViewById(R.id.btn_activation_code_login).performClick();
        View codeForm = Robolectric.buildActivity(StartActivity.class, started(shadow, StartActivity.class)).setup().get()
                .findViewById(android.R.id.content);
        assertEquals(View.VISIBLE, codeForm.findViewById(R.id.txt_activation_code).getVisibility());
        assertEquals(View.GONE, codeForm.findViewById(R.id.txt_username).getVisibility());
        assertEquals("Activate", ((TextView) codeForm.findViewById(R.id.btn_activate)).getText().toString());

        // The user/password button gives the other form: the code field hidden, the password field
        // shown and the button labelled Login.
        chooser.findViewById(R.id.btn_user_password_login).performClick();
        View loginForm = Robolectric.buildActivity(StartActivity.class, started(shadow, StartActivity.class)).setup().get()
                .findViewById(android.R.id.content);
        assertEquals(View.GONE, loginForm.findViewById(R.id.txt_activation_code).getVisibility());
        assertEquals(View.VISIBLE, loginForm.findViewById(R.id.txt_password).getVisibility());
        assertEquals("Login", ((TextView) loginForm.findViewById(R.id.btn_activate)).getText().toString());

        // With a link filled in, the chooser opens the channel list directly and passes the link
        // and an M3U_LIST flag as extras.
        String link = panel.root() + "/playlist.m3u";
        ((EditText) chooser.findViewById(R.id.txt_m3u_list)).setText(link);
        chooser.findViewById(R.id.btn_activate).performClick();
        Intent list = started(shadow, NChannelsActivity.class);
        assertTrue(list.getBooleanExtra("M3U_LIST", false));
        assertEquals(link, list.getStringExtra("M3U_LIST_LINK"));
    }

    // ---- activation, login, restore, remember me, contact ----

    @Test
    public void activationCodeIsRefusedByTheLicenceAndTheMessageShownWithTheButtonsBack() {
        // Mode 1 is the activation-code form; see startScreen.
        StartActivity start = startScreen(1);
        ((EditText) start.findViewById(R.id.txt_activation_code)).setText("12345678");
        start.findViewById(R.id.btn_activate).performClick();
        // The progress bar is checked right after the click, before the panel's reply arrives, so
        // it shows the waiting state.
        assertEquals(View.VISIBLE, start.findViewById(R.id.pbar).getVisibility());

        // Once the refusal alert shows, the request log must hold the typed code and the screen
        // must restore its buttons and hide the bar without finishing.
        AlertDialog refused = waitForAlert();
        assertEquals("12345678", last("active").get("code"));
        assertEquals("This stand-in panel does not activate devices.", shadowOf(refused).getMessage().toString());
        assertEquals(View.VISIBLE, start.findViewById(R.id.btn_activate).getVisibility());
        assertEquals(View.VISIBLE, start.findViewById(R.id.btn_restore_key).getVisibility());
        assertEquals(View.GONE, start.findViewById(R.id.pbar).getVisibility());
        assertFalse(start.isFinishing());
    }

    @Test
    public void userPasswordLoginIsRefusedAndNoAccountIsKept() {
        // Mode 0 is the user/password form; the panel refuses, so an error alert shows and no next
        // activity is queued.
        StartActivity start = startScreen(0);
        ((TextView) start.findViewById(R.id.txt_username)).setText("bob");
        ((TextView) start.findViewById(R.id.txt_password)).setText("pw");
        start.findViewById(R.id.btn_activate).performClick();

        AlertDialog refused = waitForAlert();
        Map<String, String> sent = last("login");
        assertEquals("bob", sent.get("user"));
        assertEquals("pw", sent.get("pass"));
        // Besides the typed credentials, the login request is expected to carry this fixed code
        // field.
        assertEquals("0000000000", sent.get("code"));
        assertEquals(app.getString(R.string.txt_error), ((TextView) refused.findViewById(R.id.txtTitle)).getText().toString());
        assertNull(shadowOf(start).getNextStartedActivity());
    }

    @Test
    public void restoreKeyIsRefusedWithAToast() {
        // The request count is taken first because the log persists across tests; exactly one more
        // restore request must appear.
        StartActivity start = startScreen(1);
        int before = panel.requests("restore").size();
        start.findViewById(R.id.btn_restore_key).performClick();
        // The activate button reappearing is used as the sign that the panel's reply has been
        // handled.
        TestSupport.waitFor(() -> start.findViewById(R.id.btn_activate).getVisibility() == View.VISIBLE);
        assertEquals(before + 1, panel.requests("restore").size());
        assertEquals("This stand-in panel does not activate devices.", ShadowToast.getTextOfLatestToast());
        // After the refusal the code field stays empty, so nothing from the reply is written into
        // it.
        assertEquals("", ((EditText) start.findViewById(R.id.txt_activation_code)).getText().toString());
    }

    @Test
    public void rememberMeSendsTheRememberedCodeOrLoginAtOnce() {
        // REMEMBER_ME under "RSP" plus values in the ActivationInfo singleton make the start
        // screen send a request without any click.
        app.getSharedPreferences("RSP", Context.MODE_APPEND).edit().putBoolean("REMEMBER_ME", true).commit();
        ActivationInfo info = ActivationInfo.getInstance();
        info.key = "55556666";
        info.loginUsername = "alice";
        info.loginPassword = "s3cret";

        int active = panel.requests("active").size();
        StartActivity codeForm = startScreen(1);
        assertTrue(((android.widget.CheckBox) codeForm.findViewById(R.id.remember)).isChecked());
        // Waits only for the request count to grow, because no button is pressed here.
        TestSupport.waitFor(() -> panel.requests("active").size() > active);
        assertEquals("55556666", last("active").get("code"));
        assertEquals("true", last("active").get("remember_me"));
        // Lets the refusal alert show before the next screen is built, so this request's handling
        // finishes first.
        waitForAlert();

        int login = panel.requests("login").size();
        // The same remembered flag on the login form sends the stored username and password at
        // once.
        startScreen(0);
        TestSupport.waitFor(() -> panel.requests("login").size() > login);
        assertEquals("alice", last("login").get("user"));
        assertEquals("s3cret", last("login").get("pass"));
    }

    @Test
    public void emptyCodeGetsTheInvalidCodeAlertAndSendsNothing() {
        StartActivity start = startScreen(1);
        int before = panel.requests("active").size();
        // Clicking with no code entered must be rejected locally: idle() runs the click's
        // follow-up on the main looper and the request count must not change.
        start.findViewById(R.id.btn_activate).performClick();
        idle();
        Dialog alert = ShadowDialog.getLatestDialog();
        // This alert is the support-library AlertDialog, which does not extend
        // android.app.AlertDialog, so waitForAlert would not see it.
        assertTrue(alert instanceof android.support.v7.app.AlertDialog);
        assertEquals("Please enter a valid activation code.",
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertEquals(View.VISIBLE, start.findViewById(R.id.btn_activate).getVisibility());
        assertEquals(before, panel.requests("active").size());
    }

    @Test
    public void stoppedPanelGivesTheConnectionErrorToActivationAndUserDemands() {
        // Starting and stopping a server gives a base URL with nothing listening, so requests fail
        // with a connection error.
        PanelServer stopped = PanelServer.start();
        String url = stopped.baseUrl();
        stopped.stop();
        // The panel.url property is pointed at the dead server for this test only; the finally
        // block puts the shared panel's URL back so later tests reach it.
        System.setProperty("panel.url", url);
        try {
            StartActivity start = startScreen(1);
            ((EditText) start.findViewById(R.id.txt_activation_code)).setText("12345678");
            start.findViewById(R.id.btn_activate).performClick();
            AlertDialog error = waitForAlert();
            assertEquals(app.getString(R.string.txt_server_not_available), shadowOf(error).getMessage().toString());
            assertEquals(View.VISIBLE, start.findViewById(R.id.btn_activate).getVisibility());

            // The same failure must reach the user-demand dialog, which reports it as a toast, not
            // an alert.
            TestSupport.signIn();
            MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
            AlertDialog demand = dialogOf(openMenuItem(menu, "User Demands", "user_demand"));
            find(demand.getWindow().getDecorView(), EditText.class).setText("More cartoons");
            demand.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(app.getString(R.string.txt_server_not_available), ShadowToast.getTextOfLatestToast());
        } finally {
            // Restored even if an assertion fails, otherwise every later test would talk to the
            // stopped server.
            System.setProperty("panel.url", panel.baseUrl());
        }
    }

    @Test
    public void contactOpensTheContactPage() {
        // The contact link opens an ACTION_VIEW intent whose data is the contact URL from
        // UrlConfig.
        StartActivity start = startScreen(1);
        start.findViewById(R.id.contact_us).performClick();
        Intent page = shadowOf(start).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(new UrlConfig().getContactUrl(), page.getDataString());
    }

    // ---- settings ----

    @Test
    public void settingsBackgroundIsChosenThenResetToDefault() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The background button shows a dialog; idle() lets it appear before ShadowDialog reads
        // it.
        settings.findViewById(R.id.btn_background).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_browse).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        // receiveResult hands the picked image URI back to the activity as if the picker had
        // returned RESULT_OK.
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/42")));
        assertEquals("content://media/external/images/media/42", MyApplication.settings.getMetaValue("bg"));

        settings.findViewById(R.id.btn_background).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_default).performClick();
        // Choosing default stores the four-letter string "null", not a Java null.
        assertEquals("null", MyApplication.settings.getMetaValue("bg"));
    }

    @Test
    public void settingsPlayerAndStartScreenAreStoredWhereTheirReadersLook() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.btn_player).performClick();
        idle();
        Dialog player = ShadowDialog.getLatestDialog();
        assertTrue(((RadioButton) player.findViewById(R.id.rbtn_vlc_player)).isChecked());
        player.findViewById(R.id.rbtn_exo_player).performClick();
        // Each read uses the opposite default to the expected value, so a missing write fails the
        // assertion: with no key, getInt returns 1, not 0.
        assertEquals(0, app.getSharedPreferences("diptv", Context.MODE_APPEND).getInt("DEFAULT_PLAYER", 1));
        player.findViewById(R.id.rbtn_vlc_player).performClick();
        assertEquals(1, app.getSharedPreferences("diptv", Context.MODE_APPEND).getInt("DEFAULT_PLAYER", 0));

        assertTrue(((RadioButton) settings.findViewById(R.id.rbtn_iptv)).isChecked());
        settings.findViewById(R.id.rbtn_series).performClick();
        // DEFAULT_ACTIVITY under "sp" holds the chosen radio button's view id, and a newly built
        // SettingsActivity must show that button checked.
        assertEquals(R.id.rbtn_series, app.getSharedPreferences("sp", Context.MODE_APPEND).getInt("DEFAULT_ACTIVITY", 0));
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(((RadioButton) again.findViewById(R.id.rbtn_series)).isChecked());

        // MasterActivity reads the same preference and, for the series choice, starts
        // NSeriesesActivity instead of the default screen.
        TestSupport.signIn();
        MasterActivity home = Robolectric.buildActivity(MasterActivity.class).setup().get();
        assertEquals(NSeriesesActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsOpensHelpAndAbout() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.btn_help).performClick();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, started(shadowOf(settings), HelpActivity.class))
                .setup().get();
        // The help page must load UrlConfig's googleUrl into its WebView and set its action bar
        // title.
        assertEquals(new UrlConfig().googleUrl, shadowOf((WebView) help.findViewById(R.id.web_view)).getLastLoadedUrl());
        assertEquals(app.getString(R.string.txt_help), help.getSupportActionBar().getTitle().toString());

        settings.findViewById(R.id.btn_about).performClick();
        Intent about = started(shadowOf(settings), WebViewActivity.class);
        // About passes its address in the URL extra, and WebViewActivity built from that intent
        // must load it.
        assertEquals(new UrlConfig().getAboutUrl(), about.getStringExtra("URL"));
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, about).setup().get();
        assertEquals(about.getStringExtra("URL"), shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    // ---- parental lock PIN; user demands (from the main menu) ----

    @Test
    public void lockPinWrongSaysWrongPasswordRightOpensTheLockDialog() {
        // The test treats 1111 as a wrong PIN and 2255 as the right one for the signed-in account.
        TestSupport.signIn();
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();

        AlertDialog pin = dialogOf(openMenuItem(menu, "Lock", "password_fragment"));
        find(pin.getWindow().getDecorView(), EditText.class).setText("1111");
        pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Wrong Password", ShadowToast.getTextOfLatestToast());
        // A wrong PIN gives a toast and shows no lock dialog fragment.
        assertNull(menu.getSupportFragmentManager().findFragmentByTag("lock_packages"));

        // The menu item is opened again because the first PIN dialog is closed by its button.
        pin = dialogOf(openMenuItem(menu, "Lock", "password_fragment"));
        find(pin.getWindow().getDecorView(), EditText.class).setText("2255");
        pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The right PIN shows the lock dialog under the lock_packages tag.
        assertTrue(menu.getSupportFragmentManager().findFragmentByTag("lock_packages") instanceof LockMoviesDialog);
    }

    @Test
    public void userDemandGoesToThePanelAndTheReplyIsShown() {
        TestSupport.signIn();
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        AlertDialog demand = dialogOf(openMenuItem(menu, "User Demands", "user_demand"));
        find(demand.getWindow().getDecorView(), EditText.class).setText("Please add The Matrix");
        // The count is taken before sending so one new user_demand request can be told apart from
        // earlier tests'.
        int before = panel.requests("user_demand").size();
        demand.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(before + 1, panel.requests("user_demand").size());
        assertEquals("Please add The Matrix", last("user_demand").get("demand"));
        // The demand is sent with the signed-in account's code, which the test expects to be this
        // value.
        assertEquals("73519264", last("user_demand").get("code"));
        // The toast text is the panel's reply.
        assertEquals("Your request has been received", ShadowToast.getTextOfLatestToast());
    }

    // ---- OSD service ----

    @Test
    public void osdServiceAsksThePanelEveryHalfHourAndBroadcastsTheMessageOnce() throws Exception {
        // code_id is set on the shared ActivationInfo before the service starts so it is sent with
        // each poll.
        ActivationInfo info = TestSupport.signIn();
        info.codeId = "4711";
        int before = panel.requests("osd").size();
        // startCommand(0, 1) passes flags 0 and start id 1; idle() then runs all due work without
        // moving the clock.
        ServiceController<OSDMessageService> service = Robolectric.buildService(OSDMessageService.class).create().startCommand(0, 1);
        idle();
        // No poll is made at start: the first request only appears after the clock is moved
        // forward.
        assertEquals(before, panel.requests("osd").size());

        // Moving the looper clock 30 minutes fires the first poll; the wait covers the network
        // reply arriving on another thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        TestSupport.waitFor(() -> osdBroadcasts().size() == 1);
        Map<String, String> sent = last("osd");
        assertEquals("73519264", sent.get("code"));
        assertEquals("4711", sent.get("code_id"));
        // The expected message is read from the panel's data file, so the test follows whatever
        // OSD text that file holds.
        String osd = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/panel/panel-data.json")),
                StandardCharsets.UTF_8)).getString("osd");
        assertEquals(osd, osdBroadcasts().get(0).getStringExtra("message"));
        assertTrue(MyApplication.osdMessageShown);

        // A second half hour gives a second poll, so the log grows to before + 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        TestSupport.waitFor(() -> panel.requests("osd").size() == before + 2);
        idle();
        // Even after the second reply, only one OSD_MESSAGE broadcast exists, so the message is
        // broadcast once.
        assertEquals(1, osdBroadcasts().size());
        service.destroy();
    }

    // ---- RecordService; RecordingsActivity ----

    @Test
    public void recordServiceSavesTheChannelStreamIntoTheRecordingsFolder() throws Exception {
        ActivationInfo info = TestSupport.signIn();
        // RECORD_DIRECTORY under "pref" tells the service where to write.
        File folder = tmp.newFolder("IPTV_Rec");
        app.getSharedPreferences("pref", Context.MODE_APPEND).edit().putString("RECORD_DIRECTORY", folder.getPath()).commit();
        // A single channel with id 7 and name News is stored so the service can find it by
        // CHANNEL_ID.
        MyApplication.settings.insertChannels("[{\"id\":7,\"stream_display_name\":\"News\",\"stream_icon\":\"\","
                + "\"stream_url\":\"\",\"view_order\":1,\"category_id\":1}]");
        // The stream is fetched directly first, so the recording can be compared byte for byte.
        byte[] stream = fetch(info.host + "/live/" + info.username + "/" + info.password + "/7.ts");

        ServiceController<RecordService> service = Robolectric.buildService(RecordService.class,
                new Intent(app, RecordService.class).putExtra("CHANNEL_ID", 7)).create().startCommand(0, 1);
        // Waits until one file exists and its length equals the fetched stream, which means the
        // copy has finished.
        TestSupport.waitFor(() -> folder.listFiles().length == 1 && folder.listFiles()[0].length() == stream.length);
        File recording = folder.listFiles()[0];
        assertTrue(recording.getName().startsWith("News_"));
        assertTrue(recording.getName().endsWith(".mp4"));
        // The file name is built from the channel name and a time stamp, and the test requires it
        // to contain no colon.
        assertFalse("shared storage takes no colon in a name", recording.getName().contains(":"));
        assertArrayEquals(stream, Files.readAllBytes(recording.toPath()));
        service.destroy();
    }

    @Test
    public void recordingsListPlaysWithThePlayerSettingAndDeletesAfterConfirmation() throws Exception {
        File folder = tmp.newFolder("IPTV_Rec");
        // Two empty files stand in for earlier recordings; their names contain colons, which the
        // host file system accepts.
        new File(folder, "News_1-2-2027 10:30.mp4").createNewFile();
        new File(folder, "Sport_3-4-2027 20:15.mp4").createNewFile();
        app.getSharedPreferences("pref", Context.MODE_APPEND).edit().putString("RECORD_DIRECTORY", folder.getPath()).commit();

        RecordingsActivity recordings = Robolectric.buildActivity(RecordingsActivity.class).setup().get();
        RecyclerView list = recordings.findViewById(R.id.rv_recordings);
        // Without measure and layout the RecyclerView attaches no children, and getChildCount
        // would be 0.
        layOut(list);
        assertEquals(2, list.getChildCount());
        View news = itemWithText(list, "News_1-2-2027 10:30.mp4");

        news.performClick();
        Intent vlc = started(shadowOf(recordings), VlcVideoActivity.class);
        assertEquals(new File(folder, "News_1-2-2027 10:30.mp4").getPath(), vlc.getStringExtra("MOVIE_URL"));
        // With no DEFAULT_PLAYER set, a click opens VlcVideoActivity with the file path and
        // IS_RECORDING set to 1.
        assertEquals(1, vlc.getIntExtra("IS_RECORDING", 0));
        // Setting the player to 0 switches the same click to MovieExoVideoActivity.
        app.getSharedPreferences("diptv", Context.MODE_APPEND).edit().putInt("DEFAULT_PLAYER", 0).commit();
        news.performClick();
        Intent exo = started(shadowOf(recordings), MovieExoVideoActivity.class);
        // The ExoPlayer activity is built so its player's current media item can be checked
        // against the file URI.
        Activity player = Robolectric.buildActivity(MovieExoVideoActivity.class, exo).setup().get();
        assertEquals(Uri.fromFile(new File(folder, "News_1-2-2027 10:30.mp4")), ((com.google.android.exoplayer2.ui.PlayerView)
                player.findViewById(R.id.player_view)).getPlayer().getCurrentMediaItem().playbackProperties.uri);

        // A long click asks for confirmation with a support-library dialog before deleting.
        news.performLongClick();
        idle();
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The clock is moved 200 ms so any work posted with a short delay after the confirm runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(new File(folder, "News_1-2-2027 10:30.mp4").exists());
        layOut(list);
        // After the new layout the adapter holds only the other recording.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Sport_3-4-2027 20:15.mp4",
                ((TextView) list.getChildAt(0).findViewById(R.id.txt_record_name)).getText().toString());
    }

    // ---- StartActivity: after Reset the start screen waits for a login ----

    @Test
    public void afterResetTheStartScreenWaitsInsteadOfSendingTheRememberedLogin() throws Exception {
        TestSupport.signIn();
        // REMEMBER_ME is set on purpose: the start screen reached through Reset must still not
        // send the remembered login.
        app.getSharedPreferences("RSP", Context.MODE_APPEND).edit().putBoolean("REMEMBER_ME", true).commit();
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        // Reset shows no dialog fragment, so null is passed as the tag and the started
        // StartActivity intent is taken instead.
        openMenuItem(menu, "Reset", null);
        Intent start = started(shadowOf(menu), StartActivity.class);

        // Active and login requests are summed, so a request of either kind after the screen opens
        // fails the check.
        int sent = panel.requests("active").size() + panel.requests("login").size();
        StartActivity screen = Robolectric.buildActivity(StartActivity.class, start).setup().get();
        // A real 300 ms sleep gives any background request thread time to reach the panel before
        // the count is compared.
        Thread.sleep(300);
        idle();
        assertEquals(sent, panel.requests("active").size() + panel.requests("login").size());
        // The screen waits for input: remember unchecked, activate button shown, progress bar
        // hidden.
        assertFalse(((android.widget.CheckBox) screen.findViewById(R.id.remember)).isChecked());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btn_activate).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pbar).getVisibility());
    }

    // ---- helpers ----

    /** The activation screen in the form the SP "SP" ACTIVATION_MODE value gives (1: code, 0: user/password). */
    private StartActivity startScreen(int activationMode) {
        // commit() writes at once, so the activity built on the next line reads the new mode.
        app.getSharedPreferences("SP", Context.MODE_APPEND).edit().putInt("ACTIVATION_MODE", activationMode).commit();
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    /**
     * Returns the newest recorded request of this mode; it throws IndexOutOfBoundsException if the
     * panel has recorded none.
     */
    private Map<String, String> last(String mode) {
        List<Map<String, String>> all = panel.requests(mode);
        return all.get(all.size() - 1);
    }

    /**
     * Polls until the newest dialog is a showing android.app.AlertDialog; support-library alerts
     * never match.
     */
    private static AlertDialog waitForAlert() {
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * getNextStartedActivity removes the intent from the shadow's queue, so consecutive calls
     * return successive starts in order. With nothing queued, the intent is null and getComponent
     * throws.
     */
    private static Intent started(ShadowActivity shadow, Class<?> type) {
        Intent intent = shadow.getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Filters the application's broadcast history down to OSD_MESSAGE intents, in sending order.
     */
    private List<Intent> osdBroadcasts() {
        List<Intent> out = new java.util.ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("OSD_MESSAGE".equals(i.getAction())) out.add(i);
        }
        return out;
    }

    /** Taps the main menu cell with this title; returns the dialog fragment it shows under the tag, if any. */
    private static DialogFragment openMenuItem(FragmentActivity menu, String title, String tag) {
        // The grid is laid out first, because only attached cells can be searched and clicked.
        RecyclerView grid = menu.findViewById(R.id.rv_menu);
        layOut(grid);
        itemWithText(grid, title).findViewById(R.id.holder).performClick();
        idle();
        // The fragment is looked up after idle(), once the transaction that adds it has run.
        return tag == null ? null : (DialogFragment) menu.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Assumes the fragment shows an android.app.AlertDialog; another dialog type gives a
     * ClassCastException.
     */
    private static AlertDialog dialogOf(DialogFragment fragment) {
        return (AlertDialog) fragment.getDialog();
    }

    /**
     * Searches only attached children for a TextView whose text equals the given text exactly, and
     * returns the whole item view.
     */
    private static View itemWithText(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            for (TextView t : all(list.getChildAt(i), TextView.class)) {
                if (text.equals(t.getText().toString())) return list.getChildAt(i);
            }
        }
        throw new AssertionError("no item " + text);
    }

    /**
     * Returns the first match in pre-order; with no match, get(0) throws
     * IndexOutOfBoundsException.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        return all(root, type).get(0);
    }

    /**
     * Walks the tree depth first, adding the root before its children, so results follow on-screen
     * nesting order.
     */
    private static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> out = new java.util.ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(all(((ViewGroup) root).getChildAt(i), type));
        }
        return out;
    }

    /**
     * Exact specs of 1920 by 4000 pixels give a large window, so every item in the small lists
     * used here is attached.
     */
    private static void layOut(View view) {
        idle();
        view.measure(View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1920, 4000);
    }

    /**
     * Runs every task already due on the paused main looper without moving its clock; delayed
     * tasks need idleFor.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Copies in 4096-byte chunks until read returns -1; a 10000-byte stream arrives as
            // 4096, 4096 and 1808 bytes.
            for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }
}
