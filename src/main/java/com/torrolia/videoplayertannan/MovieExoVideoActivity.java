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

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class MovieExoVideoActivity extends Activity implements View.OnClickListener, ExoPlayer.EventListener,
        com.google.android.exoplayer2.ui.b_2.c_2 {

    //Exo Player Config
    private EventLogger eventLogger;
    private SimpleExoPlayerView playerView;
    private LinearLayout controlsLayout;
    private TextView debugView;
    private Button button;
    private static final CookieManager cookieManager;
    private FrameLayout rootView;
    private String userAgent;
    private com.google.android.exoplayer2.j.f.a_2 mediaDataSourceFactory;
    private SimpleExoPlayer player;
    private FrameLayout contentFrame;
    private com.google.android.exoplayer2.i.e trackSelector;
    private PlayerRendererFactory mediaFactory;
    private com.google.android.exoplayer2.ui.a_2 debugHelper;
    private boolean initialized;
    private Handler handler;


    private static final com.google.android.exoplayer2.j.k bandwidthMeter = new com.google.android.exoplayer2.j.k();
    private boolean playWhenReady;
    private boolean hasResumePosition;
    private int resumeWindowIndex;
    private long resumePositionMs;

    private Boolean stateFlag = false;
    private Handler updateHandler = new Handler();
    UrlConfig helper = new UrlConfig();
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


    private com.google.android.exoplayer2.c.d<com.google.android.exoplayer2.c.g> createDrmSessionManager(
            UUID uuid, String licenseUrl, Map<String, String> keyRequestPropertiesArray) throws com.google.android.exoplayer2.c.l {
        if (com.google.android.exoplayer2.k.u.a < 18) {
            return null;
        }
        com.google.android.exoplayer2.c.i drmCallback = new com.google.android.exoplayer2.c.i(licenseUrl, buildHttpDataSourceFactory(false),
                keyRequestPropertiesArray);
        com.google.android.exoplayer2.c.d<com.google.android.exoplayer2.c.g> drmSessionManager = new com.google.android.exoplayer2.c.a_2<>(uuid,
                com.google.android.exoplayer2.c.h.a(uuid), drmCallback, null, handler, eventLogger);

        return drmSessionManager;
    }

    private com.google.android.exoplayer2.g.g buildMediaSource(Uri uri, String overrideExtension) {
        int type = com.google.android.exoplayer2.k.u.i(!TextUtils.isEmpty(overrideExtension) ? "." + overrideExtension
                : uri.getLastPathSegment());
        switch (type) {
            case 0:
                return new com.google.android.exoplayer2.g.b.c_2(uri, buildDataSourceFactory(false),
                        new com.google.android.exoplayer2.g.b.f.a_2(mediaDataSourceFactory), handler,
                        eventLogger);
            case 1:
                return new com.google.android.exoplayer2.g.d.d(uri, buildDataSourceFactory(false),
                        new com.google.android.exoplayer2.g.d.a_2.a_3(mediaDataSourceFactory),
                        handler, eventLogger);
            case 2:
                return new com.google.android.exoplayer2.g.c.e(uri, mediaDataSourceFactory, handler, eventLogger);
            case 3:
                return new com.google.android.exoplayer2.g.e(uri, mediaDataSourceFactory,
                        new com.google.android.exoplayer2.d.c_2(), handler, eventLogger);
            default:
                throw new IllegalStateException("Unsupported type: " + type);
        }
    }


    private com.google.android.exoplayer2.j.f.a_2 buildDataSourceFactory(boolean useBandwidthMeter) {

        return new com.google.android.exoplayer2.j.m(this,
                useBandwidthMeter ? bandwidthMeter : null, buildHttpDataSourceFactory(useBandwidthMeter));
    }

    // Internal methods

    private void initializePlayer() {
        Intent intent = getIntent();
        if (player == null) {

            boolean preferExtensionDecoders = intent.getBooleanExtra("prefer_extension_decoders", false);

            UUID drmSchemeUuid = intent.hasExtra("drm_scheme_uuid")
                    ? UUID.fromString(intent.getStringExtra("drm_scheme_uuid")) : null;
            com.google.android.exoplayer2.c.d<com.google.android.exoplayer2.c.g> drmSessionManager = null;
            if (drmSchemeUuid != null) {
                String drmLicenseUrl = intent.getStringExtra("drm_license_url");
                String[] keyRequestPropertiesArray = intent.getStringArrayExtra("drm_key_request_properties");
                Map<String, String> keyRequestProperties;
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
                } catch (com.google.android.exoplayer2.c.l e) {
                    showErrorMessage(com.google.android.exoplayer2.k.u.a < 18 ? R.string.error_drm_not_supported
                            : (e.a == 1 ? R.string.error_drm_unsupported_scheme : R.string.error_drm_unknown));
                    return;
                }
            }

            com.google.android.exoplayer2.i.a_2.a_3 videoTrackSelectionFactory =
                    new com.google.android.exoplayer2.i.a_2.a_3(bandwidthMeter);

            trackSelector = new com.google.android.exoplayer2.i.c_2(videoTrackSelectionFactory);

            mediaFactory = new PlayerRendererFactory(trackSelector, videoTrackSelectionFactory);


            player = ExoPlayerFactory.newSimpleInstance(this, trackSelector, new DefaultLoadControl());

            eventLogger = new EventLogger(trackSelector);
            player.addListener(eventLogger);

            player.setAudioDebugListener(eventLogger);
            player.setVideoDebugListener(eventLogger);
            player.setMetadataOutput(eventLogger);

            playerView.setPlayer(player);
            if (hasResumePosition) {
                if (resumePositionMs == -9223372036854775807L) {
                    player.seekToDefaultPosition(resumeWindowIndex);
                } else {
                    player.seekTo(resumeWindowIndex, resumePositionMs);
                }
            }
            player.setPlayWhenReady(playWhenReady);

            debugHelper = new com.google.android.exoplayer2.ui.a_2(player, debugView);

            initialized = true;

        }
    }


    private void showToast(String message) {
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onNewIntent(Intent intent) {
        releasePlayer();
        hasResumePosition = false;
        setIntent(intent);
    }

    private com.google.android.exoplayer2.j.q.b_2 buildHttpDataSourceFactory(boolean useBandwidthMeter) {
        return new com.google.android.exoplayer2.j.o(userAgent, useBandwidthMeter ? bandwidthMeter : null);
    }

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
                            : -9223372036854775807L;
                }
            }
            player.release();
            player = null;
            trackSelector = null;
            mediaFactory = null;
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
            FrameLayout frame = contentFrame;
        }
    }

    // Control visibility listener

    @Override
    public void a(int visibility) {
        controlsLayout.setVisibility(visibility);
    }


    // Activity lifecycle
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        playWhenReady = true;
        userAgent = com.google.android.exoplayer2.k.u.a(this, "ExoPlayerDemo");
        mediaDataSourceFactory = buildDataSourceFactory(true);
        handler = new Handler();
        if (CookieHandler.getDefault() != cookieManager) {
            CookieHandler.setDefault(cookieManager);
        }

        setContentView(R.layout.activity_movieexovideo);

        rootView = (FrameLayout) findViewById(R.id.root);
        rootView.setOnClickListener(this);

        playerView = (SimpleExoPlayerView) findViewById(R.id.player_view);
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
        if (com.google.android.exoplayer2.k.u.a <= 23) {
            releasePlayer();
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        if (com.google.android.exoplayer2.k.u.a <= 23 || player == null) {
            initializePlayer();
        }

        url = getIntent().getStringExtra("MOVIE_URL");
        Log.i("URL", url);
        com.google.android.exoplayer2.g.g mediaSource = buildMediaSource(Uri.parse(url), "mp4");
        player.prepare(mediaSource);

    }
    @Override
    public void onStart() {
        super.onStart();
        if (com.google.android.exoplayer2.k.u.a > 23) {
            initializePlayer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Remember the playback position of this movie
        if (player != null) {
            SharedPreferences prefs = this.getSharedPreferences("pref", Context.MODE_APPEND);
            String Url = url;
            prefs.edit().putLong(Url, player.getCurrentPosition()).apply();
        }
        if (com.google.android.exoplayer2.k.u.a > 23) {
            releasePlayer();
        }
    }

    // ExoPlayer.EventListener implementation

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {

    }
    @Override
    public void onTracksChanged(com.google.android.exoplayer2.g.l trackGroups,
                                com.google.android.exoplayer2.i.h trackSelections) {


    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, final int playbackState) {

        if (playbackState == ExoPlayer.STATE_ENDED) {
            onPlaybackStopped();
        }
        if (playWhenReady) {
            // Resume from the saved position of this movie
            long elapsedTime;
            SharedPreferences prefs = this.getSharedPreferences("pref", Context.MODE_APPEND);
            String Url = url;
            elapsedTime = prefs.getLong(Url, 0);
            player.seekTo(elapsedTime);
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException e) {
        String errorString = null;
        if (e.type == ExoPlaybackException.TYPE_RENDERER) {
            Exception cause = e.getRendererException();
            if (cause instanceof com.google.android.exoplayer2.e.b_2.a_2) {
                com.google.android.exoplayer2.e.b_2.a_2 decoderInitializationException =
                        (com.google.android.exoplayer2.e.b_2.a_2) cause;
                if (decoderInitializationException.c == null) {
                    if (decoderInitializationException.getCause() instanceof com.google.android.exoplayer2.e.d.b_2) {
                        errorString = getString(R.string.error_querying_decoders);
                    } else if (decoderInitializationException.b) {
                        errorString = getString(R.string.error_no_secure_decoder, decoderInitializationException.a);
                    } else {
                        errorString = getString(R.string.error_no_decoder, decoderInitializationException.a);
                    }
                } else {
                    errorString = getString(R.string.error_instantiating_decoder,
                            decoderInitializationException.c);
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
    public void onPositionDiscontinuity() {


    }

}
