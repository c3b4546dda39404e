/*
 * Plays a TV channel or a single stream URL with LibVLC on a SurfaceView, and handles
 * remote-control keys, side lists of categories and channels, favorites and recording. In list
 * mode, onCreate builds the category and channel RecyclerViews, onResume loads the channel list
 * from intent extras and starts playback, and onPause releases the player. Every channel switch
 * goes through playChannel, which tears down the previous LibVLC and MediaPlayer and builds new
 * ones. Three shared indices drive navigation: channelIndex is the playing row,
 * selectedChannelIndex is the highlighted row, and previousChannelIndex is the last channel
 * played. When M3U_LIST is set, only playStreamUrl runs, and no list views, digit entry or record
 * timer are set up.
 */
package com.torrolia.videoplayertannan;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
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
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/**
 * The activity listens for clicks and long clicks on its own views, and for VLC surface events
 * through IVLCVout.Callback, which playChannel registers on each new player.
 */
public class VideoActivity extends Activity implements View.OnClickListener, View.OnLongClickListener, IVLCVout.Callback {

    /**
     * Selects the branch of applyAspectRatio. The starting value 3 gives a fixed 16:9 ratio with
     * scale 0. It is static, so every instance of the activity shares it.
     */
    private static int aspectMode = 3;
    private ImageView replayButton,favoriteButton;
    private RecyclerView channelList, categoryList;
    private LinearLayoutManager channelLayoutManager,categoryLayoutManager;
    private CategoryAdapter categoryAdapter;
    private LinearLayout listHolder;
    private FrameLayout rootLayout;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private LibVLC libVlc;
    /**
     * Holds the last sizes passed to fitVideoToScreen. releasePlayer resets them to 0, and
     * fitVideoToScreen skips any product of 1 or less, so a configuration change made after a
     * release does not resize anything.
     */
    private int videoWidth,videoHeight;
    /**
     * Created only outside M3U mode. Channel rows use it to show and toggle the favorite star on
     * long press.
     */
    private DatabaseHelper favoritesManager;

    /**
     * Moves the highlight down the list, stopping at the last index. While the list is hidden, it
     * also switches playback. For example, with 10 channels and channelIndex 9, nothing plays,
     * because 9 is not below 10 - 1.
     */
    private void nextChannel() {
        // selectedChannelIndex changes even while the list is hidden, so it can drift away from
        // channelIndex until a row click or a category change resets it.
        if (selectedChannelIndex < channels.size() - 1) {
            selectedChannelIndex++;
        }
        if (!channelListShown) {
            if(channelIndex < channels.size() - 1){
            previousChannelIndex = channelIndex;
            channelIndex++;
            playChannel(channels.get(channelIndex));
            }
        }
    }

    /**
     * Builds a channel number from digit keys. Every digit restarts a 2-second timer, so
     * pressRunnable runs 2 s after the last key. For example, pressing 1 and then 2 shows "12" and
     * later plays list index 11.
     */
    private void appendPressedDigit(int digit) {
       // The five-digit cap keeps the longest entry at 99999, which Integer.parseInt in
       // pressRunnable can always hold.
       if(pressedDigits.length() == 5){
           return;
       }
        pressHolder.setVisibility(View.VISIBLE);
        // Concatenating an int to the String appends its decimal digit.
        pressedDigits += digit;
        pressHolderText.setText(pressedDigits);
        pressHandler.removeCallbacks(pressRunnable);
        pressHandler.postDelayed(pressRunnable, 2000);

    }

    /**
     * Maps LibVLC player events to the buffering spinner, an error toast, or closing the activity.
     * It holds the activity through a WeakReference, and uses that reference only for finish().
     */
    private class PlayerEventListener implements MediaPlayer.EventListener {
        private WeakReference<VideoActivity> activityRef;

        public PlayerEventListener(VideoActivity activity) {
            this.activityRef = new WeakReference<VideoActivity>(activity);
        }

        @Override
        public void onEvent(MediaPlayer.Event event) {
            this.handleEvent(event);
        }

        public void handleEvent(final MediaPlayer.Event event) {
            VideoActivity self = this.activityRef.get();
            switch (event.type) {
                // Buffering shows the spinner. Playing, Paused, Stopped and TimeChanged hide it,
                // so the spinner disappears on the first progress event after buffering ends.
                case MediaPlayer.Event.Buffering:
                    progressBar.setVisibility(View.VISIBLE);
                    break;
                // When a stream ends, the whole activity closes instead of moving to another
                // channel.
                case MediaPlayer.Event.EndReached:
                    Log.d("VideoActivity", "MediaPlayerEndReached");
                    self.finish();
                    break;
                case MediaPlayer.Event.EncounteredError:
                    progressBar.setVisibility(View.GONE);
                    Toast.makeText(VideoActivity.this, "Failed to play media", Toast.LENGTH_SHORT).show();
                    break;
                case MediaPlayer.Event.Playing:
                case MediaPlayer.Event.Paused:
                case MediaPlayer.Event.Stopped:
                case MediaPlayer.Event.TimeChanged:
                    progressBar.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }

        }
    }


    /**
     * Required by IVLCVout.Callback. No work is done when surfaces appear. Sizing is done by
     * resizeSurface just before play().
     */
    @Override
    public void onSurfacesCreated(IVLCVout ivlcVout) {
    }

    @Override
    public void onSurfacesDestroyed(IVLCVout ivlcVout) {
    }

    /**
     * Sizes the VLC window, the SurfaceView and the root layout to the display metrics read in
     * onCreate, then applies aspectMode. Both players call it with (0, 0), and the arguments are
     * only logged.
     */
    private void resizeSurface(int width, int height) {
        Log.i("DIMES", width + " : " + height);
        // The product is 0 if either metric was never read, and in that case nothing is resized.
        if (screenWidth * screenHeight == 0) {
            Log.e("VideoActivity", "Invalid surface size");
            return;
        }
        mediaPlayer.getVLCVout().setWindowSize(screenWidth, screenHeight);
        ViewGroup.LayoutParams lp =surfaceView.getLayoutParams();

        lp.width = screenWidth;
        lp.height = screenHeight;
        surfaceView.setLayoutParams(lp);
        // The cast requires rootLayout's parent to be a LinearLayout. Otherwise it throws
        // ClassCastException, which the try block in playChannel or playStreamUrl reports as
        // "Error creating player!".
        LinearLayout.LayoutParams lpp = (LinearLayout.LayoutParams) rootLayout.getLayoutParams();

        lpp.width = screenWidth;
        lpp.height = screenHeight;
        rootLayout.setLayoutParams(lpp);
        applyAspectRatio(screenWidth, screenHeight);
    }



    /**
     * Reads the outer channels field on every call. CategoryViewHolder.onClick swaps in a new list
     * and then calls notifyDataSetChanged, which is how the rows change.
     */
    public class ChannelAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            // The null guard keeps the count at 0 if channels is ever unset.
            if (channels == null) {
                return 0;
            }
            return channels.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createChannelHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindChannel((ChannelViewHolder) viewHolder, position);
        }

        public void bindChannel(ChannelViewHolder channelHolder, int position) {
            channelHolder.bind(channels.get(position), position);
        }

        public ChannelViewHolder createChannelHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.channels_side_list_item, parent, false);
            return new ChannelViewHolder(v);
        }



        /**
         * Keeps the channel and position from the latest bind, so click and long press act on the
         * item the recycled row shows now.
         */
        public class ChannelViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public ImageView logoView,favoriteIcon;
            public TextView nameText;
            public int position =0;
            public Channel channel;
            public ImageLoader.ImageContainer imageRequest;

            public ChannelViewHolder(View v) {
                super(v);
                logoView = (ImageView) v.findViewById(R.id.img_item);
                favoriteIcon = (ImageView) v.findViewById(R.id.img_favorite);
                nameText = (TextView) v.findViewById(R.id.txt_channel_name);
                LinearLayout holder = ((LinearLayout) v.findViewById(R.id.root));
                holder.setOnClickListener(this);

                // Long press asks for confirmation, then adds or removes the row's channel through
                // favoritesManager and updates the star at once. The negative button only closes
                // the dialog. The options menu and the favorite button use MyApplication.settings
                // instead of favoritesManager.
                holder.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        if(!favoritesManager.isChannelFavorite(channel.channelId)){
                            com.torrolia.videoplayertannan.AppUtils.showConfirm(VideoActivity.this, "Add To Favorites","Add this channel to favorites?",
                                new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    favoritesManager.addChannelFavorite(channel.channelId);
                                    favoriteIcon.setVisibility(View.VISIBLE);
                                }
                                },
                                new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                                });
                        }else {
                            com.torrolia.videoplayertannan.AppUtils.showConfirm(VideoActivity.this, "Delete From Favorites","Delete this channel from favorites?",
                            new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                favoritesManager.removeChannelFavorite(channel.channelId);
                                favoriteIcon.setVisibility(View.GONE);
                            }
                            },
                            new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                            });
                        }

                        // Returning true consumes the long press, so the row's normal click does
                        // not also play the channel.
                        return true;
                    }
                });
            }

            /**
             * Called each time the RecyclerView recycles the row for a new position, so every
             * visual part is set again here.
             */
            public void bind(Channel channel, int position) {

                this.position = position;
                this.channel = channel;
                nameText.setText(channel.name + "");
                // Cancels the logo request of the row's previous channel, so a late response
                // cannot paint the old logo over the new one.
                if (imageRequest != null) {
                    imageRequest.cancelRequest();
                }
                // Volley calls onResponse once right away, with a null bitmap when the logo is not
                // cached. That clears the recycled image until the download completes. Errors
                // leave the image as it is.
                imageRequest = imageLoader.get(channel.logo, new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        logoView.setImageBitmap(response.getBitmap());
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
                // Set in both branches, because a recycled row may still show the previous
                // channel's star.
                if(favoritesManager.isChannelFavorite(channel.channelId)){
                    favoriteIcon.setVisibility(View.VISIBLE);
                }else{
                    favoriteIcon.setVisibility(View.GONE);
                }

            }


            /**
             * Plays the tapped row and moves both the highlight and the playing index to it. The
             * old index goes into previousChannelIndex, so the 0 key can jump back.
             */
            @Override
            public void onClick(View view) {
                previousChannelIndex = channelIndex;
                channelIndex = position;
                selectedChannelIndex = position;
                Log.i("------------1",""+channelIndex);
                playChannel(channel);
            }
        }
    }

    /**
     * Mirror of nextChannel. It stops at index 0, and it switches playback only while the list is
     * hidden.
     */
    private void previousChannel() {
        if (selectedChannelIndex > 0) {
            selectedChannelIndex--;
        }
        if (!channelListShown) {
            if(channelIndex > 0){
                previousChannelIndex = channelIndex;
                channelIndex --;
                playChannel(channels.get(channelIndex));
            }

        }
    }


    /**
     * Sets the MediaPlayer's scale and forced ratio for the window size given. Scale 0 with a null
     * ratio lets VLC fit the video to the window. Cases 3 and 4 force a fixed ratio, and case 5
     * shows the video at its native size. Any other mode value leaves the player unchanged.
     */
    private void applyAspectRatio(int width, int height) {
        int videoWidth ;
        int videoHeight ;
        float ar, dar;
        boolean videoSwapped ;
        switch (aspectMode) {
            case 0:
                mediaPlayer.setAspectRatio(null);
                mediaPlayer.setScale(0);
                break;
            case 1:
            case 2:
                Media.VideoTrack vtrack = mediaPlayer.getCurrentVideoTrack();
                Log.i("STEP", "BEFORE");
                // Before VLC reports a video track, there are no dimensions to work with, so the
                // current settings stay as they are.
                if (vtrack == null)
                    return;
                Log.i("STEP", "AFTER");
                videoWidth = vtrack.width;
                videoHeight = vtrack.height;
                // These two orientations are rotated by a quarter turn, so width and height must
                // be exchanged before computing the ratio.
                videoSwapped = (vtrack.orientation == Media.VideoTrack.Orientation.LeftBottom ||
                        vtrack.orientation == Media.VideoTrack.Orientation.RightTop);
                if (aspectMode == 1) {
                    Log.i("STEP", videoWidth + " : " + videoHeight);
                    if (videoSwapped) {
                        int swap = videoWidth;
                        videoWidth = videoHeight;
                        videoHeight = swap;
                    }
                    // Applies the sample aspect ratio to the pixel width. For example, 720x576
                    // with SAR 16:15 gives a width of 720*16/15 = 768.
                    if (vtrack.sarNum != vtrack.sarDen)
                        videoWidth = videoWidth * vtrack.sarNum / vtrack.sarDen;
                    ar = (float) videoWidth / (float) videoHeight;
                    dar = (float) width / (float) height;
                    float scale;
                    // Fits whichever side is the limit. For the 768x576 example on a 1920x1080
                    // window, ar is 1.33 and dar is 1.78. Since dar >= ar, scale = 1920/768 = 2.5,
                    // which fills the height exactly.
                    if (dar >= ar)
                        scale = (float) width / (float) videoWidth; /* horizontal */
                    else
                        scale = (float) height / (float) videoHeight; /* vertical */
                    mediaPlayer.setScale(scale);
                    mediaPlayer.setAspectRatio(null);
                } else {
                    mediaPlayer.setScale(0);
                    // Mode 2 forces the window's own ratio, so the picture stretches to fill it.
                    // For rotated video, height and width are reversed.
                    mediaPlayer.setAspectRatio(!videoSwapped ? "" + width + ":" + height
                            : "" + height + ":" + width);
                }
                break;
            case 3:
                mediaPlayer.setAspectRatio("16:9");
                mediaPlayer.setScale(0);
                break;
            case 4:
                mediaPlayer.setAspectRatio("4:3");
                mediaPlayer.setScale(0);
                break;
            case 5:
                mediaPlayer.setAspectRatio(null);
                mediaPlayer.setScale(1);
                break;
        }
    }

    /**
     * Read once in onCreate from the default display, and used only by resizeSurface.
     */
    private int screenHeight;
    private int screenWidth;

    /**
     * Taken from the M3U_LIST extra. When it is true, the list views, record timer views,
     * favoritesManager and the digit handler are never created. onKeyUp, onStop and the record
     * button check this flag before reaching them.
     */
    private boolean m3uMode;
    private String m3uChannel;

    private ImageButton volumeUpButton, volumeDownButton, volumeMuteButton;
    private ImageButton recordButton;
    /**
     * A single dialog instance, shared by the guide key and the EPG menu item. channelDialogShown
     * tracks whether it is open.
     */
    ChannelDialogFragment channelDialog;

    /**
     * Acquired in onCreate and released in onDestroy, so the screen can dim but stays on for the
     * activity's whole life.
     */
    PowerManager.WakeLock wakeLock;
    AudioManager audioManager;
    private MediaPlayer mediaPlayer;
    private VolleyManager volleySingleton;
    private ImageLoader imageLoader;
    private ProgressBar progressBar;
    private String currentUrl;
    private Channel currentChannel;
    /**
     * Both are set together by setAspectRatioValue. onPrepareOptionsMenu uses the text to tick the
     * matching resolution item, and a null aspectRatio ticks the default item.
     */
    private Float aspectRatio;
    private String aspectRatioText;
    private ChannelAdapter channelAdapter;
    /**
     * Starts as an empty list. onResume treats the empty list as "not loaded yet", and later
     * resumes replay the channel at channelIndex.
     */
    private List<Channel> channels;
    private List<Category> categories;
    private TextView channelNameView;

    /**
     * focusHandler delays focus requests until a scroll has laid out the target row.
     * messageHandler clears the channel name overlay after 2 s.
     */
    private Handler focusHandler = new Handler();
    private Handler messageHandler = new Handler();

    private Boolean online = false;

    UrlConfig urlConfig = new UrlConfig();
    private boolean stopRequested = false;
    /**
     * selectedChannelIndex is the highlighted row and channelIndex is the playing one.
     * focusedListIndex is 0 for the channel list and 1 for the category list, and it decides which
     * list the page keys move.
     */
    private int selectedChannelIndex = 0;
    private boolean channelListShown = false;
    /**
     * lastCategoryIndex is the category whose channels are loaded. categoryIndex is the category
     * highlighted by up, down and page keys.
     */
    private int lastCategoryIndex = 0;
    private int categoryIndex = 0;
    private  int previousChannelIndex,channelIndex;
    private int focusedListIndex = 0;
    /**
     * Read from the MODE extra. Value 0 sets up categories with Favorites and starts channel
     * playback in onResume.
     */
    int mode = 0;
    /**
     * One listener instance, attached again to every MediaPlayer that playChannel or playStreamUrl
     * creates.
     */
    private MediaPlayer.EventListener playerListener = new PlayerEventListener(this);

    private ImageView overlayButton, menuButton;
    private FrameLayout recordTimerLayout;
    private LinearLayout infoBar;
    private com.android.volley.toolbox.NetworkImageView channelImage;
    private TextView channelName, channelNumber;
    private LinearLayout pressHolder;
    private TextView pressHolderText;
    private Handler pressHandler;
    private Runnable pressRunnable;
    /**
     * Digits typed so far. An empty string with a hidden pressHolder means no number is being
     * entered.
     */
    private String pressedDigits = "";
    private TextView recordTimerText;
    private boolean recording = false;
    private int recordSeconds = 0;
    /**
     * Read from the "ar" meta setting on each resume, falling back to "16:9" when empty.
     */
    private String savedAspectRatio = "";

    private Handler recordTimerHandler;

    /**
     * Counts elapsed recording seconds and shows them as h:m:s without zero padding. For example,
     * 3725 s gives minutes 62 and hours 1, then seconds 3725 - 3720 = 5 and minutes 62 - 60 = 2,
     * so the display is "1:2:5". It posts itself again every second until stopRecording nulls the
     * handler.
     */
    private Runnable recordTicker = new Runnable() {
        @Override
        public void run() {
            recordSeconds++;
            int hours, minutes, seconds;
            String hs, ms, ss;
            minutes = recordSeconds / 60;
            hours = minutes / 60;
            seconds = recordSeconds - (minutes * 60);
            minutes = minutes - (hours * 60);
            hs = hours + "";
            ms = minutes + "";
            ss = seconds + "";
            recordTimerText.setText(hs + ":" + ms + ":" + ss);
            if (recordTimerHandler != null)
                recordTimerHandler.postDelayed(this, 1000);
        }
    };

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reuses the last known video size. After releasePlayer the size is 0, and then nothing is
        // resized.
        fitVideoToScreen(videoWidth, videoHeight);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_video);
        super.onCreate(savedInstanceState);
        // Keeps the screen on while this window is visible, in addition to the wake lock below.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // M3U_CHANNEL is the stream URL that playStreamUrl opens on resume.
        m3uMode = getIntent().getBooleanExtra("M3U_LIST", false);
        m3uChannel = getIntent().getStringExtra("M3U_CHANNEL");
        channels = new ArrayList<>();
        online = MyApplication.isNetworkConnected();

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");

        wakeLock.acquire();

        surfaceView = (SurfaceView) findViewById(R.id.surface);
        surfaceHolder = surfaceView.getHolder();

        // The display is measured once here. Later calls to resizeSurface use these values even
        // after rotation.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;

        progressBar = (ProgressBar) findViewById(R.id.videoProgressBar);
        channelNameView = (TextView) findViewById(R.id.txt_channel_name);
        rootLayout = (FrameLayout)findViewById(R.id.root);
        infoBar = (LinearLayout) findViewById(R.id.info_bar);
        channelImage = (com.android.volley.toolbox.NetworkImageView) findViewById(R.id.img_channel);
        channelName = (TextView) findViewById(R.id.txt_channel);
        channelNumber = (TextView) findViewById(R.id.txt_channel_num);
        pressHolder = (LinearLayout) findViewById(R.id.press_holder);
        pressHolderText = (TextView) findViewById(R.id.txt_press_holder);


        // The list UI, the favorites database, digit entry and the record timer exist only outside
        // M3U mode. Code that touches them must keep the m3uMode checks.
        if (!m3uMode) {
            categoryLayoutManager = new LinearLayoutManager(this);
            channelList = (RecyclerView)findViewById(R.id.rv_channels);
            channelLayoutManager = new LinearLayoutManager(this);

            channelAdapter = new ChannelAdapter();
            channelList.setLayoutManager(channelLayoutManager);
            channelList.setAdapter(channelAdapter);

            // For mouse wheel events, a negative AXIS_VSCROLL (wheel down) scrolls the list 50 px
            // forward, and any other value scrolls it 50 px back. Returning true consumes every
            // generic motion event, including non-pointer ones.
            channelList.setOnGenericMotionListener(new View.OnGenericMotionListener() {
                @Override
                public boolean onGenericMotion(View v, MotionEvent event) {
                    if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) {
                        if (event.getAction() == MotionEvent.ACTION_SCROLL) {
                            float VScroll = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
                            if (VScroll < 0) {
                                channelList.scrollBy(0, 50);
                            } else {
                                channelList.scrollBy(0, -50);
                            }
                        }
                    }

                    return true;
                }
            });

            categories = new ArrayList<>();
            mode = getIntent().getIntExtra("MODE", 0);
            // In mode 0, a Favorites entry with id -5 is inserted at index 0, which moves every
            // real category down by one. Both CategoryViewHolder.onClick and channelsOf map -5 to
            // getChannelFavorites.
            if (mode == 0) {
                categories = MyApplication.settings.getUnlockedCategories();
                Category favorites = new Category();
                favorites.categoryId = -5;
                favorites.name = "Favorites";
                favorites.iconRes = R.drawable.ic_dv_favorites;
                favorites.imageSource = "";

                categories.add(0, favorites);

            }

            categoryList = (RecyclerView) findViewById(R.id.rv_categories);

            categoryList.setLayoutManager(categoryLayoutManager);
            categoryAdapter = new CategoryAdapter();
            categoryList.setAdapter(categoryAdapter);
            listHolder = (LinearLayout) findViewById(R.id.list_holder);

            categoryList.setOnGenericMotionListener(new View.OnGenericMotionListener() {
                @Override
                public boolean onGenericMotion(View v, MotionEvent event) {
                    if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) {
                        if (event.getAction() == MotionEvent.ACTION_SCROLL) {
                            float VScroll = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
                            if (VScroll < 0) {
                                categoryList.scrollBy(0, 50);
                            } else {
                                categoryList.scrollBy(0, -50);
                            }
                        }
                    }

                    return true;
                }
            });

            // A click on the video toggles the side lists, and a long click opens the options
            // menu.
            rootLayout.setOnClickListener(this);
            rootLayout.setOnLongClickListener(this);

            favoritesManager = new DatabaseHelper(this);

            pressHandler = new Handler();
            // plays the channel whose number was typed on the remote
            pressRunnable = new Runnable() {
                @Override
                public void run() {
                    // Typed numbers are 1-based, so "12" selects index 11. A number outside
                    // 1..channels.size() is dropped, but the entry is still cleared. A number
                    // cannot start with 0, because 0 with the holder hidden triggers the jump-back
                    // instead.
                    try {
                        int typedNumber = Integer.parseInt(pressedDigits);

                        if (typedNumber > 0 && typedNumber <= channels.size()) {
                            previousChannelIndex = channelIndex;
                            channelIndex = typedNumber - 1;
                            playChannel(channels.get(channelIndex));
                        }
                        pressedDigits = "";
                        pressHolder.setVisibility(View.GONE);
                    }catch (Exception e){
                        Log.i("Press Exception", e.getMessage());
                    }
                }
            };
            recordTimerLayout = (FrameLayout) findViewById(R.id.record_timer);
            recordTimerText = (TextView) findViewById(R.id.txt_record_timer);
            menuButton = (ImageView) findViewById(R.id.info_bar_btn_menu);
            menuButton.setOnClickListener(this);
        } else {
            // M3U streams have no channel banner, so the info bar is hidden from the start.
            infoBar.setVisibility(View.GONE);
        }


        channelDialog = new ChannelDialogFragment();
        volleySingleton = VolleyManager.getInstance();
        imageLoader = VolleyManager.getInstance().getImageLoader();

        audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        // The volume and record buttons are wired in both modes. onClick ignores the record button
        // when m3uMode is set.
        volumeUpButton = (ImageButton) findViewById(R.id.btn_volup);
        volumeUpButton.setOnClickListener(this);

        volumeDownButton = (ImageButton) findViewById(R.id.btn_voldown);
        volumeDownButton.setOnClickListener(this);

        volumeMuteButton = (ImageButton) findViewById(R.id.btn_voloff);
        volumeMuteButton.setOnClickListener(this);


        recordButton = (ImageButton) findViewById(R.id.btn_record);
        recordButton.setOnClickListener(this);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_player, menu);
        return true;
    }

    /**
     * Sizes the SurfaceView to the largest box of ratio x:y that fits the display, while keeping
     * the surface buffer at full display size. The value must be two integers separated by a
     * colon, and a non-numeric part throws NumberFormatException. "0:0" fills the screen.
     */
    private void applyDisplayAspect(String value) {

        if(surfaceHolder == null || surfaceView == null){
            return;
        }
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int height = metrics.heightPixels;
        int width = metrics.widthPixels;

        if (value.equals("0:0")) {
            surfaceHolder.setFixedSize(width, height);
            ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();

            lp.width = width;
            lp.height = height;
            surfaceView.setLayoutParams(lp);
            surfaceView.invalidate();
            Log.i("AspectRatio", "Fill Screen");
            return;
        }

        Log.i("Dimension", width + ":" + height);
        int x = Integer.parseInt(value.split(":")[0]);
        int y = Integer.parseInt(value.split(":")[1]);

        // Integer division happens before multiplication. On a 1920x1080 screen, 4:3 gives
        // (1080/3)*4 = 1440, which fits, so the result is 1440x1080. 16:9 gives 1920x1080 exactly.
        int newWidth = (height / y) * x;
        int newHeight;

        // If the height-based width is too wide, the width becomes the limit instead. For 21:9 on
        // 1920x1080, 2520 > 1920, so newHeight = (1920/21)*9 = 91*9 = 819, with a width of 1920.
        if (newWidth > width) {
            newHeight = (width / x) * y;
            newWidth = width;
        } else {
            newHeight = height;
        }

        Log.i("AspectRatioM", x + ":" + y);
        Log.i("AspectRatio", newWidth + ":" + newHeight);

        surfaceHolder.setFixedSize(width, height);
        ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
        lp.width = newWidth;
        lp.height = newHeight;
        surfaceView.setLayoutParams(lp);
        Log.i("Sizz", "Sizz");
        surfaceView.invalidate();
    }

    /**
     * Handles remote keys on release. Each key acts on the side lists, the playing channel, the
     * dialogs or recording, depending on whether the list is shown. Every path except BACK with
     * the list open ends in the default handling.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.e("Key", "Key down, code " + event.getKeyCode());
        int code = event.getKeyCode();
        // an M3U playlist has no channel list, guide, channel numbers or recording
        if (m3uMode && (code == KeyEvent.KEYCODE_GUIDE || code == KeyEvent.KEYCODE_DPAD_CENTER || code == 239 || code == 243
                || (code >= KeyEvent.KEYCODE_0 && code <= KeyEvent.KEYCODE_9))) {
            // These keys reach views that were never created in M3U mode, so they get only the
            // default handling.
            return super.onKeyUp(keyCode, event);
        }
        // Requires currentChannel to be set. playChannel sets it through showChannelBanner.
        if (event.getKeyCode() == KeyEvent.KEYCODE_GUIDE) {
            if (channelDialogShown) {
                channelDialog.dismiss();
                channelDialogShown = false;
            } else {
                channelDialogShown = true;
                Bundle b = new Bundle();
                b.putInt("CH_ID", currentChannel.channelId);
                b.putString("CH_NAME", currentChannel.name);
                channelDialog.setArguments(b);
                channelDialog.show(this.getFragmentManager(), "fragment");
            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE && mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            } else {
                mediaPlayer.play();
            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (channelListShown && channelList.hasFocus()) {
                focusedListIndex = 0;
                channelLayoutManager.scrollToPosition(channelIndex);
                focusHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        channelLayoutManager.findViewByPosition(channelIndex).requestFocus();
                    }
                }, 400);
            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_PAGE_UP) {
            if (channelListShown) {
                if (focusedListIndex == 0) {
                    pageDownChannels();
                }
                if (focusedListIndex == 1) {
                    pageDownCategories();
                }
            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_PAGE_DOWN) {
            if (channelListShown) {
                if (focusedListIndex == 0) {
                    pageUpChannels();
                }
                if (focusedListIndex == 1) {
                    pageUpCategories();
                }
            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (channelListShown && categoryList.hasFocus()) {
                focusedListIndex = 1;
                categoryLayoutManager.scrollToPosition(lastCategoryIndex);
                focusHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        categoryLayoutManager.findViewByPosition(lastCategoryIndex).requestFocus();
                    }
                }, 400);
            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
            if (channelListShown) {
                if (channelList.isFocused()) {
                    nextChannel();
                }
                if (categoryList.isFocused()) {
                    nextCategory();
                }
            } else {
                previousChannel();
            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
            if (channelListShown) {
                if (channelList.isFocused()) {
                    previousChannel();
                }
                if (categoryList.isFocused()) {
                    previousCategory();
                }

            } else {
                nextChannel();
            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
            if (!channelListShown) {

                channelLayoutManager.scrollToPosition(channelIndex);

                focusHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        channelLayoutManager.findViewByPosition(channelIndex).requestFocus();
                    }
                }, 400);
                toggleChannelList();
            } else if (channelList.isFocused()) {
                previousChannelIndex = channelIndex;
                channelIndex = selectedChannelIndex;
                playChannel(channels.get(selectedChannelIndex));
            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (channelDialogShown) {
                channelDialog.dismiss();
                channelDialogShown = false;
            }
            if (channelListShown) {
                toggleChannelList();
                return true;
            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_INFO) {
            if (!channelListShown) {
                if (infoBar.getVisibility() == View.GONE) {
                    infoBar.setVisibility(View.VISIBLE);
                } else {
                    infoBar.setVisibility(View.GONE);
                }
            }
        } else if (event.getKeyCode() == 239) {
            if (recording) {
                stopRecording();
            } else {
                startRecording();
            }
        }else if(event.getKeyCode() == 243){
            if (recording){
                stopRecording();
            }else {
                startRecording();
            }
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_SEMICOLON) {
            startActivity(new Intent(VideoActivity.this, RecordingsActivity.class));
        }else if (event.getKeyCode() == KeyEvent.KEYCODE_0){
            // without a pending number, 0 jumps back to the previous channel
            if(pressHolder.getVisibility() == View.GONE ) {
                // Swaps the two indices, so pressing 0 again returns to the original channel. For
                // example, with channelIndex 4 and previousChannelIndex 7, channel 7 plays and
                // previousChannelIndex becomes 4.
                int leftIndex = channelIndex;
                channelIndex = previousChannelIndex;
                previousChannelIndex = leftIndex;
                playChannel(channels.get(channelIndex));
            }else{
                appendPressedDigit(0);
            }
        }else if (event.getKeyCode() == KeyEvent.KEYCODE_1) {
            appendPressedDigit(1);
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_2) {
            appendPressedDigit(2);
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_3) {
            appendPressedDigit(3);
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_4) {
            appendPressedDigit(4);
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_5) {
            appendPressedDigit(5);
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_6) {
            appendPressedDigit(6);
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_7) {
            appendPressedDigit(7);
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_8) {
            appendPressedDigit(8);
        } else if (event.getKeyCode() == KeyEvent.KEYCODE_9) {
            appendPressedDigit(9);
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onLongClick(View view) {
        // Only the video area opens the menu. Long presses on other registered views are consumed
        // without any action.
        if (view == rootLayout) {
            openOptionsMenu();
        }
        return true;
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {


        return super.onMenuOpened(featureId, menu);
    }

    /**
     * Moves only the highlight index. Channels for a category are loaded by clicking its row.
     */
    private void nextCategory() {
        if (categoryIndex < categories.size() - 1) {
            categoryIndex++;
        }
    }

    private void previousCategory() {
        if (categoryIndex > 0) {
            categoryIndex--;
        }
    }

    /**
     * Steps back by the number of visible rows minus one. For example, with rows 3 to 10 visible,
     * the step is 7, and from categoryIndex 5 the target is -2, which is clamped to 0. The target
     * row is focused 400 ms after the smooth scroll starts.
     */
    private void pageUpCategories() {

        int itemsOnScreen = categoryLayoutManager.findLastVisibleItemPosition() - categoryLayoutManager.findFirstVisibleItemPosition();
        int expectedIndex = categoryIndex - itemsOnScreen;

        if (expectedIndex >= 0) {
            categoryIndex = expectedIndex;
        } else {
            categoryIndex = 0;
        }

        categoryList.smoothScrollToPosition(categoryIndex);
        Log.i("CurrentSelected", "" + expectedIndex);
        focusHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                categoryLayoutManager.findViewByPosition(categoryIndex).requestFocus();
            }
        }, 400);
    }

    /**
     * Clamps at the last category. For example, with 20 categories, index 15 and a step of 7, the
     * target 22 becomes 19.
     */
    private void pageDownCategories() {
        int itemsOnScreen = categoryLayoutManager.findLastVisibleItemPosition() - categoryLayoutManager.findFirstVisibleItemPosition();
        int expectedIndex = categoryIndex + itemsOnScreen;
        if (expectedIndex < categories.size()) {
            categoryIndex = expectedIndex;
        } else {
            categoryIndex = categories.size() - 1;
        }

        categoryList.smoothScrollToPosition(categoryIndex);
        Log.i("CurrentSelected", "" + expectedIndex);
        focusHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                categoryLayoutManager.findViewByPosition(categoryIndex).requestFocus();
            }
        }, 400);
    }

    /**
     * Same paging as for categories, but applied to selectedChannelIndex, with a 300 ms focus
     * delay.
     */
    private void pageUpChannels() {

        int itemsOnScreen = channelLayoutManager.findLastVisibleItemPosition() - channelLayoutManager.findFirstVisibleItemPosition();
        int expectedIndex = selectedChannelIndex - itemsOnScreen;
        if (expectedIndex >= 0) {
            selectedChannelIndex = expectedIndex;
        } else {
            selectedChannelIndex = 0;
        }
        channelList.smoothScrollToPosition(selectedChannelIndex);
        Log.i("CurrentSelected", "" + expectedIndex);
        focusHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                channelLayoutManager.findViewByPosition(selectedChannelIndex).requestFocus();
            }
        }, 300);
    }

    /**
     * Clamps at channels.size() - 1. For an empty list that is -1, which the posted focus request
     * would then look up.
     */
    private void pageDownChannels() {

        int itemsOnScreen = channelLayoutManager.findLastVisibleItemPosition() - channelLayoutManager.findFirstVisibleItemPosition();
        int expectedIndex = selectedChannelIndex + itemsOnScreen;
        if (expectedIndex < channels.size()) {
            selectedChannelIndex = expectedIndex;
        } else {
            selectedChannelIndex = channels.size() - 1;
        }
        channelList.smoothScrollToPosition(selectedChannelIndex);
        Log.i("CurrentSelected", "" + expectedIndex);
        focusHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                channelLayoutManager.findViewByPosition(selectedChannelIndex).requestFocus();
            }
        }, 300);
    }

    /**
     * Only listHolder's visibility and the flag change. listHolder exists only outside M3U mode.
     */
    private void toggleChannelList() {
        if (channelListShown) {
            listHolder.setVisibility(View.GONE);
            channelListShown = false;
        } else {
            listHolder.setVisibility(View.VISIBLE);
            channelListShown = true;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Favorites here go through MyApplication.settings, and nothing happens while no
            // channel has played yet.
            case R.id.action_favorite:
                if (currentChannel != null) {

                    if (!MyApplication.settings.isChannelFavorite(currentChannel.channelId)) {
                        Log.i("insert favorite",""+MyApplication.settings.addChannelFavorite(currentChannel.channelId));
                        Toast.makeText(VideoActivity.this, R.string.added_to_favorites, Toast.LENGTH_LONG).show();
                    } else {
                        MyApplication.settings.removeChannelFavorite(currentChannel.channelId);
                        Toast.makeText(VideoActivity.this, R.string.removed_to_favorites, Toast.LENGTH_LONG).show();
                    }


                }
                break;
            // Requires currentChannel to be set, because its id and name become the dialog's
            // arguments.
            case R.id.action_epg:

                channelDialogShown = true;
                Bundle b = new Bundle();
                b.putInt("CH_ID", currentChannel.channelId);
                b.putString("CH_NAME", currentChannel.name);
                channelDialog.setArguments(b);
                channelDialog.show(this.getFragmentManager(), "fragment");

                break;
            case R.id.action_play:
                if (mediaPlayer == null) {
                    break;
                }
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                } else {
                    mediaPlayer.play();
                }
                break;
            // The default item passes null, which clears the forced ratio in the player, in the
            // stored setting and in aspectRatio.
            case R.id.resolution_default:
                setResolution(null);
                break;
            case R.id.resolution_3_2:
                setResolution("3:2");
                break;
            case R.id.resolution_4_3:
                setResolution("4:3");
                break;
            case R.id.resolution_5_4:
                setResolution("5:4");
                break;
            case R.id.resolution_16_9:
                setResolution("16:9");
                break;
            case R.id.resolution_16_10:
                setResolution("16:10");
                break;
            case R.id.resolution_17_9:
                setResolution("17:9");
                break;
            case R.id.action_show_recordings:
                startActivity(new Intent(VideoActivity.this, RecordingsActivity.class));
                break;
            case R.id.action_start_recording:
                if (!recording) {
                    startRecording();
                } else {
                    stopRecording();
                }

                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Scales the SurfaceView to the largest box with the video's ratio that fits the window, and
     * fixes the surface buffer at the video's own size. For example, a 720x576 video (ratio 1.25)
     * on 1920x1080 (ratio 1.78) keeps h = 1080 and sets w = 1350.
     */
    private void fitVideoToScreen(int videoWidth, int videoHeight) {
        // The sizes are stored before the guards below, so onConfigurationChanged and
        // setResolution reuse them even when they were rejected.
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;

        // A product of 1 or less covers a zero size from a released player and negative values.
        if (videoWidth * videoHeight <= 1) return;

        if (surfaceHolder == null || surfaceView == null) return;

        // get screen size
        int w = getWindow().getDecorView().getWidth();
        int h = getWindow().getDecorView().getHeight();

        // getWindow().getDecorView() doesn't always take orientation into
        // account, we have to correct the values
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // Exchanges w and h when the longer side disagrees with the reported orientation.
        if (w > h && isPortrait || w < h && !isPortrait) {
            int i = w;
            w = h;
            h = i;
        }

        float videoAR = (float) videoWidth / (float) videoHeight;
        float screenAR = (float) w / (float) h;

        if (screenAR < videoAR)
            h = (int) (w / videoAR);
        else
            w = (int) (h * videoAR);

        // force surface buffer size
        surfaceHolder.setFixedSize(videoWidth, videoHeight);

        // set display size
        ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
        lp.width = w;
        lp.height = h;
        surfaceView.setLayoutParams(lp);
        surfaceView.invalidate();
    }

    /**
     * Turns "w:h" into a float ratio, for example "16:9" gives 1.777…, and null clears both
     * fields. Only the fixed menu values reach it.
     */
    private void setAspectRatioValue(String value) {
        aspectRatio = null;
        if (value != null) {
            String parts[] = value.split(":");
            aspectRatio = Float.valueOf(parts[0]) / Float.valueOf(parts[1]);
        }
        aspectRatioText = value;
    }


    /**
     * Stores the ratio in the "VideoResolution" preferences under "resolution" plus the channel
     * name, then applies it to the player and refits the surface. Storing null removes the key.
     */
    private void setResolution(String resolution) {

        if (currentChannel != null) {
            SharedPreferences.Editor sharedPref = getSharedPreferences("VideoResolution", MODE_PRIVATE).edit();
            sharedPref.putString("resolution" + currentChannel.name, resolution);
            sharedPref.apply();
        }
        setAspectRatioValue(resolution);
        if (mediaPlayer != null) {
            mediaPlayer.setAspectRatio(resolution);
        }
        fitVideoToScreen(videoWidth, videoHeight);
    }


    @Override
    protected void onPause() {
        super.onPause();

        // Playback stops whenever the activity leaves the foreground, and onResume rebuilds the
        // player.
        releasePlayer();
    }

    @Override
    protected void onResume() {
        super.onResume();

        savedAspectRatio = MyApplication.settings.getMetaValue("ar");
        if(savedAspectRatio == null || savedAspectRatio.trim().length() == 0){
            savedAspectRatio = "16:9";
        }
        // The display box is set before playback starts, from the saved "ar" setting.
        applyDisplayAspect(savedAspectRatio);
        if (!m3uMode) {
            if (mode == 0) {
                // An empty list means this is the first resume. The intent's CATEGORY_ID and
                // CHANNEL_ID choose the list and the starting row. CHANNEL_ID must be a valid
                // index in that list, or channels.get throws.
                if (channels.size() == 0) {

                    int categoryID = getIntent().getIntExtra("CATEGORY_ID", -1);
                    // The default of -1 skips the search, so the category highlight stays at 0 and
                    // channelsOf returns every visible channel.
                    if (categoryID != -1) {
                        for (int i = 0; i < categories.size(); i++) {
                            if (categories.get(i).categoryId == categoryID) {
                                lastCategoryIndex = i;
                                categoryIndex = i;
                                break;
                            }
                        }
                    }

                    channels = channelsOf(categoryID);

                    int channelID = getIntent().getIntExtra("CHANNEL_ID", 0);
                    currentChannel = channels.get(channelID);
                    selectedChannelIndex = channelID;
                    previousChannelIndex = channelIndex;
                    channelIndex = selectedChannelIndex;
                    playChannel(currentChannel);
                    channelList.scrollToPosition(selectedChannelIndex);
                } else {
                    playChannel(channels.get(channelIndex));
                }
            } else {
                Log.i("URL MOVIE", getIntent().getStringExtra("MOVIE_URL"));
            }
            // Gives focus to the video area, so key events are not captured by a list row.
            rootLayout.requestFocus();
        } else {
            playStreamUrl(m3uChannel);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // In M3U mode the record timer views were never created, so stopRecording is not called.
        if (!m3uMode) {
            stopRecording();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        wakeLock.release();
    }

    /**
     * Tears down any existing player and builds a new LibVLC and MediaPlayer for the channel's
     * stream URL. It also shows the banner and shows the name for 2 s. When offline, it shows a
     * message and returns early, leaving the current player running.
     */
    private void playChannel(Channel stream) {
        Log.i("------------2",""+channelIndex);
        if (!MyApplication.isNetworkConnected()) {
            channelNameView.setText("You are offline");
            messageHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    channelNameView.setText("");
                }
            }, 2000);
            return;
        }

        showChannelBanner(stream);
        currentUrl = "" + stream.buildStreamUrl();
        setTitle(stream.name);

        channelNameView.setText(stream.name);


        messageHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                channelNameView.setText("");
            }
        }, 2000);
        // The URL is captured before releasePlayer runs, and release does not change currentUrl.
        String url = currentUrl;
        releasePlayer();
        try {
            ArrayList<String> options = new ArrayList<String>();
            options.add("--aout=opensles");
            options.add("--audio-time-stretch");
            // A new LibVLC instance is created for every channel, with OpenSL ES audio output and
            // audio time-stretching.
            libVlc = new LibVLC(this, options);

            libVlc.setUserAgent(MyApplication.getAppContext().getResources().getString(R.string.lib_vlc_user_agent), MyApplication.getAppContext().getResources().getString(R.string.lib_vlc_user_agent_http));

            mediaPlayer = new MediaPlayer(libVlc);
            mediaPlayer.setEventListener(playerListener);
            final IVLCVout ivlcVout = mediaPlayer.getVLCVout();
            ivlcVout.setVideoView(surfaceView);
            ivlcVout.addCallback(this);
            // The SurfaceView must be attached before play(), so the first decoded frames have a
            // surface to render on.
            ivlcVout.attachViews();
            Media m = new Media(libVlc, Uri.parse(url));
            mediaPlayer.setMedia(m);
            // The Media is released once setMedia has taken it, and the player keeps its own
            // reference.
            m.release();
            resizeSurface(0, 0);
            mediaPlayer.play();
        } catch (Exception e) {
            Log.i("Error", e.getMessage());
            Toast.makeText(this, "Error creating player!", Toast.LENGTH_LONG).show();
        }


    }

    /**
     * Same player setup as playChannel, for a raw URL, without a banner, title or channel state.
     */
    private void playStreamUrl(String url) {
        Log.e("URLSTREAM: ", url + " CH");

        if (!MyApplication.isNetworkConnected()) {
            channelNameView.setText("You are offline");
            messageHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    channelNameView.setText("");
                }
            }, 2000);
            return;
        }

        releasePlayer();
        try {
            ArrayList<String> options = new ArrayList<String>();
            options.add("--aout=opensles");
            options.add("--audio-time-stretch");
            libVlc = new LibVLC(this, options);

            libVlc.setUserAgent(MyApplication.getAppContext().getResources().getString(R.string.lib_vlc_user_agent), MyApplication.getAppContext().getResources().getString(R.string.lib_vlc_user_agent_http));

            mediaPlayer = new MediaPlayer(libVlc);
            mediaPlayer.setEventListener(playerListener);
            final IVLCVout ivlcVout = mediaPlayer.getVLCVout();
            ivlcVout.setVideoView(surfaceView);
            ivlcVout.addCallback(this);
            ivlcVout.attachViews();
            Media m = new Media(libVlc, Uri.parse(url));
            mediaPlayer.setMedia(m);
            m.release();
            resizeSurface(0, 0);
            mediaPlayer.play();
        } catch (Exception e) {
            Log.i("Error", e.getMessage());
            Toast.makeText(this, "Error creating player!", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Does nothing before the first play or after an earlier release, because libVlc is null in
     * both cases. The player is stopped and detached from the surface before either native object
     * is released.
     */
    private void releasePlayer() {
        if (libVlc == null)
            return;
        mediaPlayer.stop();
        final IVLCVout vlcVout = mediaPlayer.getVLCVout();
        vlcVout.removeCallback(this);
        vlcVout.detachViews();
        mediaPlayer.release();
        mediaPlayer = null;
        libVlc.release();
        libVlc = null;

        // Zeroing the sizes makes fitVideoToScreen skip resizing until it receives new values.
        videoWidth = 0;
        videoHeight = 0;
    }


    /**
     * Requires currentChannel and the record timer views, so it works only after a channel has
     * played outside M3U mode. A new Handler starts the 1-second ticker.
     */
    private void startRecording() {
        Intent intent = new Intent(VideoActivity.this, RecordService.class);
        intent.putExtra("CHANNEL_ID", currentChannel.channelId);
        startService(intent);
        recording = true;
        recordTimerLayout.setVisibility(View.VISIBLE);
        recordTimerHandler = new Handler();
        recordTimerHandler.postDelayed(recordTicker, 1000);
    }

    /**
     * Also runs when nothing is being recorded. It calls stopService anyway, then clears the
     * timer, hides the timer views and resets the counter to 0.
     */
    private void stopRecording() {
        recording = false;
        Intent intent = new Intent(this, RecordService.class);
        stopService(intent);
        if (recordTimerHandler != null) {
            recordTimerHandler.removeCallbacks(recordTicker);
            recordTimerHandler = null;
        }
        recordTimerLayout.setVisibility(View.GONE);
        recordTimerText.setText("");
        recordSeconds = 0;
    }

    /**
     * Runs before each display of the menu, so the ticks and titles reflect the current ratio,
     * play state, recording state and favorite state.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (aspectRatio == null) {
            menu.findItem(R.id.resolution_default).setChecked(true);
        } else {
            // A ratio text that matches none of these values leaves every resolution item
            // unticked.
            if (aspectRatioText.equals("3:2")) {
                menu.findItem(R.id.resolution_3_2).setChecked(true);
            } else if (aspectRatioText.equals("4:3")) {
                menu.findItem(R.id.resolution_4_3).setChecked(true);
            } else if (aspectRatioText.equals("5:4")) {
                menu.findItem(R.id.resolution_5_4).setChecked(true);
            } else if (aspectRatioText.equals("16:9")) {
                menu.findItem(R.id.resolution_16_9).setChecked(true);
            } else if (aspectRatioText.equals("16:10")) {
                menu.findItem(R.id.resolution_16_10).setChecked(true);
            } else if (aspectRatioText.equals("17:9")) {
                menu.findItem(R.id.resolution_17_9).setChecked(true);
            }
        }
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            menu.findItem(R.id.action_play).setTitle(R.string.pause_description);
        } else {
            menu.findItem(R.id.action_play).setTitle(R.string.play_description);
        }

        if (recording) {
            menu.findItem(R.id.action_start_recording).setTitle(R.string.stop_recording);
        } else {
            menu.findItem(R.id.action_start_recording).setTitle(R.string.start_recording);
        }

        if(currentChannel != null) {
            if (!MyApplication.settings.isChannelFavorite(currentChannel.channelId)) {
                menu.findItem(R.id.action_favorite).setTitle(R.string.add_to_favorites);
            } else {
                menu.findItem(R.id.action_favorite).setTitle(R.string.remove_from_favorites);
            }
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        // Each view gets its own branch. The record button is ignored in M3U mode, where the timer
        // views do not exist.
        if (view == overlayButton) {

        } else if (view == replayButton) {
            playChannel(channels.get(channelIndex));
        } else if (view == favoriteButton) {
            if (currentChannel != null) {


                    if (!MyApplication.settings.isChannelFavorite(currentChannel.channelId)) {
                        Log.i("insert favorite", "" + MyApplication.settings.addChannelFavorite(currentChannel.channelId));
                        Toast.makeText(VideoActivity.this, R.string.added_to_favorites, Toast.LENGTH_LONG).show();
                        favoriteButton.setImageResource(R.drawable.ic_favorite_2);
                    } else {
                        MyApplication.settings.removeChannelFavorite(currentChannel.channelId);
                        Toast.makeText(VideoActivity.this, R.string.removed_to_favorites, Toast.LENGTH_LONG).show();
                        favoriteButton.setImageResource(R.drawable.ic_favorites);
                    }
                }

        } else if (view == rootLayout) {
            toggleChannelList();
        } else if (view == menuButton) {
            openOptionsMenu();
        } else if (view == volumeUpButton) {
            // adjustVolume changes the stream the system considers active and plays the feedback
            // sound.
            audioManager.adjustVolume(AudioManager.ADJUST_RAISE, AudioManager.FLAG_PLAY_SOUND);
        } else if (view == volumeDownButton) {
            audioManager.adjustVolume(AudioManager.ADJUST_LOWER, AudioManager.FLAG_PLAY_SOUND);
        } else if (view == volumeMuteButton) {
            audioManager.adjustVolume(AudioManager.ADJUST_TOGGLE_MUTE, AudioManager.FLAG_PLAY_SOUND);
        } else if (view == recordButton && !m3uMode) {
            if (!recording) {
                startRecording();
            } else {
                stopRecording();
            }
        }
    }

    /**
     * Records the channel as current and shows its logo, name and 1-based list number for 5 s.
     * indexOf compares with equals, so a channel missing from the list is shown as 0.
     */
    private void showChannelBanner(Channel channel) {
        currentChannel = channel;
        infoBar.setVisibility(View.VISIBLE);
        channelImage.setImageUrl(channel.logo, VolleyManager.getInstance().getImageLoader());
        channelName.setText(channel.name);
        channelNumber.setText(channels.indexOf(channel) + 1 + "");


        // Each call posts its own hide and does not cancel earlier ones. After quick switching,
        // the banner hides 5 s after the earliest pending post.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                infoBar.setVisibility(View.GONE);
                channelImage.setImageResource(android.R.color.transparent);
                channelName.setText("");
                rootLayout.requestFocus();
            }
        }, 5000);
    }

    /**
     * Reads the outer categories field. In mode 0, Favorites sits at row 0.
     */
    public class CategoryAdapter extends RecyclerView.Adapter {

        @Override
        public int getItemCount() {
            if (categories == null) {
                return 0;
            }
            return categories.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createCategoryHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            bindCategory((CategoryAdapter.CategoryViewHolder) viewHolder, position);
        }

        public void bindCategory(CategoryViewHolder categoryHolder, int position) {
            categoryHolder.bind(categories.get(position), position);
        }

        public CategoryViewHolder createCategoryHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.categories_side_list_item, parent, false);
            return new CategoryViewHolder(v);
        }

        public class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public ImageView iconView;
            public TextView titleText;
            public int position = 0;
            public Category category;
            public ImageLoader.ImageContainer imageRequest;

            public CategoryViewHolder(View v) {
                super(v);
                titleText = (TextView) v.findViewById(R.id.txt_channel_name);
                iconView = (ImageView) v.findViewById(R.id.img_item);
                ((LinearLayout) v.findViewById(R.id.root)).setOnClickListener(this);
            }

            public void bind(Category category, int position) {
                this.position = position;
                this.category = category;
                titleText.setText(category.name + "");

                // Cancels the previous icon request for this recycled row, so a late response
                // cannot overwrite the new icon.
                if (imageRequest != null) {
                    imageRequest.cancelRequest();
                }
                imageRequest = imageLoader.get(category.imageSource, new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        iconView.setImageBitmap(response.getBitmap());
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });

            }


            @Override
            public void onClick(View view) {
                // Loads the clicked category's channels into the channel list and resets every
                // channel index to 0. It does not start playback, and the new list shows after
                // notifyDataSetChanged. The id -5 uses the favorites list.
                MyApplication.pendingCategoryId = category.categoryId;
                if(category.categoryId == -5 ){
                    channels =  MyApplication.settings.getChannelFavorites();
                }else{
                channels = MyApplication.settings.getChannelsByCategory(category.categoryId);
                }
                channelIndex = 0;
                previousChannelIndex = 0;
                selectedChannelIndex = 0;
                channelAdapter.notifyDataSetChanged();
                lastCategoryIndex = position;
                MyApplication.lastCategoryId = category.categoryId;
                categoryIndex = position;
            }
        }
    }


    /**
     * Set when the guide dialog is shown, and cleared only by the GUIDE and BACK keys.
     */
    boolean channelDialogShown = false;

    /* The channels a CATEGORY_ID stands for; CHANNEL_ID is an index in this list */
    static List<Channel> channelsOf(int categoryID) {
        // -1 returns every visible channel, -2 and -5 both return favorites, and any other id is
        // treated as a real category id.
        switch (categoryID) {
            case -1:
                return MyApplication.settings.getVisibleChannels();

            case -2:
            case -5:
                return MyApplication.settings.getChannelFavorites();
            default:
                return MyApplication.settings.getChannelsByCategory(categoryID);
        }
    }
}
