/*
 * Shows the details screen for one series and lets the user pick a season, an episode and a stream
 * quality, then play, rate, comment on, like, dislike or favorite it. onCreate wires the views and
 * listeners and asks MovieRepository for the series details. Its callback fills the text views and
 * the season and episode lists, selects the last season and calls loadStreams for that season's
 * first episode. loadStreams stores the episode's stream URLs and calls setupQualityButtons, which
 * enables the available qualities and puts the highest one into streamUrl for the play button.
 * Comments, ratings, likes and dislikes go to ApiClient as JSON objects with a "mode" key, and the
 * liked and disliked series ids are kept in the "sp" preferences.
 */
package com.torrolia.videoplayertannan;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatRatingBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.InputDevice;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SeriesActivity extends AppCompatActivity {
	private Toolbar mToolbar = null;

	private NetworkImageView posterImage;
	private TextView titleText, durationText, genreText, castText, rateText,
			descriptionText, dateText, episodeNameText, episodeTitleText;
	private Button rateButton, downloadButton, trailerButton,
			favoriteButton, likeButton, dislikeButton;
	/**
	 * seriesId comes from the SERIES_ID intent extra, or -1 when it is absent. The like and
	 * dislike counts start from the loaded details and are only raised locally after a successful
	 * request.
	 */
	private int seriesId, likeCount, dislikeCount;
	/**
	 * Last value picked in the rating dialog. postComment sends it truncated to an int.
	 */
	private float rating;
	private String trailerId;
	private SegmentedGroup qualityGroup;
	private RadioButton quality480Button, quality720Button, quality1080Button, quality4kButton;
	private Button playButton;
	/**
	 * Holds the episode_info reply's "stream_url" object, keyed "480p", "720p", "1080p" and "4k".
	 * streamUrl is the value for the currently checked quality, and subtitleUrl is the episode's
	 * "subtitle" value; the play button passes both on.
	 */
	private JSONObject streamUrls;
	private String streamUrl, subtitleUrl;
	private VolleyManager appController;
	private RecyclerView categoriesList, sessionsList, episodesList;
	private CategoryAdapter categoryAdapter;
	private SessionAdapter sessionAdapter;
	private EpisodeAdapter episodeAdapter;
	/**
	 * Always points at the episode list of the season being shown. A season tap replaces the
	 * reference with that season's own list, and EpisodeAdapter reads whatever this field refers
	 * to.
	 */
	private List<Episode> episodes = new ArrayList<>();
	private List<Season> sessions = new ArrayList<>();
	private boolean descriptionExpanded = false, castExpanded = false;
	/**
	 * selectedEpisode indexes episodes and selectedSeason indexes sessions. The play button turns
	 * both into 1-based numbers for the video title.
	 */
	private int selectedEpisode = 0, selectedSeason;
	private List<Category> seriesList;
	private SeriesDetails seriesDetails;
	UrlConfig urlConfig = new UrlConfig();

    private RecyclerView commentsList;
    private RecyclerView.LayoutManager commentsLayoutManager;
    private CommentAdapter commentAdapter;
    private List<CommentData> comments;


    // Handling Comments and ratings
    /**
     * Calls Api to post the comment
     * @param comment Comment Text entered by the user
     */
    private void postComment(String comment) {
        new UrlConfig();
        // The "sp" preferences file also holds LIKED_SERIES and DISLIKED_SERIES, and
        // showCommentDialog reads the same USERNAME key.
        SharedPreferences preferences = getSharedPreferences("sp", Context.MODE_APPEND);
        String userName = preferences.getString("USERNAME", "Unknown");
        // Only spaces in the name are encoded, so "Ann Lee" is sent as "Ann%20Lee". The comment
        // text goes out as typed.
        userName = userName.replaceAll(" ", "%20");
        JSONObject params = new JSONObject();
        try {
            params.put("mode", "comment_add");
            params.put("for", "series");
            params.put("series_id", seriesId);
            params.put("name", userName);
            params.put("comment", comment);
            // The cast drops the fraction, so a rating of 4.5 is sent as 4, and a rating never
            // picked in this session is sent as 0.
            params.put("ratingPoints", (int) rating);

        } catch (JSONException e) {
            // If a put fails, the request is still sent with the keys that were added before the
            // failure.
            e.printStackTrace();
        }
        ApiClient.getInstance().request(params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // Shows the server's "message" field. If the reply has no such field, the
                    // exception is printed and no toast appears.
                    Toast.makeText(SeriesActivity.this, "" + response.getString("message"), Toast.LENGTH_LONG).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {
                Toast.makeText(SeriesActivity.this, "Your comment could not be sent", Toast.LENGTH_LONG).show();

            }
        });
    }

    // Loading Stream Urls for episodes
    /**
     * Calls Api to load stream urls for selected episodes
     * @param episodeId id of the episode whose streams are loaded
     */
    private void loadStreams(int episodeId) {
        new UrlConfig();
        JSONObject params = new JSONObject();
        try {
            params.put("mode", "episode_info");
            // The episode id is sent under the key "movie_id".
            params.put("movie_id", episodeId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient.getInstance().request(params, new ApiClient.ApiArrayCallback() {
            @Override
            public void onSuccess(JSONArray response) {
                try {
                    // If episodes is empty, get throws, and the outer catch below swallows the
                    // exception, so the reply is ignored.
                    if (episodes.get(selectedEpisode).getId() != episodeId) {
                        return;// the reply for an episode that another tap has replaced since
                    }
                    // Only the first object of the reply array is read.
                    JSONObject episode = response.getJSONObject(0);
                    try {
                        // A reply without "subtitle" leaves subtitleUrl at the value from an
                        // earlier episode.
                        subtitleUrl = episode.getString("subtitle");
                    }catch (Exception e){
                        // Nothing to do.
                    }
                    // If "stream_url" or "episode_name" is missing, the catch below swallows the
                    // exception and the quality buttons are not refreshed.
                    streamUrls = episode.getJSONObject("stream_url");
                    episodeTitleText.setText(episode.getString("episode_name"));
                    // Must run after streamUrls is assigned, because setupQualityButtons reads it
                    // to decide which buttons are usable.
                    setupQualityButtons();
                }catch (Exception e){
                    // Nothing to do.
                }
            }

            @Override
            public void onError(VolleyError error) {

            }
        });


    }
	/**
	 * When no user name is stored, the name dialog and the rating dialog open together.
	 * postComment reads the name only on submit and falls back to "Unknown".
	 */
	private void showCommentDialog() {
        SharedPreferences preferences = getSharedPreferences("sp", Context.MODE_APPEND);
        String userName = preferences.getString("USERNAME", "");
        if (userName.trim().length()==0){
            NameDialog nameDialog = new NameDialog();
            nameDialog.show(getSupportFragmentManager(), "name");
        }
        new com.codemybrainsout.ratingdialog.RatingDialog.Builder(this)
                .threshold(6.0F)
                .title("What do you think about this series?")
                .formHint("Type a comment")
                .ratingBarColor(R.color.colorPrimary)
                .onRatingChanged(new com.codemybrainsout.ratingdialog.RatingDialog.Builder.RatingDialogListener() {
                    @Override
                    public void onRatingSelected(float rate, boolean fromUser) {
                        // Stored here so that postComment can send it with the comment when the
                        // form is submitted.
                        SeriesActivity.this.rating = rate;
                    }
                })
                .onRatingBarFormSumbit(new com.codemybrainsout.ratingdialog.RatingDialog.Builder.RatingDialogFormListener() {
                    @Override
                    public void onFormSubmitted(String comment) {
                        // The comment is trimmed before sending, so leading and trailing spaces
                        // never reach the server.
                        postComment(comment.trim());
                    }
                })
                .build()
                .show();

    }

	/**
	 * Called after each stream reply. It registers the checked-change listener, enables or dims
	 * each of the four quality segments according to whether its URL is non-blank, and then checks
	 * the best available one.
	 */
	private void setupQualityButtons() {
        Log.i("MOVIE URL", "Enter");
        qualityGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Maps the checked button id to its JSON key. An id outside the four cases, or a
                // missing key, leaves streamUrl unchanged.
                switch (i) {
                    case R.id.btn_480p:
                        try {
                            streamUrl = streamUrls.getString("480p");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case R.id.btn_720p:
                        try {
                            streamUrl = streamUrls.getString("720p");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case R.id.btn_1080p:
                        try {
                            streamUrl = streamUrls.getString("1080p");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case R.id.btn_4k:
                        try {
                            streamUrl = streamUrls.getString("4k");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                }
                Log.i("MOVIE URL", streamUrl);
            }
        });
        try {
            // The child indexes 0 to 3 must match the layout order 480p, 720p, 1080p, 4k, because
            // the alpha and clickable changes go through getChildAt while the text colour goes
            // through the button fields.
            if (streamUrls.has("480p") && streamUrls.getString("480p").trim().length() != 0) {
                // The enabled branch restores full alpha and clickability, so a segment dimmed for
                // one episode becomes usable again when the next episode has that quality.
                qualityGroup.getChildAt(0).setClickable(true);
                quality480Button.setTextColor(Color.GREEN);
                quality480Button.setFocusable(true);
                qualityGroup.getChildAt(0).setAlpha(1.0f);
            } else {
                qualityGroup.getChildAt(0).setClickable(false);
                qualityGroup.getChildAt(0).setAlpha(0.4f);
                // A quality with a missing or blank URL shows at 0.4 alpha in black and cannot be
                // clicked.
                quality480Button.setTextColor(Color.BLACK);
            }
            if (streamUrls.has("720p") && streamUrls.getString("720p").trim().length() != 0) {
                qualityGroup.getChildAt(1).setClickable(true);
                quality720Button.setTextColor(Color.GREEN);
                quality720Button.setFocusable(true);
                qualityGroup.getChildAt(1).setAlpha(1.0f);
            } else {
                qualityGroup.getChildAt(1).setClickable(false);
                qualityGroup.getChildAt(1).setAlpha(0.4f);
                quality720Button.setTextColor(Color.BLACK);
            }
            if (streamUrls.has("1080p") && streamUrls.getString("1080p").trim().length() != 0) {
                qualityGroup.getChildAt(2).setClickable(true);
                quality1080Button.setTextColor(Color.GREEN);
                quality1080Button.setFocusable(true);
                qualityGroup.getChildAt(2).setAlpha(1.0f);
            } else {
                qualityGroup.getChildAt(2).setClickable(false);
                qualityGroup.getChildAt(2).setAlpha(0.4f);
                quality1080Button.setTextColor(Color.BLACK);
            }
            if (streamUrls.has("4k") && streamUrls.getString("4k").trim().length() != 0) {
                qualityGroup.getChildAt(3).setClickable(true);
                quality4kButton.setTextColor(Color.GREEN);
                quality4kButton.setFocusable(true);
                qualityGroup.getChildAt(3).setAlpha(1.0f);
            } else {
                qualityGroup.getChildAt(3).setClickable(false);
                qualityGroup.getChildAt(3).setAlpha(0.4f);
                quality4kButton.setTextColor(Color.BLACK);
            }

            // The default choice goes from 4k to 1080p, 720p and 480p. For
            // {"480p":"a","720p":"b","1080p":" "} the blank 1080p is skipped, 720p is checked and
            // streamUrl becomes "b". check also fires the listener above, which sets the same
            // value.
            if (streamUrls.has("4k") && streamUrls.getString("4k").trim().length() > 0) {
                qualityGroup.check(R.id.btn_4k);
                streamUrl = streamUrls.getString("4k");
            } else if (streamUrls.has("1080p") && streamUrls.getString("1080p").trim().length() > 0) {
                qualityGroup.check(R.id.btn_1080p);
                streamUrl = streamUrls.getString("1080p");
            } else if (streamUrls.has("720p") && streamUrls.getString("720p").trim().length() > 0) {
                qualityGroup.check(R.id.btn_720p);
                streamUrl = streamUrls.getString("720p");
            } else if (streamUrls.has("480p") && streamUrls.getString("480p").trim().length() > 0) {
                qualityGroup.check(R.id.btn_480p);
                streamUrl = streamUrls.getString("480p");
            }
        } catch (Exception e) {
            // The catch also covers a null streamUrls and only logs the error, leaving the buttons
            // as far as they got.
            Log.i("URLS ERROR", "" + e.toString());
        }

    }

    /**
     * Fetches every comment for seriesId and rebuilds the comments list from the reply. It is
     * called only from onCreate.
     */
    private void loadComments() {
        JSONObject params = new JSONObject();
        try {
            params.put("mode", "comment_get");
            params.put("for", "series");
            params.put("series_id", seriesId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.getInstance().request(params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // The list is cleared before parsing. If the "comments" array is missing, the list
                // stays empty, and the adapter is still notified below.
                comments.clear();
                try {
                    JSONArray commentsJson = response.getJSONArray("comments");
                    for (int i =0;i<commentsJson.length();i++){
                        try {
                            JSONObject commentData = commentsJson.getJSONObject(i);
                            CommentData data = new CommentData();
                            data.name = commentData.getString("name");
                            data.comment = commentData.getString("comment");
                            data.date = commentData.getString("dtime");
                            // Any entry missing name, comment, dtime or rating is skipped, and the
                            // entries after it are still added.
                            data.rating = commentData.getDouble("rating");
                            comments.add(data);
                        }catch (JSONException e){
                            e.printStackTrace();
                        }

                    }
                    // Nested scrolling is off, so the list gets a fixed height of 300 px per entry
                    // in the JSON array, skipped entries included. For 4 comments the height is
                    // 1200.
                    commentsList.getLayoutParams().height = commentsJson.length()*300;
                }catch (JSONException e){
                    e.printStackTrace();
                }
                commentAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(VolleyError error) {

            }
        });

    }


	/**
	 * Lists the entries of seriesList, using the side-list item layout.
	 */
	class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
			return createCategoryHolder(viewGroup, i);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
			bindCategory((CategoryViewHolder) viewHolder, i);
		}

		@Override
		public int getItemCount() {
			// seriesList is created in onCreate, so the count is never read from a null list.
			return seriesList.size();
		}


		public CategoryViewHolder createCategoryHolder(ViewGroup parent, int type) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.categories_side_list_item, parent,
					false);
			return new CategoryViewHolder(v);
		}

		public void bindCategory(CategoryViewHolder holder, int pos) {
			holder.bind(pos);
		}

	}

	/**
	 * Category row: shows the entry's name, and a tap opens SeriesEpisodesActivity with the name,
	 * image and categoryId of the entry at position.
	 */
	private class CategoryViewHolder extends RecyclerView.ViewHolder implements
			OnClickListener {
		private int position;
		private TextView nameText;
		private LinearLayout rootLayout;

		public CategoryViewHolder(View view) {
			super(view);
			nameText = (TextView) view.findViewById(R.id.txt_channel_name);
			rootLayout = (LinearLayout) view.findViewById(R.id.root);
			rootLayout.setOnClickListener(this);
		}

		public void bind(int pos) {
			nameText.setText(seriesList.get(pos).name);
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(SeriesActivity.this, SeriesEpisodesActivity.class);
			intent.putExtra("SERIES_NAME", seriesList.get(position).name);
			intent.putExtra("SERIES_IMAGE", seriesList.get(position).imageSource);
			intent.putExtra("SERIES_ID", seriesList.get(position).categoryId);
			startActivity(intent);
			// selectedSeason is set only after the other activity has been started.
			selectedSeason = position;
		}

	}


	/**
	 * Lists the seasons held in sessions.
	 */
	class SessionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
			return createSessionHolder(viewGroup, i);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
			bindSession((SessionViewHolder) viewHolder, i);
		}

		@Override
		public int getItemCount() {
			// sessions is replaced by details.getSeasons() in the details callback, which may
			// return null, so the count falls back to 0.
			if(sessions == null) {
				return 0;
			}
			else {
				return sessions.size();
			}
		}

		public SessionViewHolder createSessionHolder(ViewGroup parent, int type) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.session_list_item, parent,
					false);
			return new SessionViewHolder(v);
		}

		public void bindSession(SessionViewHolder holder, int pos) {
			holder.bind(pos);
		}

	}

	/**
	 * Season row: a tap swaps the shown episode list to that season and loads the first episode's
	 * streams.
	 */
	private class SessionViewHolder extends RecyclerView.ViewHolder implements
			OnClickListener {
		private int position;
		private TextView nameText;
		private LinearLayout rootLayout;

		public SessionViewHolder(View view) {
			super(view);
			nameText = (TextView) view.findViewById(R.id.txt_channel_name);
			rootLayout = (LinearLayout) view.findViewById(R.id.root);
			rootLayout.setOnClickListener(this);
		}

		public void bind(int pos) {
			nameText.setText(""+sessions.get(pos).getTitle());
			// The position is saved in bind, so onClick acts on the season this row shows now.
			position = pos;
		}

		@Override
		public void onClick(View v) {
			// The field now refers to the season's own list, and the notify below makes the
			// episode list redraw from it.
			episodes = sessions.get(position).getEpisodes();
			episodeAdapter.notifyDataSetChanged();
			selectedSeason = position;
			// The episode choice resets to the first episode. If the season has no episodes, no
			// request is made and streamUrls keeps the previous season's values.
			selectedEpisode = 0;
			if (episodes.size() > 0) {
				loadStreams(episodes.get(0).getId());
			}
		}

	}


	/**
	 * Lists the episodes of the current season, reusing the season row layout.
	 */
	class EpisodeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
			return createEpisodeHolder(viewGroup, i);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
			bindEpisode((EpisodeViewHolder) viewHolder, i);
		}

		@Override
		public int getItemCount() {
			return episodes.size();
		}

		public EpisodeViewHolder createEpisodeHolder(ViewGroup parent, int type) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.session_list_item, parent,
					false);
			return new EpisodeViewHolder(v);
		}

		public void bindEpisode(EpisodeViewHolder holder, int pos) {
			holder.bind(pos);
		}

	}

	/**
	 * Episode row: shows the title, and a tap selects the episode and loads its streams.
	 */
	private class EpisodeViewHolder extends RecyclerView.ViewHolder implements
			OnClickListener {
		private int position;
		private TextView nameText;
		private LinearLayout rootLayout;

		public EpisodeViewHolder(View view) {
			super(view);
			nameText = (TextView) view.findViewById(R.id.txt_channel_name);
			rootLayout = (LinearLayout) view.findViewById(R.id.root);
			rootLayout.setOnClickListener(this);
		}

		public void bind(int pos) {
			nameText.setText(""+episodes.get(pos).getTitle());
			position = pos;
		}

		@Override
		public void onClick(View v) {
			// The episode name changes at once, while episodeTitleText only changes when the
			// stream reply arrives.
			episodeNameText.setText(episodes.get(position).getTitle());
			// Must be set before loadStreams, because the reply is dropped unless the selected
			// episode's id still matches the requested id.
			selectedEpisode = position;
			loadStreams(episodes.get(position).getId());
		}

	}
	/**
	 * The details callback uses likeButton, dislikeButton, trailerButton and qualityGroup, which
	 * are assigned further down, so that callback must not run before this method returns.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_series);
		appController = VolleyManager.getInstance();

        setupToolbar();

		seriesList = new ArrayList<Category>();
		posterImage = (NetworkImageView) findViewById(R.id.img_movie);
		titleText = (TextView) findViewById(R.id.txt_title);
		durationText = (TextView) findViewById(R.id.txt_duration);
		genreText = (TextView) findViewById(R.id.txt_genre);
		castText = (TextView) findViewById(R.id.txt_cast);
		rateText = (TextView) findViewById(R.id.txt_rate);
		descriptionText = (TextView) findViewById(R.id.txt_desc);
		dateText = (TextView) findViewById(R.id.txt_date);
		episodeNameText = (TextView) findViewById(R.id.txt_episode_name);
		episodeTitleText = (TextView) findViewById(R.id.txt_episode_title);
		rateButton = (Button) findViewById(R.id.btn_rate);
		downloadButton = (Button) findViewById(R.id.btn_download);
		favoriteButton = (Button) findViewById(R.id.btn_favorite);
		backgroundImage = (ImageView) findViewById(R.id.img_background);
		// The id defaults to -1 when the launching intent has no SERIES_ID extra.
		seriesId = getIntent().getIntExtra("SERIES_ID", -1);
		getIntent().getIntExtra("SERIES_PARENT_ID", -1);
		// Shows the intent's image and title until the details arrive and replace them.
		posterImage.setImageUrl(getIntent().getStringExtra("SERIES_IMAGE_URL"), VolleyManager.getInstance().getImageLoader());
		titleText.setText(getIntent().getStringExtra("SERIES_TITLE"));
		rateButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                showCommentDialog();
			}
		});

		favoriteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Favorites are keyed by seriesId in MyApplication.settings. Each tap toggles the
				// entry and relabels the button.
				if (!MyApplication.settings.isSeriesFavorite(seriesId)) {
					SeriesDetails details = new SeriesDetails();
					details.setId(seriesId);
					details.setTitle(getIntent().getStringExtra("SERIES_TITLE"));
                    details.setImageUrl(getIntent().getStringExtra("SERIES_IMAGE_URL"));
					MyApplication.settings.insertSeriesFavorite(details);
					favoriteButton.setText("Unfavorite");
				}else {
					MyApplication.settings.removeSeriesFavorite(seriesId);
                    favoriteButton.setText("Favorite");
				}
			}
		});
		if (MyApplication.settings.isSeriesFavorite(seriesId)){
			favoriteButton.setText("UNFAVORITE");
		}
		seriesList = new ArrayList<Category>();
		categoriesList = (RecyclerView) findViewById(R.id.rv_movies);
		categoriesList.setLayoutManager(new LinearLayoutManager(this));
		categoryAdapter = new CategoryAdapter();
		categoriesList.setAdapter(categoryAdapter);

		sessions = new ArrayList<Season>();
		episodes = new ArrayList<Episode>();
		sessionsList = (RecyclerView) findViewById(R.id.rv_sessions);
		episodesList = (RecyclerView) findViewById(R.id.rv_episodes);
		sessionsList.setLayoutManager(new LinearLayoutManager(this));
		episodesList.setLayoutManager(new LinearLayoutManager(this));
		sessionAdapter = new SessionAdapter();
		episodeAdapter = new EpisodeAdapter();
		sessionsList.setAdapter(sessionAdapter);
		episodesList.setAdapter(episodeAdapter);
		// Handles mouse wheel scrolling. A negative vertical axis value scrolls 50 px down and any
		// other value scrolls 50 px up. Returning true consumes every generic motion event,
		// pointer-class or not.
		episodesList.setOnGenericMotionListener(new View.OnGenericMotionListener() {
			@Override
			public boolean onGenericMotion(View v, MotionEvent event) {
				if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) {
					if (event.getAction() == MotionEvent.ACTION_SCROLL) {
						if (event.getAxisValue(MotionEvent.AXIS_VSCROLL) < 0.0f) {
							episodesList.scrollBy(0, 50);
						} else {
							episodesList.scrollBy(0, -50);
						}
					}
				}

				return true;
			}
		});

		// Same wheel handling as the episode list, applied to the season list.
		sessionsList.setOnGenericMotionListener(new View.OnGenericMotionListener() {
			@Override
			public boolean onGenericMotion(View v, MotionEvent event) {
				if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) {
					if (event.getAction() == MotionEvent.ACTION_SCROLL) {
						if (event.getAxisValue(MotionEvent.AXIS_VSCROLL) < 0.0f) {
							sessionsList.scrollBy(0, 50);
						} else {
							sessionsList.scrollBy(0, -50);
						}
					}
				}

				return true;
			}
		});
		// All quality buttons
		quality480Button = (RadioButton) findViewById(R.id.btn_480p);
		// These lookups happen before the details request is made, so setupQualityButtons can use
		// the button fields.
		quality720Button = (RadioButton) findViewById(R.id.btn_720p);
		quality1080Button = (RadioButton) findViewById(R.id.btn_1080p);
		quality4kButton = (RadioButton) findViewById(R.id.btn_4k);

        // On Series Details Loaded ...
		MovieRepository repository = new MovieRepository();
		repository.setSeriesListener(new MovieRepository.OnSeriesDetailsListener() {
			@Override
			public void onSeriesDetailsLoaded(SeriesDetails details) {
                // Kept in a field because the play button and the expand toggles read it later.
                seriesDetails = details;
                sessions = details.getSeasons();
				posterImage.setImageUrl(seriesDetails.getImageUrl(), appController.getImageLoader());
				titleText.setText(seriesDetails.getTitle());
                // A description longer than 30 characters after trimming shows only its first 30
                // characters plus " ...more". Each tap switches between that and the full text
                // plus " ...less". A 45-character text shows 30 characters until tapped.
                if (seriesDetails.getDescription().trim().length()>30) {
                    descriptionText.setText(seriesDetails.getDescription().trim().substring(0, 30) + " ...more");
                    descriptionText.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (descriptionExpanded) {
                                descriptionText.setText(seriesDetails.getDescription().trim().substring(0, 30) + " ...more");
                                descriptionExpanded = false;
                            } else {
                                descriptionText.setText(seriesDetails.getDescription() + " ...less");
                                descriptionExpanded = true;
                            }
                        }
                    });
                }else {
                    descriptionText.setText(seriesDetails.getDescription());
                }
                // The cast text uses the same 30-character truncation and tap toggle as the
                // description.
                if (seriesDetails.getCast().trim().length()>30) {
				    castText.setText(seriesDetails.getCast().trim().substring(0, 30) + " ...more");
                    castText.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (castExpanded) {
                                castText.setText(seriesDetails.getCast().trim().substring(0, 30) + " ...more");
                                castExpanded = false;
                            }else {
                                castText.setText(seriesDetails.getCast() + " ...less");
                                castExpanded = true;
                            }
                        }
                    });
                }else {
                    castText.setText(seriesDetails.getCast());
                }
				dateText.setText(seriesDetails.getDate());
				rateText.setText(""+seriesDetails.getRating());
				trailerId = seriesDetails.getTrailerId();
                likeCount = seriesDetails.getLikes();
                dislikeCount = seriesDetails.getDislikes();
                likeButton.setText(""+likeCount);
                dislikeButton.setText(""+dislikeCount);
                // The trailer button is made visible only for a non-empty trailer id. Otherwise it
                // keeps its layout visibility.
                if (trailerId != null && trailerId.length()>0){
                    trailerButton.setVisibility(View.VISIBLE);
                }

				// With no seasons the episode list is emptied, and the adapters are not notified
				// in this branch.
				if(sessions == null || sessions.size()==0) {
                    episodes = new ArrayList<Episode>();
                    Toast.makeText(SeriesActivity.this, "NO Sessions yet.", Toast.LENGTH_SHORT).show();
				}else{
                    // The last season is shown first. With 3 seasons selectedSeason becomes 2, and
                    // the video title reads "Season 3".
                    selectedSeason = sessions.size()-1;
                    episodes = sessions.get(selectedSeason).getEpisodes();
					if(episodes == null || episodes.size()==0){
                        // When the last season has no episodes, sessions is emptied so no season
                        // rows are counted.
                        sessions = new ArrayList<Season>();
                        Toast.makeText(SeriesActivity.this, "NO Episodes yet.", Toast.LENGTH_SHORT).show();
					}else {
                        sessionAdapter.notifyDataSetChanged();
                        episodeAdapter.notifyDataSetChanged();
                        // Loads the streams for the first episode so the quality buttons and
                        // streamUrl are ready before play.
                        loadStreams(episodes.get(0).getId());
                    }
                }
			}
		});
		// The request starts only after the listener above is in place.
		repository.loadSeriesDetails(seriesId);



		// Play Button listeners
		qualityGroup = (SegmentedGroup) findViewById(R.id.segmented);
		playButton = (Button) findViewById(R.id.btn_play);
		downloadButton = (Button) findViewById(R.id.btn_download);
		trailerButton = (Button) findViewById(R.id.btn_play_trailer);
		// Player choice lives in the separate "diptv" preferences. It is read once, so a change
		// takes effect the next time this screen is created.
		SharedPreferences settings = getSharedPreferences("diptv", Context.MODE_APPEND);
		final int defaultPlayer = settings.getInt("DEFAULT_PLAYER", 1);
		playButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// nothing to play before the series is loaded, or when it has no episodes
				if (episodes.size() == 0) {
					return;
				}
				Intent intent = new Intent(getApplicationContext(), MovieExoVideoActivity.class);
				// A value of 0 picks MovieExoVideoActivity and 1 (the default) picks
				// VlcVideoActivity. Any other value keeps the Exo intent created above.
				switch (defaultPlayer) {
					case 0:
						intent = new Intent(getApplicationContext(), MovieExoVideoActivity.class);
						break;
					case 1:
						intent = new Intent(getApplicationContext(), VlcVideoActivity.class);
						break;
				}
				intent.putExtra("MODE", 1);
				// selectedEpisode indexes the current episodes list, which a season tap may have
				// switched to another season.
				intent.putExtra("MOVIE_ID", episodes.get(selectedEpisode).getId());
				intent.putExtra("MOVIE_URL", streamUrl);
                intent.putExtra("SUBTITLE_URL", subtitleUrl);
				intent.putExtra("POSTER_URL", seriesDetails.getImageUrl());
				// With selectedSeason 2 and selectedEpisode 0 the title reads "<title> | Season 3
				// | Episode 1".
				intent.putExtra("VIDEO_TITLE", seriesDetails.getTitle() + " | Season "+(selectedSeason+1) + " | Episode "+(selectedEpisode+1));
				startActivity(intent);
			}
		});

		downloadButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(SeriesActivity.this, "This feature will be available soon.", Toast.LENGTH_SHORT).show();
			}
		});

		trailerButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				try {
					// First tries the vnd.youtube scheme. If no app can handle it, startActivity
					// throws and the same id is opened as a web URL instead.
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:"
							+ trailerId));
					final Intent webIntent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("http://www.youtube.com/watch?v=" + trailerId));
					try {
						startActivity(i);
					} catch (final Exception e) {
						startActivity(webIntent);
					}
				} catch (final Exception e) {
					Log.e("ERROR", e.getMessage());
				}
			}

		});
		// Fetches the intent's image a second time and draws a blurred copy into backgroundImage.
		// Any blur failure is ignored, and a load error shows a toast.
		appController.getImageLoader().get(getIntent().getStringExtra("SERIES_IMAGE_URL"), new ImageLoader.ImageListener() {
			@Override
			public void onResponse(final ImageLoader.ImageContainer imageContainer, boolean isImmediate) {
				try {
					jp.wasabeef.blurry.Blurry.with(SeriesActivity.this)
							.from(imageContainer.getBitmap())
							.into(backgroundImage);

				}catch (Exception e){

				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				Toast.makeText(SeriesActivity.this, "error", Toast.LENGTH_SHORT).show();
			}

		});

        // Liked Disliked Handlings
        likeButton = (Button) findViewById(R.id.btn_like);
        dislikeButton = (Button) findViewById(R.id.btn_dislike);
        likeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                // Liked ids are stored as a comma-separated string such as "12,40". Splitting it
                // and trimming each id finds "40" when seriesId is 40, which stops a second like.
                String likedIds = getSharedPreferences("sp", Context.MODE_APPEND).getString("LIKED_SERIES", "");
                if (likedIds.trim().length()>0){
                    String[] likedIdsSplit = likedIds.split(",");
                    for (String id:likedIdsSplit){
                        if (id.trim().equals(""+seriesId)){
                            Toast.makeText(SeriesActivity.this, "You already liked this series", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                }
                JSONObject params = new JSONObject();
                try {
                    params.put("mode", "likes");
                    params.put("for", "series");
                    params.put("series_id", seriesId);
                    params.put("op", "add");


                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The button is disabled while the request runs so repeated taps send nothing. The
                // error callback enables it again.
                likeButton.setEnabled(false);
                ApiClient.getInstance().request(params, new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // After a successful like, both buttons stay disabled for the rest of this
                        // screen, and the count is raised locally without re-reading the server.
                        dislikeButton.setEnabled(false);
                        likeButton.setEnabled(false);
                        likeCount++;
                        likeButton.setText(""+likeCount);
                        // The stored list is read again here, at success time, so the id is
                        // appended to the latest value. An empty list becomes just the id.
                        String likedIds = getSharedPreferences("sp", Context.MODE_APPEND).getString("LIKED_SERIES", "");
                        if (likedIds.trim().length()==0) {
                            likedIds = ""+seriesId;
                        }else {
                            likedIds+=","+seriesId;
                        }
                        getSharedPreferences("sp", Context.MODE_APPEND).edit().putString("LIKED_SERIES", likedIds).apply();
                    }

                    @Override
                    public void onError(VolleyError error) {
                        likeButton.setEnabled(true);

                    }
                });
            }

        });

        // Works like the like button, but sends mode "dislikes" and keeps its ids under
        // DISLIKED_SERIES.
        dislikeButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View v) {
                String dislikedIds = getSharedPreferences("sp", Context.MODE_APPEND).getString("DISLIKED_SERIES", "");
                if (dislikedIds.trim().length()>0){
                    String[] dislikedIdsSplit = dislikedIds.split(",");
                    for (String id:dislikedIdsSplit){
                        if (id.trim().equals(""+seriesId)){
                            Toast.makeText(SeriesActivity.this, "You already disliked this series", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                }
                JSONObject params = new JSONObject();
                try {
                    params.put("mode", "dislikes");
                    params.put("for", "series");
                    params.put("series_id", seriesId);
                    params.put("op", "add");


                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The dislike button is disabled while the request runs, and the error callback
                // enables it again.
                dislikeButton.setEnabled(false);
                ApiClient.getInstance().request(params, new ApiClient.ApiCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        dislikeButton.setEnabled(false);
                        likeButton.setEnabled(false);
                        dislikeCount++;
                        dislikeButton.setText(""+dislikeCount);
                        String dislikedIds = getSharedPreferences("sp", Context.MODE_APPEND).getString("DISLIKED_SERIES", "");
                        if (dislikedIds.trim().length()==0) {
                            dislikedIds = ""+seriesId;
                        }else {
                            dislikedIds+=","+seriesId;
                        }
                        // The id is appended to the stored list just as for likes, so the next tap
                        // on this series is stopped.
                        getSharedPreferences("sp", Context.MODE_APPEND).edit().putString("DISLIKED_SERIES", dislikedIds).apply();
                    }

                    @Override
                    public void onError(VolleyError error) {
                        dislikeButton.setEnabled(true);

                    }
                });
            }

        });
        // Load comments
        commentsList = (RecyclerView) findViewById(R.id.rv_comments);
        // Nested scrolling is turned off, so the list's height is set explicitly in loadComments.
        commentsList.setNestedScrollingEnabled(false);
        comments = new ArrayList<>();
        commentsLayoutManager = new LinearLayoutManager(this);
        commentAdapter = new CommentAdapter();
        commentsList.setLayoutManager(commentsLayoutManager);
        commentsList.setAdapter(commentAdapter);
        // Comments load once per creation of the screen. postComment does not reload them.
        loadComments();

    }
	/**
	 * Target of the blurred background image. It is assigned in onCreate before the image request
	 * is made.
	 */
	ImageView backgroundImage;

    /**
     * One parsed comment. rating is read as a double from the reply.
     */
    class CommentData {
	    public String name, comment, date;
	    public double rating;
    }


    /**
     * Lists the entries of comments, which loadComments fills.
     */
    class CommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return createCommentHolder(viewGroup, i);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            bindComment((CommentViewHolder) viewHolder, i);
        }

	    @Override
	    public int getItemCount() {
            Log.i("Items Count: ", ""+comments.size());
	        return comments.size();
	    }


	    public CommentViewHolder createCommentHolder(ViewGroup parent, int type) {
	        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        View v = inflater.inflate(R.layout.comments_list_item, parent,
	                false);
	        return new CommentViewHolder(v);
	    }

	    public void bindComment(CommentViewHolder holder, int pos) {
	        holder.bind(pos);
	    }

	}

    /**
     * Comment row that shows the name, text, date and rating of one entry.
     */
    class CommentViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener {
        private int position;
        private TextView nameText, commentText, dateText;
        private AppCompatRatingBar ratingBar;


        public CommentViewHolder(View view) {
            super(view);
            nameText = (TextView) view.findViewById(R.id.txt_name);
            commentText = (TextView) view.findViewById(R.id.txt_comment);
            dateText = (TextView) view.findViewById(R.id.txt_date);
            ratingBar = (AppCompatRatingBar) view.findViewById(R.id.rating_bar);
        }

	    public void bind(int pos) {
	        position = pos;
	        nameText.setText(comments.get(pos).name);
	        commentText.setText(comments.get(pos).comment);
	        dateText.setText(comments.get(pos).date);
	        // The double rating is narrowed to float for the rating bar.
	        ratingBar.setRating((float) comments.get(pos).rating);
	    }


        @Override
        public void onClick(View view) {

        }
    }

	/**
	 * Called first in onCreate so the toolbar becomes the action bar before the other views are
	 * wired. Its navigation click does nothing.
	 */
	public void setupToolbar() {
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		mToolbar.setTitle(R.string.app_name);
		setSupportActionBar(mToolbar);
		mToolbar.setNavigationIcon(R.drawable.ic_logo);
		mToolbar.setNavigationOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});
	}



}
