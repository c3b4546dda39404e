/*
 * Hosts the home screen: a two-column grid of channel categories and two horizontal rows of latest
 * movies and latest series, each drawn by its own adapter over a list field of the activity. The
 * category list is rebuilt from stored settings on every onResume, with two built-in entries added
 * in front. The movie and series rows are filled by MovieRepository callbacks whose loads start
 * once, at the end of initViews. Taps start other activities with the chosen ids as extras, and
 * remote keys and the back key are handled in dispatchKeyEvent and onKeyUp. An OSD broadcast
 * receiver and its service run from onResume until onStop, and onCreate may forward straight to a
 * saved default section.
 */
package com.torrolia.videoplayertannan;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnClickListener only for the menu button; the holders carry their own click
 * listeners.
 */
public class MasterActivity extends AppCompatActivity implements View.OnClickListener
{
    /**
     * Shared Volley singleton whose ImageLoader fetches the category, movie and series images in
     * the holders below.
     */
    VolleyManager apiManager;
    ImageLoader imageLoader;
    private TextView expireDateText;
    private ImageButton menuButton;
    private RecyclerView categoriesRecycler;
    private GridLayoutManager categoriesLayoutManager;
    /**
     * Stays empty until onResume replaces it with the settings categories plus two built-in
     * entries; CategoryAdapter reads this field on every call, so it sees the replacement.
     */
    private List<Category> categories;
    private CategoryAdapter categoriesAdapter;
    private NestedScrollView scrollView;
    private RecyclerView itemsRecycler;
    private LinearLayoutManager itemsLayoutManager;
    /**
     * Replaced, not filled, by the repository callback; MovieAdapter reads the field each time, so
     * it always sees the current list.
     */
    private List<MovieItem> itemsList;
    private MovieAdapter itemsAdapter;
    private MovieRepository itemsLoader;
    /**
     * Bound to the main looper, so the delayed back-press reset runs on the same UI thread that
     * increments the counter.
     */
    private Handler handler;
    private RecyclerView seriesRecycler;
    /**
     * Holds series as Category objects; each one's categoryId is later sent as the series id.
     */
    private List<Category> seriesList;
    private SeriesAdapter seriesAdapter;
    private MovieRepository seriesLoader;
    private ProgressDialog progressDialog;

    /**
     * Created in onCreate, registered in onResume and unregistered in onStop.
     */
    private BroadcastReceiver osdReceiver;

    /**
     * Must run after setContentView, since every findViewById here expects the activity_master
     * layout; it ends by starting both repository loads, whose callbacks fill the two horizontal
     * rows.
     */
    private void initViews() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage("Updating Channels List...");
        progressDialog.setCancelable(false);
        apiManager = VolleyManager.getInstance();
        imageLoader = apiManager.getImageLoader();
        categories = new ArrayList<>();
        scrollView = (NestedScrollView) findViewById(R.id.scroll_view);
        expireDateText = (TextView) findViewById(R.id.txt_expire_date);
        menuButton = (ImageButton) findViewById(R.id.btn_main_menu);
        menuButton.setOnClickListener(this);
        categoriesRecycler = (RecyclerView) findViewById(R.id.rv_categories);
        // With nested scrolling off, the grid scrolls as part of the outer NestedScrollView, and
        // onResume gives it a fixed height from the entry count.
        categoriesRecycler.setNestedScrollingEnabled(false);
        // Two columns, so category positions 0 and 1 share the first row.
        categoriesLayoutManager = new GridLayoutManager(this, 2);
        categoriesAdapter = new CategoryAdapter();
        categoriesRecycler.setLayoutManager(categoriesLayoutManager);
        categoriesRecycler.setAdapter(categoriesAdapter);
        // The expiry text is read once here and is not refreshed on resume.
        expireDateText.setText("Expires on: " + ActivationInfo.getInstance().expire);
        handler = new Handler(getMainLooper());
        categoriesRecycler.setVerticalScrollBarEnabled(true);
        // Returning false leaves every generic motion event to the view's default handling.
        categoriesRecycler.setOnGenericMotionListener(new View.OnGenericMotionListener() {
            @Override
            public boolean onGenericMotion(View v, MotionEvent event) {
                return false;
            }
        });
        itemsRecycler = (RecyclerView) findViewById(R.id.rv_items);
        itemsLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        itemsRecycler.setLayoutManager(itemsLayoutManager);
        itemsList = new ArrayList<>();
        itemsAdapter = new MovieAdapter();
        itemsRecycler.setAdapter(itemsAdapter);
        itemsLoader = new MovieRepository();
        itemsLoader.setMovieListListener(new MovieRepository.OnMovieListListener() {
            @Override
            public void onMoviesLoaded(List<MovieItem> moviesList) {
                // The initial list is cleared and then dropped; on notify the adapter reads
                // itemsList again and shows the repository's list from then on.
                itemsList.clear();
                itemsList = moviesList;
                itemsAdapter.notifyDataSetChanged();
            }
        });
        seriesRecycler = (RecyclerView) findViewById(R.id.rv_series);
        seriesRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        seriesList = new ArrayList<>();
        seriesAdapter = new SeriesAdapter();
        seriesRecycler.setAdapter(seriesAdapter);
        seriesLoader = new MovieRepository();
        seriesLoader.setCategoriesListener(new MovieRepository.OnCategoriesListener() {
            @Override
            public void onCategoriesLoaded(List<Category> seriesList) {
                // Qualified with MasterActivity.this because the parameter shadows the field of
                // the same name.
                MasterActivity.this.seriesList.clear();
                MasterActivity.this.seriesList = seriesList;
                seriesAdapter.notifyDataSetChanged();
            }
        });

        itemsLoader.loadLatestMovies();
        seriesLoader.loadLatestSeries();
    }

    /**
     * Counts back presses in the current window; the delayed runnable posted with each press sets
     * it back to 0.
     */
    int backPressCount = 0;
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only ACTION_DOWN is examined, so a press counts once rather than once for down and once
        // for up; the event still goes to super afterwards.
        if(event.getAction() == KeyEvent.ACTION_DOWN){
            Log.e("KEY", "Key down, code " + event.getKeyCode());
            if(event.getKeyCode() == KeyEvent.KEYCODE_BACK)
            {
                // a second back press within 3 seconds sends the app to the background
                backPressCount++;
                // Example: presses at 0 s and 2 s bring the count to 2 and the task moves back;
                // the reset posted by the first press fires at 3 s. A third press before then
                // makes the count 3, so it does not move the task again.
                if(backPressCount == 2){ moveTaskToBack(true); }
                handler.postDelayed(new Runnable() { @Override public void run() {backPressCount = 0;} }, 3000);
            }
            else if(event.getKeyCode() == 239)
            {
                // Key code 239 opens AFChannelsActivity with REQUEST set to -2, the same extra
                // that onCreate sends to NSeriesesActivity.
                Intent intent = new Intent(getApplicationContext(), AFChannelsActivity.class);
                intent.putExtra("REQUEST", -2);
                startActivity(intent);
            }
        }
        // The back key also reaches super here, and the default handling ends in the empty
        // onBackPressed below.
        return super.dispatchKeyEvent(event);
    }
    /**
     * The empty body replaces the default, which would finish the activity, so back never closes
     * this screen and only a double press sends the task back.
     */
    @Override
    public void onBackPressed() {
        // back key is handled in dispatchKeyEvent
    }
    @Override
    public void onClick(View v) {
        // The menu button is the only view registered with this listener; onKeyUp also reaches
        // here through performClick on the guide key.
        if(v.getId() == R.id.btn_main_menu){
            Intent intent = new Intent(getApplicationContext(), MainMenuActivity.class);
            startActivity(intent);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_master);
        // The receiver is built before initViews but only listens once onResume registers it; each
        // OSD_MESSAGE broadcast shows a new dialog with the intent's message extra.
        osdReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if("OSD_MESSAGE".equals(intent.getAction()))
                {
                    OsdDialogFragment osdDialog = new OsdDialogFragment();
                    osdDialog.message = intent.getStringExtra("message");
                    osdDialog.show(getFragmentManager(), "OSD");
                }
            }
        };

        initViews();
        // Reads the saved start section; if the key is missing the default is rbtn_iptv, which
        // keeps this screen.
        SharedPreferences sp = getSharedPreferences("sp", MODE_APPEND);
        int savedState = sp.getInt("DEFAULT_ACTIVITY", R.id.rbtn_iptv);
        Intent intent;
        // The stored radio-button id picks an activity to open on top of this one, which stays
        // beneath it; an unknown id also stays here. Example: rbtn_movies_series opens
        // NMoviesActivity with PARENT_CATEGORY 91.
        switch(savedState){
            case R.id.rbtn_iptv:
                return; //no actions required
            case R.id.rbtn_movies:
                intent = new Intent(this, NMoviesActivity.class);
                break;
            case R.id.rbtn_movies_series:
                intent = new Intent(this, NMoviesActivity.class);
                intent.putExtra("PARENT_CATEGORY", 91);
                break;
            case R.id.rbtn_series:
                intent = new Intent(getApplicationContext(), NSeriesesActivity.class);
                intent.putExtra("REQUEST", -2);
                break;
            case R.id.rbtn_theaters:
                intent = new Intent(getApplicationContext(), NMoviesActivity.class);
                intent.putExtra("PARENT_CATEGORY", 23);
                break;
            default:
                return;
        }
        startActivity(intent);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Runs on key up; the guide key simulates a tap on the menu button, which opens
        // MainMenuActivity through onClick.
        Log.e("Key", "Key down, code " + event.getKeyCode());
        if(event.getKeyCode() == KeyEvent.KEYCODE_GUIDE)
        {
            menuButton.performClick();
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Adapter over the outer categories field that picks one of two item layouts by position.
     */
    class CategoryAdapter extends RecyclerView.Adapter<CategoryHolder>
    {
        @Override
        public int getItemCount() {
            return categories.size();
        }

        @Override
        public int getItemViewType(int position) {
            // alternates between the left and right side layouts
            if(position % 2 > 0) return 0;
            return 1;
        }

        @Override
        public CategoryHolder onCreateViewHolder(android.view.ViewGroup parent, int viewType) {
            View view;
            // Example: position 3 gives 3 % 2 = 1, view type 0 and the plain layout; position 4
            // gives view type 1 and the right-side layout.
            if(viewType == 0)
            {
                LayoutInflater inflater =
                        (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.master_activity_categories_list_item, parent, false);
            }
            else
            {
                LayoutInflater inflater =
                        (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.master_activity_categories_list_item_right_side, parent, false);
            }
            return new CategoryHolder(view);
        }

        @Override
        public void onBindViewHolder(CategoryHolder holder, int position) {
            holder.bind(position);
        }
    }

    /**
     * The holder keeps the adapter position of its last bind, and both the tap and long-press
     * handlers use it to find their category.
     */
    class CategoryHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private int position;
        private LinearLayout holder;
        private RoundedImageView categoryImage;
        private ImageView lockIcon;
        private TextView nameText;
        private TextView countText;

        public CategoryHolder(View itemView) {
            super(itemView);
            holder = (LinearLayout) itemView.findViewById(R.id.holder);
            categoryImage = (RoundedImageView) itemView.findViewById(R.id.img_item);
            lockIcon = (ImageView) itemView.findViewById(R.id.img_lock);
            nameText = (TextView) itemView.findViewById(R.id.txt_category_name);
            countText = (TextView) itemView.findViewById(R.id.txt_channels_count);
            holder.setOnClickListener(this);
            // After confirmation the category is locked in the persistent settings and removed
            // only from the in-memory list; the next onResume rebuilds the list from settings.
            holder.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    AppUtils.showConfirm(MasterActivity.this, "Lock Package", "Are you sure you want to lock this package?",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    MyApplication.settings.lockCategory(categories.get(position).categoryId);
                                    categories.remove(position);
                                    categoriesAdapter.notifyDataSetChanged();
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) { }
                            });
                    // Returning true consumes the long press, so the tap handler does not fire as
                    // well.
                    return true;
                }
            });
        }

        public void bind(int position){
            this.position = position;
            Category category = categories.get(position);
            // lockFlag 0 hides the lock icon and any other value shows it, though onClick blocks
            // only lockFlag 1.
            if(categories.get(position).lockFlag == 0)
            {
                lockIcon.setVisibility(View.GONE);
            }
            else
            {
                lockIcon.setVisibility(View.VISIBLE);
            }
            // These resets are needed because holders are recycled: a holder last bound to a
            // built-in entry would otherwise keep padding 20, a hidden count and text size 20.
            categoryImage.setPadding(0, 0, 0, 0);
            countText.setVisibility(View.VISIBLE);
            nameText.setTextSize(16);
            nameText.setText(category.name);
            countText.setText(category.channelCount + " Channels");

            // iconRes -1 marks a category whose image is fetched from imageSource; the built-in
            // entries from onResume carry a drawable instead and are shown padded, larger and
            // without a channel count.
            if (category.iconRes == -1) {
                // Volley may call onResponse first with a null bitmap while the request is
                // pending, which clears any image left from an earlier bind.
                imageLoader.get(category.imageSource, new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        categoryImage.setImageBitmap(response.getBitmap());
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
            } else {
                categoryImage.setImageResource(category.iconRes);
                categoryImage.setPadding(20, 20, 20, 20);
                countText.setVisibility(View.GONE);
                nameText.setTextSize(20);
            }
        }

        @Override
        public void onClick(View v) {
            Category category = categories.get(position);
            if(category.lockFlag == 1){
                Toast.makeText(MasterActivity.this, "This package is locked", Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent;
            // Negative ids are the two built-in entries, -1 and -2 from onResume, which open
            // LatestActivity; either way the id is passed as PARENT_CATEGORY.
            if(category.categoryId < 0)
            {
                intent = new Intent(MasterActivity.this, LatestActivity.class);
            }
            else
            {
                intent = new Intent(MasterActivity.this, NChannelsActivity.class);
            }
            intent.putExtra("PARENT_CATEGORY", category.categoryId);
            intent.putExtra("PARENT_NAME", category.name);
            // The chosen id is stored in MyApplication as the last opened category before the
            // activity starts.
            MyApplication.lastCategoryId = category.categoryId;
            startActivity(intent);
        }
    }

    /**
     * Reads itemsList on every call, so it follows the field after the repository callback
     * replaces it.
     */
    class MovieAdapter extends RecyclerView.Adapter<MovieHolder>
    {
        @Override
        public int getItemCount() {
            return itemsList.size();
        }

        @Override
        public MovieHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.latest_movie_list_item, parent, false);
            return new MovieHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MovieHolder holder, int position) {
            holder.bind(itemsList.get(position));
        }
    }

    private class MovieHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {

        private ImageView image;
        private TextView title;
        private int position = 0;
        private MovieItem movie;

        public MovieHolder(View itemView) {
            super(itemView);
            image = (ImageView)itemView.findViewById(R.id.image);
            title = (TextView) itemView.findViewById(R.id.txtTitle);
            FrameLayout holder = (FrameLayout) itemView.findViewById(R.id.holder);
            holder.setOnClickListener(this);
            holder.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Color.parseColor reads the 8-digit strings as ARGB; focus picks the first
                    // and its loss the second, so only the title background marks the focused card
                    // during key navigation.
                    String color = hasFocus ? "#ac00c4ff" : "#aa000000";
                    title.setBackgroundColor(Color.parseColor(color));
                }
            });
        }

        public void bind(MovieItem m)
        {
            movie = m;
            title.setText(movie.title);
            String source = movie.icon;
            // Fetches the loader again from the shared manager and stores it in the outer field on
            // each bind.
            imageLoader = apiManager.getImageLoader();
            imageLoader.get(source, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    image.setImageBitmap(response.getBitmap());
                }
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            });
        }

        @Override
        public void onClick(View v) {
            // Sends the bound movie's fields; extraInfo travels as MOVIE_URL and catId as
            // CATEGORY_ID.
            Intent intent = new Intent(MasterActivity.this, MovieDetailsActivity.class);
            intent.putExtra("MOVIE_ID", movie.id);
            intent.putExtra("MOVIE_TITLE", movie.title);
            intent.putExtra("MOVIE_IMAGE_URL", movie.icon);
            intent.putExtra("MOVIE_URL", movie.extraInfo);
            intent.putExtra("CATEGORY_ID", movie.catId);
            startActivity(intent);
        }
    }

    /**
     * Uses the same item layout as the movie row, so SeriesHolder finds the same image, title and
     * holder views.
     */
    class SeriesAdapter extends RecyclerView.Adapter<SeriesHolder>
    {
        @Override
        public int getItemCount() {
            return seriesList.size();
        }

        @Override
        public SeriesHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater =
                    (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.latest_movie_list_item, parent, false);
            return new SeriesHolder(view);
        }

        @Override
        public void onBindViewHolder(SeriesHolder holder, int position) {
            holder.bind(position);
        }
    }

    private class SeriesHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        public ImageView image;
        public TextView title;
        private int position;
        public Category series;

        public SeriesHolder(View itemView) {
            super(itemView);
            image = (ImageView)itemView.findViewById(R.id.image);
            title = (TextView) itemView.findViewById(R.id.txtTitle);
            FrameLayout holder = (FrameLayout) itemView.findViewById(R.id.holder);
            holder.setOnClickListener(this);
            holder.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    String color = hasFocus ? "#ac00c4ff" : "#aa000000";
                    title.setBackgroundColor(Color.parseColor(color));
                }
            });
        }

        /**
         * Stores both the Category and its position; onClick uses only the stored Category.
         */
        public void bind(int pos)
        {
            series = seriesList.get(pos);
            title.setText(series.name);
            position = pos;
            String source = seriesList.get(pos).imageSource;
            apiManager.getImageLoader().get(source, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    image.setImageBitmap(response.getBitmap());
                }
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            });
        }

        @Override
        public void onClick(View v) {
            // The series' categoryId is sent as SERIES_ID along with its name and image source.
            Intent intent = new Intent(MasterActivity.this, SeriesActivity.class);
            intent.putExtra("SERIES_ID", series.categoryId);
            intent.putExtra("SERIES_TITLE", series.name);
            intent.putExtra("SERIES_IMAGE_URL", series.imageSource);
            startActivity(intent);
        }
    }

    @Override
    protected void onResume() {
        // Rebuilt on every resume from the settings categories under parent 0, so locks and other
        // settings changes show up when the screen returns.
        categories = MyApplication.settings.getSubCategories(0);

        // The two built-in entries take ids -1 and -2, which the tap handler sends to
        // LatestActivity, and are inserted at positions 0 and 1 so they fill the first grid row.
        Category latestMovies = new Category(-1, "Latest Movies", "", 0, 0);
        latestMovies.iconRes = R.drawable.ic_dv_movies;
        Category latestSeries = new Category(-2, "Latest Series", "", 0, 0);
        latestSeries.iconRes = R.drawable.ic_dv_tv;
        categories.add(0, latestMovies);
        categories.add(1, latestSeries);
        // The grid sits in the NestedScrollView with nested scrolling off, so its height is set by
        // hand at 50 dp per entry; for example 8 settings categories plus 2 built-ins give 10 × 50
        // = 500 dp, converted to pixels.
        categoriesRecycler.getLayoutParams().height = (int) (categories.size() * AppUtils.dpToPixels(this, 50));
        categoriesAdapter.notifyDataSetChanged();

        // Starts the OSD service and listens for OSD_MESSAGE broadcasts until onStop stops both.
        startService(new Intent(this, OSDMessageService.class));
        IntentFilter filter = new IntentFilter("OSD_MESSAGE");
        registerReceiver(osdReceiver, filter);
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Publishes this instance through MyApplication once started.
        MyApplication.masterActivity = this;
    }

    @Override
    protected void onStop() {
        // Undoes the receiver registration and service start made in onResume.
        unregisterReceiver(osdReceiver);
        stopService(new Intent(this, OSDMessageService.class));
        super.onStop();
    }
}
