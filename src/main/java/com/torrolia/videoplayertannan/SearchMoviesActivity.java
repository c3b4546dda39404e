/*
 * Shows a search field in the toolbar and lists the movies or series whose titles match what the
 * user types. Each text change calls searchMovies, which sends the text to ApiClient with a mode
 * taken from the SERIES_SEARCH intent extra, and the reply refills the shared movies list that
 * MovieAdapter and MovieViewHolder read. Replies for text that is no longer in the field are
 * dropped, so a late answer cannot replace newer results. Tapping a row opens MovieDetailsActivity
 * or SeriesActivity, again chosen by seriesSearch, and passes along the item's id, title and
 * image. onCreate must create movies and adapter before the menu's listener can start a search,
 * because the reply callback uses both.
 */
package com.torrolia.videoplayertannan;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchMoviesActivity extends android.support.v7.app.AppCompatActivity {

    private VolleyManager volleyManager;
    private com.android.volley.RequestQueue requestQueue;
    UrlConfig serverUrls;

    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private MovieAdapter adapter;
    private List<MovieItem> movies;

    /**
     * Read once from the intent in onCreate; it picks the request mode, and the activity a tap
     * opens.
     */
    boolean seriesSearch = false;

    private SearchView searchView;      // Element for search

    /**
     * Builds the request body {"mode": movies_list or series_list, "search": keyword} and hands it
     * to ApiClient; the reply arrives later in onSuccess, which needs keyword to match the field.
     */
    private void searchMovies(String keyword){
        String mode = "movies_list";
        if (seriesSearch){
            mode = "series_list";
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("mode",mode);
            jsonObject.put("search",keyword);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.getInstance().search(jsonObject, new ApiClient.ApiArrayCallback() {
            @Override
            public void onError(com.android.volley.VolleyError error) {

            }

            @Override
            public void onSuccess(JSONArray response) {
                Log.e("SEARCH",""+response.toString());
                // For example, typing "ba" and then "bat" sends two requests; if the "ba" reply
                // arrives while the field shows "bat", it is ignored and the list keeps the "bat"
                // results. With no SearchView, every reply is accepted.
                if (searchView != null && !keyword.equals(searchView.getQuery().toString())){
                    return;// the reply to an older text, which has been typed over since
                }
                try {
                    // Cleared before parsing so that the list holds only the latest reply, not
                    // results from earlier queries.
                    movies.clear();
                    // Both branches read the same keys (id, title, icon) into MovieItem; only the
                    // mode sent decides what kind of item comes back.
                    if (!seriesSearch){
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject current = response.getJSONObject(i);
                            MovieItem movieItem = new MovieItem();
                            movieItem.id = current.getInt("id");
                            movieItem.title = current.getString("title");
                            movieItem.icon = current.getString("icon");
                            movies.add(movieItem);
                        }
                    }else {
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject current = response.getJSONObject(i);
                            MovieItem movieItem = new MovieItem();
                            movieItem.id = current.getInt("id");
                            movieItem.title = current.getString("title");
                            movieItem.icon = current.getString("icon");
                            movies.add(movieItem);
                        }
                    }
                    // The adapter reads movies directly, so it must be told after the list has
                    // been replaced.
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // Runs right after the request is queued, before any reply has arrived.
        Log.i("OSD Service","Function");
    }

    public void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.app_name);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_movies);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Get volley Request Queue
        volleyManager = VolleyManager.getInstance();
        requestQueue = volleyManager.getRequestQueue();
        serverUrls = new UrlConfig();

        movies = new ArrayList<>();

        setupToolbar();

        recyclerView = (RecyclerView) findViewById(R.id.rv_movies);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new MovieAdapter();
        recyclerView.setAdapter(adapter);
        // Searches start only from the menu's text listener, so this flag is set before any
        // request goes out.
        seriesSearch = getIntent().getBooleanExtra("SERIES_SEARCH",false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_afchannels, menu);

        // Get the SearchView and config it
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        // Stays null when the menu has no search item; onSuccess then accepts every reply.
        searchView = null;
        if (searchItem != null) {
            searchView = (SearchView) searchItem.getActionView();

            // Makes the typed query text white.
            TextView textView = (TextView) searchView.findViewById(R.id.search_src_text);
            textView.setTextColor(Color.WHITE);
            // Stops the keyboard from taking over the whole screen, so the list stays visible
            // while typing.
            searchView.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
        }

        if (searchView != null) {
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returns true without searching, because every change to the text has already
                    // sent a request.
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // A cleared field sends no request, so the results from the last non-empty
                    // text stay on screen.
                    if("".equals(newText)){
                        return true;
                    }
                    searchMovies( newText);
                    return true;
                }
            });
            searchView.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
        }
        return true;
    }

    /**
     * Has no data of its own; its size and rows come from the activity's movies list.
     */
    class MovieAdapter extends RecyclerView.Adapter<MovieViewHolder> {

        @Override
        public MovieViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return myCreateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(MovieViewHolder holder, int position) {
            myBindViewHolder(holder,position);
        }

        @Override
        public int getItemCount() {
            return  movies.size();
        }



        public void myBindViewHolder(MovieViewHolder holder, int position)       {
            holder.bind(position);
        }
        public MovieViewHolder myCreateViewHolder(ViewGroup viewGroup, int viewType) {
            LayoutInflater inflater = (LayoutInflater)  getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            // Inflated without attaching to the parent, because RecyclerView adds the row itself.
            View view = inflater.inflate( R.layout.categories_side_list_item, viewGroup, false );
            return new MovieViewHolder(view);
        }


    }
    /**
     * Stores the row's position at bind time so a tap can look up the matching movies entry.
     */
    private class MovieViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private int position;
        private TextView titleView;
        private LinearLayout rootLayout;
        public MovieViewHolder(View root) {
            super(root);
            titleView = (TextView) root.findViewById(R.id.txt_channel_name);
            rootLayout = (LinearLayout) root.findViewById(R.id.root);
            rootLayout.setOnClickListener(this);
        }

        public void bind(int position) {
            this.position = position;
            titleView.setText(movies.get(position).title);
        }

        /**
         * Movies go to MovieDetailsActivity with MOVIE_ID, MOVIE_TITLE, MOVIE_IMAGE_URL and
         * MOVIE_URL; series go to SeriesActivity with SERIES_ID, SERIES_TITLE and
         * SERIES_IMAGE_URL.
         */
        @Override
        public void onClick(View v) {
            Intent intent;
            String extraKey;
            String extraValue;
            if (!seriesSearch){
                intent = new Intent( SearchMoviesActivity.this, MovieDetailsActivity.class );
                intent.putExtra("MOVIE_ID",movies.get(position).id);
                intent.putExtra("MOVIE_TITLE",movies.get(position).title);
                intent.putExtra("MOVIE_IMAGE_URL",movies.get(position).icon);
                extraKey = "MOVIE_URL";
                extraValue = movies.get(position).extraInfo;
            }else {
                intent = new Intent( SearchMoviesActivity.this, SeriesActivity.class );
                intent.putExtra("SERIES_ID",movies.get(position).id);
                intent.putExtra("SERIES_TITLE",movies.get(position).title);
                extraKey = "SERIES_IMAGE_URL";
                extraValue = movies.get(position).icon;

            }
            // Adds the one extra whose key and value depend on the branch above.
            intent.putExtra(extraKey,extraValue);
            startActivity( intent );
        }
    }
}
