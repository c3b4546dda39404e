/*
 * Shows the details screen for one movie: it reads the movie id, title, poster, stream URL and
 * category from the launching Intent and fills the header. It then asks the API for the full movie
 * info (plot, cast, counts, per-quality stream URLs, subtitle, trailer). Once that reply arrives
 * it wires the quality selector, which rewrites movieUrl, the URL the play button hands to the
 * player. Comments and same-category recommendations are reloaded in onStart into the comments and
 * movies fields, which the inner adapters read on every bind. Likes, dislikes and favorites are
 * remembered locally through SharedPreferences and MyApplication.settings, so repeat votes are
 * refused on this device.
 */
package com.torrolia.videoplayertannan;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatRatingBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;
import java.util.List;

import me.grantland.widget.AutofitTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MovieDetailsActivity extends AppCompatActivity {
    private NetworkImageView poster;
    private TextView titleView, descriptionView, dateView, ratingView, durationView, genreView, castView, mpaaView;
    private RecyclerView recommendedList, commentsList;
    private List<MovieItem> movies;
    private Button playButton, rateButton, likeButton, dislikeButton, downloadButton, favoritesButton, trailerButton;
    /**
     * Taken from the MOVIE_ID extra, -1 when absent; it keys every API request, the favorite
     * checks and the local like and dislike lists.
     */
    private int movieId;
    private String trailerId;
    private MovieAdapter recommendedAdapter;
    private RecyclerView.LayoutManager commentsLayoutManager;
    private CommentAdapter commentAdapter;
    private List<Comment> comments;
    private VolleyManager volleyManager;
    private ImageLoader imageLoader;
    /**
     * Last value reported by the rating dialog; postComment truncates it to an int, so 4.5 stars
     * is sent as 4, and 0 is sent if no rating was chosen.
     */
    private float userRating;
    private ImageView backgroundImage;
    /**
     * Start from the movie info reply and are only incremented locally after a vote succeeds,
     * never re-read from the server.
     */
    private int likes, dislikes;
    private RadioButton radio480p, radio720p, radio1080p, radio4k;
    /**
     * movieUrl starts as the MOVIE_URL extra and is replaced with a stream URL whenever a quality
     * is checked, so play and favorites use whatever it holds at click time.
     */
    private String movieUrl, subtitleUrl;
    private SegmentedGroup qualityGroup;
    /**
     * Null until the movie info reply arrives; setupQualityOptions and its listener read it.
     */
    private JSONObject streamUrls;
    /**
     * Track whether the plot and cast texts currently show their full or truncated form; each tap
     * flips one of them.
     */
    private boolean plotExpanded, castExpanded;
    private JSONObject movieInfo;
    private Toolbar toolbar;
    /**
     * From the CATEGORY_ID extra, 0 when absent; it selects the recommendations and is stored with
     * a favorite.
     */
    private int categoryId = 0;
    final UrlConfig appState = new UrlConfig();

    /**
     * Both are set in onCreate from the Intent, after the favorites listener is attached; that
     * listener reads them only at click time, so they are already filled.
     */
    String movieTitle;
    String posterUrl;
    /**
     * One row of the comment_get reply; name, comment, dtime and rating are copied from it, with
     * rating read as a double for the rating bar.
     */
    class Comment {
        public String name;
        public String text;
        public String date;
        public double rating;
    }

    /**
     * Sends a comment_add request with the stored username, the comment text and the truncated
     * rating, then toasts the server's "message" field. Spaces in the name become %20, so "Jo Ann"
     * is sent as "Jo%20Ann", and an unset name becomes "Unknown". The comments list is not
     * refreshed here; a new comment appears only after loadComments runs again in onStart.
     */
    private void postComment(final String comment) {
        SharedPreferences sp = getSharedPreferences("sp", Context.MODE_APPEND);
        String name = sp.getString("USERNAME", "Unknown").replaceAll(" ", "%20");

        JSONObject request = new JSONObject();
        try {
            request.put("mode", "comment_add");
            request.put("for", "movie");
            request.put("movie_id", movieId);
            request.put("name", name);
            request.put("comment", comment);
            request.put("ratingPoints", (int) userRating);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient.getInstance().request(request, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // A reply without "message" throws into the catch below, so no toast is shown
                    // even though the request succeeded.
                    Toast.makeText(MovieDetailsActivity.this, "" + response.getString("message"), Toast.LENGTH_LONG).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {
                Toast.makeText(MovieDetailsActivity.this, "Your comment could not be sent", Toast.LENGTH_LONG).show();

            }
        });
    }

    /**
     * When no non-blank username is stored, the name dialog is shown, but the rating dialog still
     * opens at once on top of it. The name is read later, in postComment at submit time, so a name
     * entered before submitting is used.
     */
    private void showCommentDialog() {
        SharedPreferences sp = getSharedPreferences("sp", Context.MODE_APPEND);
        if (sp.getString("USERNAME", "").trim().length() == 0) {

            NameDialog nameDialog = new NameDialog();
            nameDialog.show(getSupportFragmentManager(), "name");
        }

        // rating dialog with a comment field
        new com.codemybrainsout.ratingdialog.RatingDialog.Builder(this)
                .threshold(6.0F)
                .title("What do you think about this movie?")
                .formHint("Type a comment")
                .ratingBarColor(R.color.colorPrimary).onRatingChanged(new com.codemybrainsout.ratingdialog.RatingDialog.Builder.RatingDialogListener() {
            @Override
            public void onRatingSelected(float rating, boolean fromUser) {
                // Stored before the form is submitted, because the submit callback receives only
                // the review text.
                userRating = rating;
            }
        }).onRatingBarFormSumbit(new com.codemybrainsout.ratingdialog.RatingDialog.Builder.RatingDialogFormListener() {
            @Override
            public void onFormSubmitted(String review) {
                // Surrounding whitespace is trimmed; an empty review is still posted.
                postComment(review.trim());
            }
        }).build().show();
    }

    /**
     * Enables each of the four quality segments whose stream URL is present and non-blank, dims
     * the rest, and then checks the best available one. The listener is attached first so that the
     * check() calls below trigger it and copy that stream's URL into movieUrl. Example:
     * {"480p":"a","720p":""} enables only 480p, checks it, and sets movieUrl to "a". If no quality
     * is available, nothing is checked and movieUrl keeps the Intent value.
     */
    private void setupQualityOptions() {
        Log.i("MOVIE URL", "Enter");
        qualityGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                // Maps each radio id to its stream key; when getString fails, movieUrl keeps its
                // previous value.
                switch (id) {
                    case R.id.btn_480p:
                        try {
                            movieUrl = streamUrls.getString("480p");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case R.id.btn_720p:
                        try {
                            movieUrl = streamUrls.getString("720p");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case R.id.btn_1080p:
                        try {
                            movieUrl = streamUrls.getString("1080p");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case R.id.btn_4k:
                        try {
                            movieUrl = streamUrls.getString("4k");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                }
                Log.i("MOVIE URL", movieUrl);
            }
        });

        try {
            // Children 0 to 3 of the group are assumed to be the 480p, 720p, 1080p and 4k buttons
            // in that order; unavailable ones are made unclickable and drawn at 40% opacity rather
            // than hidden.
            if (streamUrls.has("480p") && streamUrls.getString("480p").trim().length() != 0) {
                qualityGroup.getChildAt(0).setClickable(true);
                radio480p.setTextColor(Color.GREEN);
                radio480p.setFocusable(true);
                qualityGroup.getChildAt(0).setAlpha(1.0f);
            } else {
                qualityGroup.getChildAt(0).setClickable(false);
                qualityGroup.getChildAt(0).setAlpha(0.4f);
                radio480p.setTextColor(Color.BLACK);
            }

            if (streamUrls.has("720p") && streamUrls.getString("720p").trim().length() != 0) {
                qualityGroup.getChildAt(1).setClickable(true);
                radio720p.setTextColor(Color.GREEN);
                radio720p.setFocusable(true);
                qualityGroup.getChildAt(1).setAlpha(1.0f);
            } else {
                qualityGroup.getChildAt(1).setClickable(false);
                qualityGroup.getChildAt(1).setAlpha(0.4f);
                radio720p.setTextColor(Color.BLACK);
            }

            if (streamUrls.has("1080p") && streamUrls.getString("1080p").trim().length() != 0) {
                qualityGroup.getChildAt(2).setClickable(true);
                radio1080p.setTextColor(Color.GREEN);
                radio1080p.setFocusable(true);
                qualityGroup.getChildAt(2).setAlpha(1.0f);
            } else {
                qualityGroup.getChildAt(2).setClickable(false);
                qualityGroup.getChildAt(2).setAlpha(0.4f);
                radio1080p.setTextColor(Color.BLACK);
            }

            if (streamUrls.has("4k") && streamUrls.getString("4k").trim().length() != 0) {
                qualityGroup.getChildAt(3).setClickable(true);
                radio4k.setTextColor(Color.GREEN);
                radio4k.setFocusable(true);
                qualityGroup.getChildAt(3).setAlpha(1.0f);
            } else {
                qualityGroup.getChildAt(3).setClickable(false);
                qualityGroup.getChildAt(3).setAlpha(0.4f);
                radio4k.setTextColor(Color.BLACK);
            }

            // Preference runs from highest to lowest quality, so a movie with 720p and 4k URLs
            // starts on 4k.
            if (streamUrls.has("4k") && streamUrls.getString("4k").trim().length() > 0) {
                qualityGroup.check(R.id.btn_4k);
            } else if (streamUrls.has("1080p") && streamUrls.getString("1080p").trim().length() > 0) {
                qualityGroup.check(R.id.btn_1080p);
            } else if (streamUrls.has("720p") && streamUrls.getString("720p").trim().length() > 0) {
                qualityGroup.check(R.id.btn_720p);
            } else if (streamUrls.has("480p") && streamUrls.getString("480p").trim().length() > 0) {
                qualityGroup.check(R.id.btn_480p);
            }

        } catch (Exception e) {
            // Any failure, such as streamUrls still being null, is only logged; segments not yet
            // reached keep their layout state.
            Log.i("URLS ERROR", "" + e.toString());
        }
    }

    /**
     * Loads every movie of the current category through MovieRepository and shows it as the
     * horizontal recommendation row. The adapter reads the movies field directly, so replacing
     * that field and calling notifyDataSetChanged is enough to refresh the row.
     */
    private void loadRecommended() {
        Log.i("CATEGORY_ID", "" + categoryId);
        MovieRepository repository = new MovieRepository();
        repository.setMovieListListener(new MovieRepository.OnMovieListListener() {
            @Override
            public void onMoviesLoaded(List<MovieItem> moviesList) {
                MovieDetailsActivity.this.movies = moviesList;
                // Removes the movie on screen from its own recommendations, changing the
                // repository's list in place; only the first match is removed.
                for (MovieItem m : moviesList) {
                    if (m.id == movieId) {
                        moviesList.remove(m);
                        // Stopping right after the removal is required, because continuing a
                        // for-each loop over a list that was just modified throws
                        // ConcurrentModificationException.
                        break;
                    }
                }
                Log.i("Movies Count", "" + moviesList.size());
                recommendedAdapter.notifyDataSetChanged();
            }
        });
        repository.loadMoviesByFilter(categoryId, "all", "all");
    }

    /**
     * Fetches this movie's comments with comment_get and rebuilds the comments list from the
     * "comments" array. The list is cleared first, so repeated calls from onStart do not duplicate
     * entries.
     */
    private void loadComments() {
        JSONObject request = new JSONObject();
        try {
            request.put("mode", "comment_get");
            request.put("for", "movie");
            request.put("movie_id", movieId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.getInstance().request(request, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                Log.e("Comments", "" + response.toString());
                MovieDetailsActivity.this.comments.clear();
                try {
                    JSONArray jsonArray = response.getJSONArray("comments");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        try {
                            // A row missing any of its four fields is skipped on its own; the
                            // other rows are still added.
                            JSONObject jsonComment = jsonArray.getJSONObject(i);
                            Comment comment = new Comment();
                            comment.name = jsonComment.getString("name");
                            comment.text = jsonComment.getString("comment");
                            comment.date = jsonComment.getString("dtime");
                            comment.rating = jsonComment.getDouble("rating");

                            MovieDetailsActivity.this.comments.add(comment);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // grow the list so that all comments fit
                        commentsList.getLayoutParams().height = (300) * jsonArray.length();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs even when "comments" is missing, so the list then shows as empty after the
                // clear above.
                commentAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(VolleyError error) {
                Log.e("Comments", "" + error.getMessage());
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_movie_details);


        poster = (NetworkImageView) findViewById(R.id.img_movie);
        titleView = (TextView) findViewById(R.id.txt_title);
        durationView = (TextView) findViewById(R.id.txt_duration);
        genreView = (TextView) findViewById(R.id.txt_genre);
        castView = (TextView) findViewById(R.id.txt_cast);
        ratingView = (TextView) findViewById(R.id.txt_rate);
        mpaaView = (TextView) findViewById(R.id.txt_mpaa);
        descriptionView = (TextView) findViewById(R.id.txt_desc);
        dateView = (TextView) findViewById(R.id.txt_date);
        playButton = (Button) findViewById(R.id.btn_play);
        rateButton = (Button) findViewById(R.id.btn_rate);
        likeButton = (Button) findViewById(R.id.btn_like);
        dislikeButton = (Button) findViewById(R.id.btn_dislike);
        downloadButton = (Button) findViewById(R.id.btn_download);
        favoritesButton = (Button) findViewById(R.id.btn_add_to_favorites);
        trailerButton = (Button) findViewById(R.id.btn_play_trailer);
        backgroundImage = (ImageView) findViewById(R.id.img_movie_bg);
        radio480p = (RadioButton) findViewById(R.id.btn_480p);
        radio720p = (RadioButton) findViewById(R.id.btn_720p);
        radio1080p = (RadioButton) findViewById(R.id.btn_1080p);
        radio4k = (RadioButton) findViewById(R.id.btn_4k);

        volleyManager = VolleyManager.getInstance();
        imageLoader = VolleyManager.getInstance().getImageLoader();

        movies = new ArrayList<>();
        recommendedList = (RecyclerView) findViewById(R.id.rv_recommended);
        recommendedList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        recommendedAdapter = new MovieAdapter();
        recommendedList.setAdapter(recommendedAdapter);

        // These extras come from the launcher, which is either another screen or the
        // recommendation click below.
        movieId = getIntent().getIntExtra("MOVIE_ID", -1);
        movieUrl = getIntent().getStringExtra("MOVIE_URL");
        categoryId = getIntent().getIntExtra("CATEGORY_ID", 0);

        qualityGroup = (SegmentedGroup) findViewById(R.id.segmented);

        // Read once per creation from the "diptv" preferences, so a changed player setting applies
        // only to screens created afterwards.
        final int defaultPlayer = getSharedPreferences("diptv", MODE_APPEND).getInt("DEFAULT_PLAYER", 1);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), MovieExoVideoActivity.class);
                // 1 (the default) selects the VLC player and 0 selects the Exo player; any other
                // value keeps the Exo intent built above.
                switch (defaultPlayer) {
                    case 0:
                        intent = new Intent(getApplicationContext(), MovieExoVideoActivity.class);
                        break;
                    case 1:
                        intent = new Intent(getApplicationContext(), VlcVideoActivity.class);
                        break;
                    default:
                        break;
                }
                // MODE 1 and the poster and title extras are passed through; subtitleUrl stays
                // null until the movie info reply arrives.
                intent.putExtra("MODE", 1);
                intent.putExtra("MOVIE_ID", movieId);
                intent.putExtra("MOVIE_URL", movieUrl);
                intent.putExtra("SUBTITLE_URL", subtitleUrl);
                intent.putExtra("POSTER_URL", getIntent().getStringExtra("MOVIE_IMAGE_URL"));
                intent.putExtra("VIDEO_TITLE", getIntent().getStringExtra("MOVIE_TITLE"));
                startActivity(intent);
            }
        });

        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCommentDialog();
            }
        });

        // Downloading is not implemented; the button only shows a notice.
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(MovieDetailsActivity.this, "This feature will be available soon.", Toast.LENGTH_SHORT).show();
            }
        });

        trailerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The YouTube app scheme is tried first; if no activity handles it,
                    // startActivity throws and the same video opens as a web page instead.
                    // trailerId is null until the info reply arrives.
                    Intent intentApp = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + trailerId));
                    Intent intentBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + trailerId));
                    try {
                        startActivity(intentApp);
                    } catch (Exception ex) {
                        startActivity(intentBrowser);
                    }
                } catch (Exception e) {
                    Log.e("ERROR", e.getMessage());
                }
            }
        });

        // The label reflects the stored favorite state on entry; the click handler below toggles
        // it.
        if (MyApplication.settings.isMovieFavorite(movieId))
            favoritesButton.setText("REMOVE FROM FAVORITES");

        favoritesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The favorite entry stores movieUrl in extraInfo, which may already be a
                // quality-specific stream URL. A recommendation click later passes extraInfo back
                // as MOVIE_URL.
                if (!MyApplication.settings.isMovieFavorite(movieId)) {
                    MovieItem m = new MovieItem();
                    m.id = movieId;
                    m.title = movieTitle;
                    m.catId = categoryId;
                    m.extraInfo = movieUrl;
                    m.icon = posterUrl;

                    MyApplication.settings.insertMovieFavorite(m);
                    favoritesButton.setText("REMOVE FROM FAVORITES");
                } else {
                    MyApplication.settings.removeMovieFavorite(movieId);
                    favoritesButton.setText("ADD TO FAVORITES");
                }
            }
        });

        movieTitle = getIntent().getStringExtra("MOVIE_TITLE");
        posterUrl = getIntent().getStringExtra("MOVIE_IMAGE_URL");

        //setup toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle(movieTitle);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The poster is requested twice: once by the NetworkImageView itself and once by a
        // separate loader call, whose bitmap is blurred into the background image.
        poster.setImageUrl(posterUrl, VolleyManager.getInstance().getImageLoader());
        imageLoader = volleyManager.getImageLoader();
        imageLoader.get(posterUrl, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                try {
                    // The try block swallows any failure from the blur, including a reply that
                    // carries no bitmap yet.
                    jp.wasabeef.blurry.Blurry.with(MovieDetailsActivity.this).from(response.getBitmap()).into(backgroundImage);
                } catch (Exception ex) {

                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(MovieDetailsActivity.this, "error", Toast.LENGTH_SHORT).show();
            }
        });

        titleView.setText(movieTitle);

        JSONObject movieInfoRequst = new JSONObject();
        try {
            movieInfoRequst.put("mode", "movies_info");

            movieInfoRequst.put("movie_id", movieId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The movies_info reply is an array, and only its first object is used. The fields are
        // read in sequence inside one try block, so a missing key stops all later steps. For
        // example, a missing "genre" leaves streamUrls unset, skips setupQualityOptions, and play
        // keeps the Intent URL.
        ApiClient.getInstance().request(movieInfoRequst, new ApiClient.ApiArrayCallback() {
            @Override
            public void onSuccess(JSONArray response) {
                try {
                    movieInfo = response.getJSONObject(0);
                    Log.i("MOVIE INFO", response.toString());
                    // Plots longer than 30 characters start truncated; a 45-character plot shows
                    // its first 30 characters plus " ...more", and tapping switches to the full
                    // text plus " ...less". Shorter plots get no tap handler.
                    if (movieInfo.getString("plot").trim().length() > 30) {
                        descriptionView.setText(movieInfo.getString("plot").trim().substring(0, 30) + " ...more");

                        descriptionView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    if (plotExpanded) {
                                        descriptionView.setText(movieInfo.getString("plot").trim().substring(0, 30) + " ...more");
                                        plotExpanded = false;
                                    } else {
                                        descriptionView.setText(movieInfo.getString("plot").trim() + " ...less");
                                        plotExpanded = true;
                                    }
                                } catch (JSONException e) {
                                }
                            }
                        });
                    } else {
                        descriptionView.setText(movieInfo.getString("plot").trim());
                    }

                    dateView.setText("Date: " + movieInfo.getString("release_date"));
                    durationView.setText("Length: " + movieInfo.getString("duration"));
                    ratingView.setText("Rating: " + movieInfo.getString("rating"));
                    mpaaView.setText(" | " + movieInfo.getString("MPAA"));

                    // Cast uses the same 30-character truncate and expand toggle as the plot,
                    // tracked by castExpanded.
                    if (movieInfo.getString("cast").trim().length() > 30) {
                        castView.setText("Cast: " + movieInfo.getString("cast").trim().substring(0,30) + " ...more");

                        castView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    if (castExpanded) {
                                        castView.setText("Cast: " + movieInfo.getString("cast").trim().substring(0,30) + " ...more");
                                        castExpanded = false;
                                    } else {
                                        castView.setText("Cast: " + movieInfo.getString("cast").trim() + " ...less");
                                        castExpanded = true;
                                    }
                                } catch (Exception e) {
                                }
                            }
                        });
                    } else {
                        castView.setText("Cast: " + movieInfo.getString("cast").trim());
                    }

                    likes = movieInfo.getInt("likes");
                    dislikes = movieInfo.getInt("dislikes");

                    likeButton.setText("" + likes);
                    dislikeButton.setText("" + dislikes);

                    genreView.setText(movieInfo.getString("genre"));

                    // Must be read before setupQualityOptions is called below, which depends on
                    // it.
                    streamUrls = movieInfo.getJSONObject("stream_url");
                    subtitleUrl = movieInfo.getString("subtitle");

                    trailerId = movieInfo.getString("trailer");

                    // This is the only place the trailer button is made visible, and only for a
                    // non-empty trailer id.
                    if (trailerId != null && trailerId.length() > 0) {
                        trailerButton.setVisibility(View.VISIBLE);
                    }

                    setupQualityOptions();
                } catch (Exception e) {

                    Log.i("Movie Details Error", "" + e.getMessage());
                }
            }

            @Override
            public void onError(VolleyError error) {

            }
        });

        // The comments list and its adapter must exist before onStart calls loadComments, whose
        // callback clears and refills this list.
        commentsList = (RecyclerView) findViewById(R.id.rv_comments);
        comments = new ArrayList<>();
        commentsLayoutManager = new LinearLayoutManager(this);
        commentAdapter = new CommentAdapter();
        commentsList.setLayoutManager(commentsLayoutManager);
        commentsList.setAdapter(commentAdapter);

        playButton.requestFocus();

        // Refuses a second like from this device by checking the comma-separated LIKED_MOVIES
        // preference. Ids are compared as whole split tokens, so 12 does not match 120. The button
        // is disabled while the request runs and re-enabled on error. On success, both vote
        // buttons are disabled, the count is bumped locally, and the id is appended: "" becomes
        // "12", and "12" becomes "12,7".
        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The liked and disliked lists are separate, so a movie liked earlier can still be
                // disliked after the screen is reopened, when both buttons are enabled again.
                SharedPreferences sp = getSharedPreferences("sp", Context.MODE_APPEND);
                String ids = sp.getString("LIKED_MOVIES", "");
                if (ids.trim().length() > 0) {
                    String[] idsArray = ids.split(",");
                    for (String id : idsArray) {
                        if (id.trim().equals("" + movieId)) {
                            Toast.makeText(MovieDetailsActivity.this, "You already liked this movie", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                }

                JSONObject request = new JSONObject();
                try {
                    request.put("mode", "likes");
                    request.put("for", "movie");
                    request.put("movie_id", movieId);
                    request.put("op", "add");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                likeButton.setEnabled(false);
                ApiClient.getInstance().request(request, new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        dislikeButton.setEnabled(false);
                        likeButton.setEnabled(false);
                        likes++;
                        likeButton.setText("" + likes);
                        SharedPreferences sp = getSharedPreferences("sp", Context.MODE_APPEND);
                        String ids = sp.getString("LIKED_MOVIES", "");
                        if (ids.trim().length() == 0) {
                            ids = "" + movieId;
                        } else {
                            ids += "," + movieId;
                        }
                        sp = getSharedPreferences("sp", Context.MODE_APPEND);
                        sp.edit().putString("LIKED_MOVIES", ids).apply();
                    }

                    @Override
                    public void onError(VolleyError error) {
                        likeButton.setEnabled(true);

                    }
                });


            }
        });

        // Mirrors the like handler, using the DISLIKED_MOVIES list and the "dislikes" mode.
        dislikeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharedPreferences sp = getSharedPreferences("sp", Context.MODE_APPEND);
                String ids = sp.getString("DISLIKED_MOVIES", "");
                if (ids.trim().length() > 0) {
                    String[] idsArray = ids.split(",");
                    for (String id : idsArray) {
                        if (id.trim().equals("" + movieId)) {
                            Toast.makeText(MovieDetailsActivity.this, "You already disliked this movie", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                }
                JSONObject request = new JSONObject();
                try {
                    request.put("mode", "dislikes");
                    request.put("for", "movie");
                    request.put("movie_id", movieId);
                    request.put("op", "add");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                dislikeButton.setEnabled(false);
                ApiClient.getInstance().request(request, new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        dislikeButton.setEnabled(false);
                        likeButton.setEnabled(false);
                        dislikes++;
                        dislikeButton.setText("" + dislikes);

                        SharedPreferences sp = getSharedPreferences("sp", Context.MODE_APPEND);
                        String ids = sp.getString("DISLIKED_MOVIES", "");
                        if (ids.trim().length() == 0) {
                            ids = "" + movieId;
                        } else {
                            ids += "," + movieId;
                        }
                        sp = getSharedPreferences("sp", Context.MODE_APPEND);
                        sp.edit().putString("DISLIKED_MOVIES", ids).apply();
                    }

                    @Override
                    public void onError(VolleyError error) {
                        dislikeButton.setEnabled(true);

                    }
                });
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow simply closes this screen, returning to whatever launched it.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * One tile of the recommendation row, with a fixed width of 280 pixels; clicking it opens
     * another details screen for that movie on top of this one.
     */
    private class MovieViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public AutofitTextView titleView;
        public ImageView posterView;
        private MovieItem movie;
        public int index = 0;
        public ImageLoader.ImageContainer imageRequest;

        public MovieViewHolder(View itemView) {
            super(itemView);
            posterView = (ImageView) itemView.findViewById(R.id.image);
            titleView = (AutofitTextView) itemView.findViewById(R.id.txtTitle);
            FrameLayout horizontalHolder = (FrameLayout) itemView.findViewById(R.id.holder);
            horizontalHolder.setLayoutParams(new FrameLayout.LayoutParams(280, FrameLayout.LayoutParams.WRAP_CONTENT));
            horizontalHolder.setOnClickListener(this);
        }

        /**
         * Views are recycled, so a pending image request from the previous movie is cancelled
         * first; otherwise its late reply could overwrite this movie's poster. The icon is either
         * an http(s) URL loaded through Volley or inline image data in Base64.
         */
        public void bind(MovieItem movie) {
            this.movie = movie;
            titleView.setText(movie.title);
            String url = movie.icon;
            if (imageRequest != null) {
                imageRequest.cancelRequest();
            }
            if (url.startsWith("http")) {
                // Reassigns the outer activity's imageLoader field to the same shared loader from
                // VolleyManager.
                imageLoader = volleyManager.getImageLoader();
                imageRequest = imageLoader.get(url, new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        posterView.setImageBitmap(response.getBitmap());
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
            } else {
                try {
                    // Decoding failures and undecodable bytes are caught and ignored.
                    byte[] decodedString = Base64.decode(url, Base64.DEFAULT);
                    Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

                    posterView.setImageBitmap(decodedByte);
                } catch (Exception e) {
                }
            }
        }

        @Override
        public void onClick(View view) {
            // The extras mirror those this activity reads in onCreate, so the new screen loads its
            // own info, comments and recommendations.
            Intent intent = new Intent(MovieDetailsActivity.this, MovieDetailsActivity.class);
            intent.putExtra("MOVIE_ID", movie.id);
            intent.putExtra("MOVIE_TITLE", movie.title);
            intent.putExtra("MOVIE_IMAGE_URL", movie.icon);
            intent.putExtra("MOVIE_URL", movie.extraInfo);
            intent.putExtra("CATEGORY_ID", movie.catId);
            MovieDetailsActivity.this.startActivity(intent);
        }
    }

    /**
     * Reads the outer movies field on every call, so replacing that list in loadRecommended is
     * picked up by notifyDataSetChanged.
     */
    class MovieAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return createHolder(viewGroup, i);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            bindHolder((MovieViewHolder) viewHolder, i);
        }

        @Override
        public int getItemCount() {
            return MovieDetailsActivity.this.movies.size();
        }

        public void bindHolder(MovieViewHolder holder, int position) {
            holder.bind(movies.get(position));
        }

        public MovieViewHolder createHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.movie_list_item, parent, false);
            return new MovieViewHolder(view);
        }
    }

    /**
     * Shows one comment; bind reads the outer comments list by position, so it must only run after
     * that list is filled.
     */
    class CommentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private int position;
        private TextView nameView, commentView, dateView;
        private AppCompatRatingBar ratingBar;

        public CommentViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.txt_name);
            commentView = (TextView) itemView.findViewById(R.id.txt_comment);
            dateView = (TextView) itemView.findViewById(R.id.txt_date);
            ratingBar = (AppCompatRatingBar) itemView.findViewById(R.id.rating_bar);

        }

        public void bind(int position) {
            this.position = position;
            nameView.setText(comments.get(position).name);
            commentView.setText(comments.get(position).text);
            dateView.setText(comments.get(position).date);
            ratingBar.setRating((float) comments.get(position).rating);

        }

        @Override
        public void onClick(View view) {

        }
    }

    /**
     * Counts and binds straight from the outer comments list, which loadComments clears and
     * refills.
     */
    class CommentAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return createHolder(viewGroup, i);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            bindHolder((CommentViewHolder) viewHolder, i);
        }

        @Override
        public int getItemCount() {
            Log.i("Items Count: ", "" + comments.size());
            return comments.size();
        }

        public void bindHolder(CommentViewHolder holder, int position) {
            holder.bind(position);
        }

        public CommentViewHolder createHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View itemView = inflater.inflate(R.layout.comments_list_item, parent, false);
            return new CommentViewHolder(itemView);
        }
    }

    /**
     * Comments and recommendations are reloaded each time the screen becomes visible, for example
     * after returning from the player or the rating dialog, so newly posted comments show up then.
     */
    @Override
    protected void onStart() {
        super.onStart();
        loadComments();
        loadRecommended();
    }
}
