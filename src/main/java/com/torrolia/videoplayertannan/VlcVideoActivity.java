/*
 * Plays a movie or recording URL through LibVLC on a full-screen SurfaceView, with an on-screen
 * controller for play/pause, one-minute skips, seeking, volume and favorites. onResume reads the
 * subtitle setting. It either downloads and parses an SRT file with Volley before starting
 * playback, or starts playback directly. When online, startPlayback releases any earlier LibVLC
 * instance and builds a new player with a fresh PlayerEventListener. That listener drives the play
 * icon, seek bar, time text and subtitle line, and on the first Playing event restores the
 * position onPause saved. Aspect-ratio menu choices are stored per movie title and applied to the
 * player.
 */
package com.torrolia.videoplayertannan;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public class VlcVideoActivity extends Activity implements View.OnClickListener, IVLCVout.Callback {


    UrlConfig appState = new UrlConfig();
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private LibVLC libVlc;
    /**
     * Replaced by a new listener each time startPlayback builds a player, so the one-shot resume
     * flag starts over for every player.
     */
    private MediaPlayer.EventListener eventListener = new PlayerEventListener(this);

    /**
     * Static, so the player and these views are shared by every instance of the activity; the
     * click handlers and key handling assume startPlayback has already created the player.
     */
    private static MediaPlayer mediaPlayer;
    private static ProgressBar progressBar;
    private static FrameLayout playPauseLayout, backwardLayout, forwardLayout;
    private static ImageView playPauseImage;

    private static SeekBar seekBar;
    private static TextView timeText;
    private LinearLayout mediaController;

    private FrameLayout rootLayout;
    private TextView titleText;
    private TextView subtitlesText;
    private NetworkImageView posterImage;
    private ImageButton volumeUpButton;
    private ImageButton volumeDownButton;
    private ImageButton volumeMuteButton;
    private ImageView backButton;
    private ImageView reloadButton;
    private ImageView favoriteButton;

    private AudioManager audioManager;
    private Handler handler = new Handler();

    private String movieUrl;
    private Boolean isOnline = false;
    private String subtitleUrl;
    /**
     * Cues parsed from the SRT response; while null, findSubtitle finds nothing.
     */
    private List<SubtitleCue> subtitles;

    private int counter = 0;
    private boolean isFullScreen = false;
    private int videoVisibleWidth = 0;
    private int videoVisibleHeight = 0;
    private int videoSarNum = 0;

    /**
     * Drives the tap toggle on the video surface; the delayed hide tasks set it back to false.
     */
    private boolean isControllerVisible = false;
    private boolean isRecording = false;
    private boolean subtitlesEnabled = false;

    private TextView channelNameText;
    private int screenHeight, screenWidth;


    @Override
    public void onClick(View view) {
        if (view == backButton) {

        } else if (view == reloadButton) {
            // Rebuilds the player from scratch, since startPlayback releases the old one first.
            startPlayback();
        } else if (view == favoriteButton) {

            // Acts only when movieInfo is set; the icon is swapped to match the new favorite state
            // after each insert or remove.
            if (movieInfo != null) {
                if (!MyApplication.settings.isMovieFavorite(movieInfo.id)) {

                    Log.i("insert favorite", "" + MyApplication.settings.insertMovieFavorite(movieInfo));
                    Toast.makeText(this, R.string.added_to_favorites, Toast.LENGTH_LONG).show();
                    favoriteButton.setImageResource(R.drawable.ic_favorite_2);
                } else {
                    MyApplication.settings.removeMovieFavorite(movieInfo.id);
                    Toast.makeText(this, R.string.removed_to_favorites, Toast.LENGTH_LONG).show();
                    favoriteButton.setImageResource(R.drawable.ic_favorites);
                }
            }
        } else if (view == rootLayout) {

        } else if (view == surfaceView) {
            // Showing the controller also posts a hide after 5 seconds, which makes it INVISIBLE
            // rather than GONE.
            if (isControllerVisible) {
                mediaController.setVisibility(View.GONE);
                isControllerVisible = false;
            } else {
                mediaController.setVisibility(View.VISIBLE);
                isControllerVisible = true;

                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        mediaController.setVisibility(View.INVISIBLE);
                        isControllerVisible = false;
                    }
                }, 5000);
            }
        } else if (view == backwardLayout) {
            // Skips by one minute (60,000 ms) from the current time, e.g. at 90,000 ms backward
            // seeks to 30,000 and forward to 150,000.
            mediaPlayer.setTime(mediaPlayer.getTime() - (1000 * 60));
        } else if (view == forwardLayout) {
            mediaPlayer.setTime(mediaPlayer.getTime() + (1000 * 60));
        } else if (view == volumeUpButton) {
            // Adjusts the current volume stream and plays the system feedback sound.
            audioManager.adjustVolume(AudioManager.ADJUST_RAISE, AudioManager.FLAG_PLAY_SOUND);
        } else if (view == volumeDownButton) {

            audioManager.adjustVolume(AudioManager.ADJUST_LOWER, AudioManager.FLAG_PLAY_SOUND);
        } else if (view == volumeMuteButton) {

            audioManager.adjustVolume(AudioManager.ADJUST_TOGGLE_MUTE, AudioManager.FLAG_PLAY_SOUND);
        }
    }

    private boolean isBusy = false;

    /**
     * Builds a probe cue holding only a start time and tests it with SubtitleCue.equals; the loop
     * then returns the stored instance, which carries the text. Returns null when nothing was
     * parsed or no stored cue matches h:m:s.
     */
    private SubtitleCue findSubtitle(int h, int m, int s) {


        SubtitleCue cue = new SubtitleCue();
        cue.startHour = h;
        cue.startMinute = m;
        cue.startSecond = s;

        if (subtitles != null && subtitles.contains(cue)) {

            for (SubtitleCue c : subtitles) {
                if (cue.equals(c)) {
                    return c;
                }
            }
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_video_vlc);
        super.onCreate(savedInstanceState);
        // Keeps the display awake for the whole time this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        isOnline = MyApplication.isNetworkConnected();

        // views init

        channelNameText = (TextView) findViewById(R.id.txt_channel_name);
        rootLayout = (FrameLayout) findViewById(R.id.root);
        rootLayout.setOnClickListener(this);

        DisplayMetrics metrics = new DisplayMetrics();
        // Screen size in pixels, which resizeSurface uses for both the VLC window and the layouts.
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;

        // set up surfaceview

        surfaceView = (SurfaceView) findViewById(R.id.surface);
        surfaceView.setOnClickListener(this);

        surfaceHolder = surfaceView.getHolder();

        // progress bar

        progressBar = (ProgressBar) findViewById(R.id.videoProgressBar);

        playPauseLayout = (FrameLayout) findViewById(R.id.play_pause);

        backwardLayout = (FrameLayout) findViewById(R.id.backward);
        backwardLayout.setOnClickListener(this);

        forwardLayout = (FrameLayout) findViewById(R.id.forward);
        forwardLayout.setOnClickListener(this);


        // play button

        playPauseImage = (ImageView) findViewById(R.id.img_play_pause);
        // Only toggles the player; the icon is changed by the listener when the Playing or Paused
        // event arrives.
        playPauseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                } else {
                    mediaPlayer.play();
                }

            }
        });

        subtitlesText = (TextView) findViewById(R.id.txt_subtitles);
        timeText = (TextView) findViewById(R.id.txt_time);
        timeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the time text jumps to 8,000 ms.
                mediaPlayer.setTime(8000);
            }
        });

        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // The seek bar's max is the media duration in ms and its progress is the play time
                // in ms, so the thumb value can be passed straight to setTime.
                mediaPlayer.setTime(seekBar.getProgress());
                Log.i("Progressss", "" + seekBar.getProgress());
            }
        });

        audioManager = (AudioManager) getApplicationContext().getSystemService(android.content.Context.AUDIO_SERVICE);

        volumeUpButton = (ImageButton) findViewById(R.id.btn_volup);
        volumeUpButton.setOnClickListener(this);

        volumeDownButton = (ImageButton) findViewById(R.id.btn_voldown);
        volumeDownButton.setOnClickListener(this);

        volumeMuteButton = (ImageButton) findViewById(R.id.btn_voloff);
        volumeMuteButton.setOnClickListener(this);


        mediaController = (LinearLayout) findViewById(R.id.media_controller);
        // Hides the controller 8 seconds after the activity is created.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                mediaController.setVisibility(View.INVISIBLE);
                isControllerVisible = false;
            }
        }, 8000);


        // poster and title
        titleText = (TextView) findViewById(R.id.txt_title);
        posterImage = (NetworkImageView) findViewById(R.id.image);

        titleText.setText(getIntent().getStringExtra("VIDEO_TITLE"));
        // Loads the poster through the shared Volley ImageLoader.
        posterImage.setImageUrl(getIntent().getStringExtra("POSTER_URL"), VolleyManager.getInstance().getImageLoader());

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_player, menu);
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        int c = event.getKeyCode();

        // Remote-control media keys reuse the same click handlers as taps. DPAD center shows the
        // controller for 8 seconds without setting isControllerVisible, so the next surface tap
        // still sees it as hidden.
        switch (c) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                break;

            case KeyEvent.KEYCODE_DPAD_CENTER:

                mediaController.setVisibility(View.VISIBLE);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        mediaController.setVisibility(View.INVISIBLE);
                        isControllerVisible = false;
                    }
                }, 8000);

                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                playPauseLayout.performClick();
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                backwardLayout.performClick();
                break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                forwardLayout.performClick();
                break;
        }

        // The key is still passed on to the default handling after it is processed here.
        return super.onKeyUp(keyCode, event);
    }

    private MovieItem movieInfo;
    // 0 best fit, 1 crop to the screen, 2 stretch to the screen, 3 16:9, 4 4:3, 5 original size
    private static int aspectRatioMode = 3;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each menu item maps to a "W:H" string, and the default item maps to null; saveResolution
        // then stores and applies the choice.
        int id = item.getItemId();

        String resolutionString = null;


        switch (id) {

            case R.id.resolution_16_9:
                resolutionString = "16:9";
                saveResolution(resolutionString);
                break;

            case R.id.resolution_4_3:
                resolutionString = "4:3";
                saveResolution(resolutionString);
                break;

            case R.id.resolution_16_10:
                resolutionString = "16:10";
                saveResolution(resolutionString);
                break;

            case R.id.resolution_5_4:

                resolutionString = "5:4";
                saveResolution(resolutionString);
                break;

            case R.id.resolution_17_9:
                resolutionString = "17:9";
                saveResolution(resolutionString);
                break;

            case R.id.resolution_3_2:
                resolutionString = "3:2";
                saveResolution(resolutionString);
                break;

            case R.id.resolution_default:
                resolutionString = null;
                saveResolution(resolutionString);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Persists the ratio in the "VideoResolution" preferences under "resolution" plus the movie
     * title, only when movieInfo is known. It then updates the fields onPrepareOptionsMenu reads
     * and applies the ratio to a live player; null returns the player to its default ratio.
     */
    private void saveResolution(String value) {
        if (movieInfo != null) {
            SharedPreferences sharedPreferences = getSharedPreferences("VideoResolution", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("resolution" + movieInfo.title, value);
            editor.apply();
        }

        parseAspectRatio(value);
        if (mediaPlayer != null) {
            mediaPlayer.setAspectRatio(value);
        }
    }

    int sessionId = 0;

    /**
     * Both the success and error paths call startPlayback, so playback waits for the download
     * either way; a failed download turns subtitles off for this run.
     */
    private void loadSubtitles(final String subUrl) {

        Log.i("SUBTITLES URL", "" + subUrl);
        StringRequest stringRequest = new StringRequest(StringRequest.Method.GET, subUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                Log.i("SUBTITLES", response);
                parseSubtitles(response);
                startPlayback();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.i("SUBTITLES ERROR", "" + error.getMessage());
                subtitlesEnabled = false;
                startPlayback();
            }
        });

        VolleyManager.getInstance().getRequestQueue().add(stringRequest);
    }

    private String resolution;

    private Float aspectRatio;

    /**
     * Turns "W:H" into a float, e.g. "16:9" gives 16/9 ≈ 1.78; null clears it. The raw string is
     * kept in resolution so the menu can tick the matching item.
     */
    private void parseAspectRatio(String ratio) {


        if (ratio == null) {
            aspectRatio = null;
        } else {
            String ratios[] = ratio.split(":");

            aspectRatio = Float.valueOf(ratios[0]) / Float.valueOf(ratios[1]);
        }
        resolution = ratio;
    }

    /**
     * SRT blocks are split on blank lines, with LF or CRLF endings. Each block is read as an index
     * line, a timing line and one text line. For example "1\n00:01:05,000 --> 00:01:07,500\nHello"
     * gives index 1, start 0:1:5, end 0:1:7 and text "Hello". Milliseconds are dropped, lines
     * after the first text line are ignored, and any block that fails to parse is logged and
     * skipped.
     */
    private void parseSubtitles(String srtText) {

        Log.i("SUBTITLES", srtText);
        subtitles = new ArrayList<>();

        String subtitlesArray[] = srtText.split("\r?\n\r?\n");

        for (String s : subtitlesArray) {
            Log.i("PART:", s);
        }

        subtitles = new ArrayList<>();
        for (String s : subtitlesArray) {

            try {
                SubtitleCue cue = new SubtitleCue();

                String detail[] = s.split("\r?\n");
                cue.index = Integer.parseInt(detail[0]);

                String dates[] = detail[1].split("-->");


                // Fixed character positions assume two-digit hour, minute and second fields, as in
                // "00:01:05".
                cue.startHour = Integer.parseInt(dates[0].trim().substring(0, 2));
                cue.startMinute = Integer.parseInt(dates[0].trim().substring(3, 5));
                cue.startSecond = Integer.parseInt(dates[0].trim().substring(6, 8));

                cue.endHour = Integer.parseInt(dates[1].trim().substring(0, 2));
                cue.endMinute = Integer.parseInt(dates[1].trim().substring(3, 5));
                cue.endSecond = Integer.parseInt(dates[1].trim().substring(6, 8));

                cue.text = detail[2].trim();
                subtitles.add(cue);
            } catch (Exception e) {
                Log.i("Parse Error", "" + e.getMessage());
            }
        }
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        super.onOptionsMenuClosed(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the item that matches the current ratio, or the default item when none is set; an
        // unrecognized string leaves every item unticked.
        int id = -1;
        if (aspectRatio == null) {
            id = R.id.resolution_default;
        } else {
            if (resolution.equals("3:2")) id = R.id.resolution_3_2;
            else if (resolution.equals("4:3")) id = R.id.resolution_4_3;
            else if (resolution.equals("5:4")) id = R.id.resolution_5_4;
            else if (resolution.equals("16:9")) id = R.id.resolution_16_9;
            else if (resolution.equals("16:10")) id = R.id.resolution_16_10;
            else if (resolution.equals("17:9")) id = R.id.resolution_17_9;

            else return true;
        }

        menu.findItem(id).setChecked(true);

        return true;
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {

        super.onPanelClosed(featureId, menu);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // An empty value or exactly "FALSE" disables subtitles; any other value, including
        // "false", enables them.
        String enableSubtitlesString = MyApplication.settings.getMetaValue("ENABLE_SUBTITLES").trim();
        Log.i("SUBTITLES", "" + enableSubtitlesString);

        if (enableSubtitlesString.length() == 0 || enableSubtitlesString.equals("FALSE")) {
            subtitlesEnabled = false;
        } else {
            subtitlesEnabled = true;
        }

        // Extras are read again on each resume. IS_RECORDING equal to 1 makes startPlayback hand
        // the URL to Media as a plain string instead of a parsed Uri.
        movieUrl = getIntent().getStringExtra("MOVIE_URL");

        // recording
        if (getIntent().getIntExtra("IS_RECORDING", 0) == 1) {

            isRecording = true;
        }

        // Playback starts on every resume, which pairs with onPause releasing the player.
        if (subtitlesEnabled) {

            subtitleUrl = getIntent().getStringExtra("SUBTITLE_URL");
            Log.i("SUBTITLE", "" + subtitleUrl);
            loadSubtitles(subtitleUrl);

        } else {
            startPlayback();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        try {
            Log.i("-id", getIntent().getIntExtra("MOVIE_ID", 0) + "_");
            // Saves the playback position as a float fraction in "pref" under "lsp_" plus
            // MOVIE_ID, e.g. "lsp_0" when the extra is missing. It then releases the player. Any
            // exception skips both steps without a message.
            getSharedPreferences("pref", MODE_APPEND).edit().putFloat("lsp_" + getIntent().getIntExtra("MOVIE_ID", 0), mediaPlayer.getPosition()).apply();
            releasePlayer();
        } catch (Exception e) {
        }
    }


    /**
     * forceW and forceH are only logged; the VLC window, surface and root layout are all sized to
     * the screen. The root layout's params are cast to LinearLayout.LayoutParams, so a different
     * parent type throws, and startPlayback's catch reports it as a play failure.
     */
    private void resizeSurface(int forceW, int forceH) {

        Log.i("DIMES", forceW + " : " + forceH);

        int w = screenWidth, h = screenHeight;


        // Guards against a zero width or height before anything is resized.
        if (w * h == 0) {
            Log.e("VideoActivity", "Invalid surface size");
            return;
        }

        mediaPlayer.getVLCVout().setWindowSize(w, h);


        ViewGroup.LayoutParams lp = null;


        lp = surfaceView.getLayoutParams();
        lp.width = screenWidth;
        lp.height = screenHeight;
        surfaceView.setLayoutParams(lp);

        LinearLayout.LayoutParams l = (LinearLayout.LayoutParams) rootLayout.getLayoutParams();
        l.width = screenWidth;
        l.height = screenHeight;
        rootLayout.setLayoutParams(l);


        applyAspectRatio(w, h);


    }

    /**
     * Mode 1 scales so the video covers the screen, e.g. 1280x720 on 1920x1200: ar ≈ 1.78 > dar
     * 1.6, so scale = 1200/720 ≈ 1.67 and the sides are cropped. Mode 2 forces the screen's ratio,
     * swapped for rotated video. Both return without changes when no video track is known yet.
     */
    private void applyAspectRatio(final int w, final int h) {
        switch (aspectRatioMode) {
            case 0: // best fit
                mediaPlayer.setAspectRatio(null);
                mediaPlayer.setScale(0f);
                break;
            case 1: // crop to the screen
            case 2: // stretch to the screen


                Media.VideoTrack vtrack = mediaPlayer.getCurrentVideoTrack();
                Log.i("STEP", "BEFORE");
                if (vtrack == null)
                    return;
                Log.i("STEP", "AFTER");


                final boolean videoSwapped = vtrack.orientation == Media.VideoTrack.Orientation.LeftBottom
                        || vtrack.orientation == Media.VideoTrack.Orientation.RightTop;
                if (aspectRatioMode == 1) {
                    int vw = vtrack.width;
                    int vh = vtrack.height;
                    Log.i("STEP", vw + " : " + vh);
                    if (videoSwapped) {
                        int swap = vw;
                        vw = vh;
                        vh = swap;
                    }

                    // Applies a non-square sample aspect to the width, e.g. 720 wide with SAR
                    // 16:15 becomes 768.
                    if (vtrack.sarNum != vtrack.sarDen)
                        vw = vw * vtrack.sarNum / vtrack.sarDen;

                    float ar = vw / (float) vh;
                    float dar = w / (float) h;

                    float scale;
                    if (dar >= ar)
                        scale = w / (float) vw; /* horizontal */
                    else
                        scale = h / (float) vh; /* vertical */
                    mediaPlayer.setScale(scale);
                    mediaPlayer.setAspectRatio(null);
                } else {
                    mediaPlayer.setScale(0f);
                    mediaPlayer.setAspectRatio(!videoSwapped ? "" + w + ":" + h
                            : "" + h + ":" + w);
                }
                break;
            case 3:
                mediaPlayer.setAspectRatio("16:9");
                mediaPlayer.setScale(0f);
                break;
            case 4:
                mediaPlayer.setAspectRatio("4:3");
                mediaPlayer.setScale(0f);
                break;
            case 5: // original size
                mediaPlayer.setAspectRatio(null);
                mediaPlayer.setScale(1);
                break;
        }
    }

    /**
     * When offline, shows a message for 2 seconds and leaves any current player running. Otherwise
     * it tears down and rebuilds LibVLC, player, media and video output, and a null URL throws
     * before the player exists, ending in the failure toast.
     */
    private void startPlayback() {

        if (!MyApplication.isNetworkConnected()) {
            channelNameText.setText("You are offline");

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    channelNameText.setText("");
                }
            }, 2000);
            return;
        }

        String url = movieUrl;
        releasePlayer();

        try {

            // throws on a missing url before the player is created
            url.length();
            ArrayList<String> options = new ArrayList<String>();
            // Selects the OpenSL ES audio output for this LibVLC instance.
            options.add("--aout=opensles");

            libVlc = new LibVLC(this, options);
            mediaPlayer = new MediaPlayer(libVlc);
            // each new player resumes once from the saved position
            eventListener = new PlayerEventListener(this);
            mediaPlayer.setEventListener(eventListener);
            Media media = null;
            if (isRecording) {

                media = new Media(libVlc, url);
            } else {
                media = new Media(libVlc, Uri.parse(url));
            }


            // Set up video output
            final IVLCVout vout = mediaPlayer.getVLCVout();
            vout.setVideoView(surfaceView);
            vout.addCallback(this);
            vout.attachViews();
            mediaPlayer.setMedia(media);
            // The local Media reference is released once the player has been given it with
            // setMedia.
            media.release();
            resizeSurface(0, 0);

            mediaPlayer.play();

        } catch (Exception e) {
            Log.i("Error", "" + e.getMessage());
            progressBar.setVisibility(View.GONE);
            Toast.makeText(this, "Failed to play media", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Does nothing when no LibVLC instance exists. Otherwise it stops the player, detaches the
     * video output, and releases the player before LibVLC. Clearing libVlc makes repeat calls
     * harmless.
     */
    private void releasePlayer() {
        if (libVlc == null)
            return;
        mediaPlayer.stop();
        final IVLCVout vout = mediaPlayer.getVLCVout();
        vout.removeCallback(this);
        vout.detachViews();
        surfaceHolder = null;
        mediaPlayer.release();
        libVlc.release();
        libVlc = null;

        videoWidth = 0;
        videoHeight = 0;
    }

    private int videoWidth;
    private int videoHeight;

    @Override
    public void onSurfacesCreated(IVLCVout vout) {

    }

    @Override
    public void onSurfacesDestroyed(IVLCVout vlcVout) {

    }

    /**
     * The first Playing event of each player restores the saved position; onEvent forwards every
     * event to onPlayerEvent.
     */
    private class PlayerEventListener implements MediaPlayer.EventListener {

        private boolean isFirstEvent = true;
        private WeakReference<VlcVideoActivity> activityRef;

        public PlayerEventListener(VlcVideoActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        public void onPlayerEvent(MediaPlayer.Event event) {

            VlcVideoActivity player = activityRef.get();

            switch (event.type) {
                case MediaPlayer.Event.Playing:
                    progressBar.setVisibility(View.GONE);
                    playPauseImage.setBackgroundResource(R.drawable.pause_button);
                    // The seek bar range is the media duration in ms, matching the ms values
                    // TimeChanged writes.
                    seekBar.setMax((int) mediaPlayer.getMedia().getDuration());
                    if (isFirstEvent) {
                        isFirstEvent = false;
                        // resume from the last saved position
                        mediaPlayer.setPosition(getSharedPreferences("pref", MODE_APPEND).getFloat("lsp_" + getIntent().getIntExtra("MOVIE_ID", 0), 0f));
                    }
                    break;

                case MediaPlayer.Event.Paused:
                case MediaPlayer.Event.Stopped:
                    playPauseImage.setImageResource(android.R.color.transparent);
                    playPauseImage.setBackgroundResource(R.drawable.play_button);
                    break;
                case MediaPlayer.Event.EndReached:

                    // Closes the activity when playback reaches the end.
                    player.finish();
                    break;
                case MediaPlayer.Event.EncounteredError:
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(VlcVideoActivity.this, "Failed to play media", Toast.LENGTH_SHORT).show();
                    break;


                case MediaPlayer.Event.TimeChanged:

                    seekBar.setProgress((int) mediaPlayer.getTime());
                    long currentTime = mediaPlayer.getTime();

                    String currentTimeString = "0:0:0";
                    long currentTimeSec = 0, currentTimeMinute = 0, currentHour = 0;
                    // Times of 1,000 ms or less show "0:0:0". Fields are not zero-padded, e.g.
                    // 3,725,000 ms gives 3725 s, then 62 min 5 s, then "1:2:5".
                    if (currentTime > 1000) {

                        currentTimeSec = currentTime / 1000;

                        if (currentTimeSec > 59) {
                            currentTimeMinute = currentTimeSec / 60;
                            currentTimeSec = currentTimeSec - (60 * currentTimeMinute);
                            currentTimeString = "0:" + currentTimeMinute + ":" + currentTimeSec;

                            if (currentTimeMinute > 59) {
                                currentHour = currentTimeMinute / 60;
                                currentTimeMinute = currentTimeMinute - (60 * currentHour);
                                currentTimeString = currentHour + ":" + currentTimeMinute + ":" + currentTimeSec;
                            }
                        } else {
                            currentTimeString = "0:0:" + currentTimeSec;
                        }
                    }


                    // A cue is shown only during the whole second in which it starts, and its text
                    // stays until a later cue replaces it.
                    if (subtitlesEnabled) {
                        SubtitleCue cue = findSubtitle((int) currentHour, (int) currentTimeMinute, (int) currentTimeSec);

                        if (cue != null) {

                            Log.i("Subtitle", "" + cue.text);
                            subtitlesText.setText("" + cue.text);
                        }

                    }


                    // Same breakdown for the duration, e.g. 5,400,000 ms gives 5400 s, then 90
                    // min, then 1 h 30 min 0 s, shown as "1:30:0".
                    long totalTimeSec =  mediaPlayer.getMedia().getDuration() / 1000, totalTimeMinute, totalHour;

                    totalTimeMinute = totalTimeSec / 60;
                    totalHour = totalTimeMinute / 60;
                    totalTimeSec -= 60 * totalTimeMinute;
                    totalTimeMinute = totalTimeMinute - (60 * totalHour);


                    timeText.setText(currentTimeString + " / " + totalHour + ":" + totalTimeMinute + ":" + totalTimeSec);


                    break;


            }

        }

        @Override
        public void onEvent(MediaPlayer.Event event) {
            onPlayerEvent(event);
        }
    }
}
