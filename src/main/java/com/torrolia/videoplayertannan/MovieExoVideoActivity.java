/*
 * Plays one movie named by the "MOVIE_URL" intent extra with ExoPlayer, with optional DRM set up
 * from other extras, and saves the playback position in the "pref" shared preferences under that
 * URL. onCreate sets up the user agent, the data source factories and a process-wide cookie
 * manager. initializePlayer creates the player, and onResume builds the media source and prepares
 * it. On SDK 24 and above the player lives from onStart to onStop; on older SDKs it lives from
 * onResume to onPause. releasePlayer stores a resume window and position in fields that
 * initializePlayer applies again, and onPlayerStateChanged seeks once to the stored position after
 * each prepare.
 */
package com.torrolia.videoplayertannan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ui.PlayerView;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class MovieExoVideoActivity extends Activity implements View.OnClickListener, Player.Listener,
        com.google.android.exoplayer2.ui.PlayerControlView.VisibilityListener {

    //Exo Player Config
    private com.google.android.exoplayer2.util.EventLogger eventLogger;
    private PlayerView playerView;
    private LinearLayout controlsLayout;
    private TextView debugView;
    private Button button;
    /**
     * Static, so every instance shares it; onCreate installs it as the default CookieHandler. With
     * ACCEPT_ORIGINAL_SERVER, a cookie is kept only when its domain matches the host that sent it.
     */
    private static final CookieManager cookieManager;
    private FrameLayout rootView;
    private String userAgent;
    private com.google.android.exoplayer2.upstream.DataSource.Factory mediaDataSourceFactory;
    private SimpleExoPlayer player;
    private com.google.android.exoplayer2.trackselection.MappingTrackSelector trackSelector;
    private com.google.android.exoplayer2.util.DebugTextViewHelper debugHelper;
    private com.google.android.exoplayer2.drm.DrmSessionManager drmSessionManager;
    private boolean initialized;
    private Handler handler;


    /**
     * Static and shared across instances. It goes to the player builder, and to the data source
     * factories only when they are built with useBandwidthMeter set to true.
     */
    private static final com.google.android.exoplayer2.upstream.DefaultBandwidthMeter bandwidthMeter = new com.google.android.exoplayer2.upstream.DefaultBandwidthMeter();
    /**
     * playWhenReady, hasResumePosition, resumeWindowIndex and resumePositionMs are written by
     * releasePlayer and read by initializePlayer. playWhenReady starts as true in onCreate.
     */
    private boolean playWhenReady;
    private boolean hasResumePosition;
    private int resumeWindowIndex;
    private long resumePositionMs;

    /**
     * Set back to false by onResume before each prepare. The first callback that reports
     * play-when-ready then seeks and sets it to true, so the saved position is applied only once
     * per prepared source.
     */
    private Boolean positionRestored = false;
    private Handler updateHandler = new Handler();
    UrlConfig helper = new UrlConfig();
    /**
     * Read from the intent in onResume and used as the preference key for the saved position.
     * Until then it is null.
     */
    private String url;
    private boolean playing = false;
    private int num_of_errors = 0;
    private boolean end = false;
    private int num_of_buffering = 0;
    private int num_of_decoder = 0;
    private int num_of_render_errors = 0;
    private int num_of_skips = 0;

    static {
        cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }


    /**
     * Returns null below API 18. Otherwise it builds a manager whose license requests go over
     * HTTP, without the bandwidth meter, and carry the given key request headers. An
     * UnsupportedDrmException reaches initializePlayer, which shows a toast and returns without a
     * player.
     */
    private com.google.android.exoplayer2.drm.DrmSessionManager createDrmSessionManager(
            UUID uuid, String licenseUrl, Map<String, String> keyRequestProperties) throws com.google.android.exoplayer2.drm.UnsupportedDrmException {
        if (com.google.android.exoplayer2.util.Util.SDK_INT < 18) {
            return null;
        }
        com.google.android.exoplayer2.drm.HttpMediaDrmCallback drmCallback = new com.google.android.exoplayer2.drm.HttpMediaDrmCallback(licenseUrl, buildHttpDataSourceFactory(false));
        if (keyRequestProperties != null) for (Map.Entry<String, String> property : keyRequestProperties.entrySet())
            drmCallback.setKeyRequestProperty(property.getKey(), property.getValue());
        return new com.google.android.exoplayer2.drm.DefaultDrmSessionManager.Builder().setUuidAndExoMediaDrmProvider(uuid,
                new com.google.android.exoplayer2.drm.ExoMediaDrm.AppManagedProvider(com.google.android.exoplayer2.drm.FrameworkMediaDrm.newInstance(uuid))).build(drmCallback);
    }

    private com.google.android.exoplayer2.source.MediaSource buildMediaSource(Uri uri, String overrideExtension) {
        // The content type comes from the override extension when it is non-empty, otherwise from
        // the last path segment. onResume always passes "mp4", so the call gets ".mp4", which
        // gives TYPE_OTHER and the progressive branch.
        int type = com.google.android.exoplayer2.util.Util.inferContentType(!TextUtils.isEmpty(overrideExtension) ? "." + overrideExtension
                : uri.getLastPathSegment());
        switch (type) {
            case C.TYPE_DASH:
                // DASH and SmoothStreaming each build a new data source factory without the meter.
                // HLS and progressive use the metered mediaDataSourceFactory made in onCreate.
                return new com.google.android.exoplayer2.source.DefaultMediaSourceFactory(buildDataSourceFactory(false)).setDrmSessionManager(drmSessionManager).createMediaSource(
                        new MediaItem.Builder().setUri(uri).setMimeType(com.google.android.exoplayer2.util.MimeTypes.APPLICATION_MPD).build());
            case C.TYPE_SS:
                return new com.google.android.exoplayer2.source.DefaultMediaSourceFactory(buildDataSourceFactory(false)).setDrmSessionManager(drmSessionManager).createMediaSource(
                        new MediaItem.Builder().setUri(uri).setMimeType(com.google.android.exoplayer2.util.MimeTypes.APPLICATION_SS).build());
            case C.TYPE_HLS:
                return new com.google.android.exoplayer2.source.hls.HlsMediaSource.Factory(mediaDataSourceFactory).setDrmSessionManager(drmSessionManager).createMediaSource(MediaItem.fromUri(uri));
            case C.TYPE_OTHER:
                return new com.google.android.exoplayer2.source.ProgressiveMediaSource.Factory(mediaDataSourceFactory,
                        new com.google.android.exoplayer2.extractor.DefaultExtractorsFactory()).setDrmSessionManager(drmSessionManager).createMediaSource(MediaItem.fromUri(uri));
            default:
                // Any type not listed here throws. onResume does not catch this, so the exception
                // escapes the lifecycle call.
                throw new IllegalStateException("Unsupported type: " + type);
        }
    }


    private com.google.android.exoplayer2.upstream.DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {

        return new com.google.android.exoplayer2.upstream.DefaultDataSourceFactory(this,
                useBandwidthMeter ? bandwidthMeter : null, buildHttpDataSourceFactory(useBandwidthMeter));
    }

    // Internal methods

    private void initializePlayer() {
        // Does nothing while a player exists, so the overlapping onStart and onResume calls never
        // build a second player.
        Intent intent = getIntent();
        if (player == null) {

            boolean preferExtensionDecoders = intent.getBooleanExtra("prefer_extension_decoders", false);

            // UUID.fromString throws IllegalArgumentException if the extra is not a valid UUID
            // string.
            UUID drmSchemeUuid = intent.hasExtra("drm_scheme_uuid")
                    ? UUID.fromString(intent.getStringExtra("drm_scheme_uuid")) : null;
            drmSessionManager = null;
            if (drmSchemeUuid != null) {
                String drmLicenseUrl = intent.getStringExtra("drm_license_url");
                String[] keyRequestPropertiesArray = intent.getStringArrayExtra("drm_key_request_properties");
                Map<String, String> keyRequestProperties;
                // The extra is a flat key/value array. For example, ["A","1","B","2"] becomes
                // {A=1, B=2}. With an odd length the last key is dropped: length 3 runs only i=0.
                // An array shorter than 2 means there are no headers.
                if (keyRequestPropertiesArray == null || keyRequestPropertiesArray.length < 2) {
                    keyRequestProperties = null;
                } else {
                    keyRequestProperties = new HashMap<>();
                    for (int i = 0; i < keyRequestPropertiesArray.length - 1; i += 2) {
                        keyRequestProperties.put(keyRequestPropertiesArray[i], keyRequestPropertiesArray[i + 1]);
                    }
                }
                try {
                    drmSessionManager = createDrmSessionManager(drmSchemeUuid, drmLicenseUrl, keyRequestProperties);
                } catch (com.google.android.exoplayer2.drm.UnsupportedDrmException e) {
                    // The message depends on the case: below API 18 it is "not supported"; a
                    // scheme the device lacks gets its own message; any other reason gets the
                    // generic one.
                    showErrorMessage(com.google.android.exoplayer2.util.Util.SDK_INT < 18 ? R.string.error_drm_not_supported
                            : (e.reason == com.google.android.exoplayer2.drm.UnsupportedDrmException.REASON_UNSUPPORTED_SCHEME ? R.string.error_drm_unsupported_scheme : R.string.error_drm_unknown));
                    // Returns with player still null. onResume then sees the null player and
                    // prepares nothing.
                    return;
                }
            }

            com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                    new com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection.Factory();

            trackSelector = new com.google.android.exoplayer2.trackselection.DefaultTrackSelector(this, videoTrackSelectionFactory);


            player = new SimpleExoPlayer.Builder(this).setTrackSelector(trackSelector).setLoadControl(new DefaultLoadControl())
                    .setBandwidthMeter(bandwidthMeter).build();

            eventLogger = new com.google.android.exoplayer2.util.EventLogger(trackSelector);
            player.addAnalyticsListener(eventLogger);

            playerView.setPlayer(player);
            // resumePositionMs equals TIME_UNSET when the saved window was not seekable. In that
            // case only the window is restored, at its default position.
            if (hasResumePosition) {
                if (resumePositionMs == C.TIME_UNSET) {
                    player.seekToDefaultPosition(resumeWindowIndex);
                } else {
                    player.seekTo(resumeWindowIndex, resumePositionMs);
                }
            }
            player.setPlayWhenReady(playWhenReady);
            // Registers this activity so that onPlayerStateChanged and onPlayerError receive the
            // player's events.
            player.addListener(this);

            debugHelper = new com.google.android.exoplayer2.util.DebugTextViewHelper(player, debugView);

            initialized = true;

        }
    }


    private void showToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Releases the current player and discards its resume point. setIntent makes the next onResume
     * read the new intent's MOVIE_URL and build a fresh player for it.
     */
    @Override
    public void onNewIntent(Intent intent) {
        releasePlayer();
        hasResumePosition = false;
        setIntent(intent);
    }

    private com.google.android.exoplayer2.upstream.HttpDataSource.Factory buildHttpDataSourceFactory(boolean useBandwidthMeter) {
        // Reads userAgent, so onCreate must set userAgent before it builds the data source
        // factory.
        return new com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory(userAgent, useBandwidthMeter ? bandwidthMeter : null);
    }

    /**
     * Saves the state before releasing the player. Dynamic windows (live) get no resume point.
     * Non-seekable windows resume at their default position, and seekable ones at the current
     * position. The fields are then set to null so initializePlayer builds a new player.
     */
    private void releasePlayer() {
        if (player != null) {
            playWhenReady = player.getPlayWhenReady();
            hasResumePosition = false;
            Timeline timeline = player.getCurrentTimeline();
            if (timeline != null) {
                resumeWindowIndex = player.getCurrentWindowIndex();
                Timeline.Window resumeWindow = timeline.getWindow(resumeWindowIndex, new Timeline.Window());
                if (!resumeWindow.isDynamic) {
                    hasResumePosition = true;
                    resumePositionMs = resumeWindow.isSeekable ? player.getCurrentPosition()
                            : C.TIME_UNSET;
                }
            }
            player.release();
            player = null;
            trackSelector = null;
            eventLogger = null;
        }
    }

    private void showErrorMessage(int messageId) {
        showToast(getString(messageId));
    }

    private void onPlaybackStopped() {
    }

    // OnClickListener methods

    @Override
    public void onClick(View view) {
        // Clicks outside the controls have no effect
        if (view != button && view.getParent() != controlsLayout) {
        }
    }

    // Control visibility listener

    @Override
    public void onVisibilityChange(int visibility) {
        controlsLayout.setVisibility(visibility);
    }


    // Activity lifecycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display awake while this activity is in the foreground.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        playWhenReady = true;
        userAgent = com.google.android.exoplayer2.util.Util.getUserAgent(this, "ExoPlayerDemo");
        mediaDataSourceFactory = buildDataSourceFactory(true);
        handler = new Handler();
        // Installs the shared cookie manager as the JVM-wide handler only when it is not already
        // the default. HTTP data sources then store and send cookies through it.
        if (CookieHandler.getDefault() != cookieManager) {
            CookieHandler.setDefault(cookieManager);
        }

        setContentView(R.layout.activity_movieexovideo);

        rootView = (FrameLayout) findViewById(R.id.root);
        rootView.setOnClickListener(this);

        playerView = (PlayerView) findViewById(R.id.player_view);
        playerView.setUseController(true);
        playerView.requestFocus();
    }

    @Override
    public boolean onNavigateUpFromChild(Activity child) {

        return super.onNavigateUpFromChild(child);
    }

    @Override
    public void onPause() {

        super.onPause();
        // On API 23 and below the player is released here. The position is saved first because
        // release throws the player away. onStop then finds player null and saves nothing.
        if (com.google.android.exoplayer2.util.Util.SDK_INT <= 23) {
            // Remember the playback position of this movie before its player goes
            if (player != null) {
                getSharedPreferences("pref", Context.MODE_APPEND).edit().putLong(url, player.getCurrentPosition()).apply();
            }
            releasePlayer();
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        // On older SDKs the player is always rebuilt, since onPause released it. On newer ones it
        // is built here only if onStart did not build it.
        if (com.google.android.exoplayer2.util.Util.SDK_INT <= 23 || player == null) {
            initializePlayer();
        }

        url = getIntent().getStringExtra("MOVIE_URL");
        // Nothing to prepare without a player (its DRM scheme is unsupported) or a movie, nor while the player still has it
        if (player == null || url == null || player.getPlaybackState() != Player.STATE_IDLE) {
            return;
        }
        Log.i("URL", url);
        // When IS_RECORDING is 1, url is a local file path and is turned into a file URI.
        // Otherwise it is parsed as a URI.
        com.google.android.exoplayer2.source.MediaSource mediaSource = buildMediaSource(getIntent().getIntExtra("IS_RECORDING", 0) == 1
                ? Uri.fromFile(new java.io.File(url)) : Uri.parse(url), "mp4");
        // Clears the flag before prepare so the next play-when-ready callback seeks to the stored
        // position.
        positionRestored = false;
        player.prepare(mediaSource);

    }
    @Override
    public void onStart() {
        super.onStart();
        if (com.google.android.exoplayer2.util.Util.SDK_INT > 23) {
            initializePlayer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Remember the playback position of this movie
        if (player != null) {
            SharedPreferences prefs = this.getSharedPreferences("pref", Context.MODE_APPEND);
            prefs.edit().putLong(url, player.getCurrentPosition()).apply();
        }
        if (com.google.android.exoplayer2.util.Util.SDK_INT > 23) {
            releasePlayer();
        }
    }

    // ExoPlayer.EventListener implementation

    @Override
    public void onTimelineChanged(Timeline timeline, int reason) {

    }
    @Override
    public void onTracksChanged(com.google.android.exoplayer2.source.TrackGroupArray trackGroups,
                                com.google.android.exoplayer2.trackselection.TrackSelectionArray trackSelections) {


    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, final int playbackState) {

        if (playbackState == ExoPlayer.STATE_ENDED) {
            onPlaybackStopped();
        }
        // A URL with no stored position reads 0, so playback starts at the beginning.
        if (playWhenReady && !positionRestored) {
            positionRestored = true;
            // Resume from the saved position of this movie
            long elapsedTime;
            SharedPreferences prefs = this.getSharedPreferences("pref", Context.MODE_APPEND);
            elapsedTime = prefs.getLong(url, 0);
            player.seekTo(elapsedTime);
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {
        // Only renderer errors caused by a decoder initialization failure produce a message; all
        // other errors show nothing. A null codecInfo means no decoder was chosen: either the
        // decoder query failed, a secure decoder was needed, or no decoder exists for the MIME
        // type. Otherwise the named decoder failed to start.
        String errorString = null;
        if (e.type == ExoPlaybackException.TYPE_RENDERER) {
            Exception cause = e.getRendererException();
            if (cause instanceof com.google.android.exoplayer2.mediacodec.MediaCodecRenderer.DecoderInitializationException) {
                com.google.android.exoplayer2.mediacodec.MediaCodecRenderer.DecoderInitializationException decoderInitializationException =
                        (com.google.android.exoplayer2.mediacodec.MediaCodecRenderer.DecoderInitializationException) cause;
                if (decoderInitializationException.codecInfo == null) {
                    if (decoderInitializationException.getCause() instanceof com.google.android.exoplayer2.mediacodec.MediaCodecUtil.DecoderQueryException) {
                        errorString = getString(R.string.error_querying_decoders);
                    } else if (decoderInitializationException.secureDecoderRequired) {
                        errorString = getString(R.string.error_no_secure_decoder, decoderInitializationException.mimeType);
                    } else {
                        errorString = getString(R.string.error_no_decoder, decoderInitializationException.mimeType);
                    }
                } else {
                    errorString = getString(R.string.error_instantiating_decoder,
                            decoderInitializationException.codecInfo.name);
                }
            }
        }
        if (errorString != null) {
            showToast(errorString);
        }
        initialized = true;

        onPlaybackStopped();
    }


    @Override
    public void onPositionDiscontinuity(int reason) {


    }

}
