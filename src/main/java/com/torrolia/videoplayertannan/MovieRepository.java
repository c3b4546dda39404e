/*
 * Fetches movie and series data from a server, parses the JSON replies into Category, MovieItem
 * and SeriesDetails objects, and hands them to the matching registered listener. Most load methods
 * send a mode-keyed JSON parameter object through ApiClient. loadAllMovies and
 * requestMovieSubcategories instead build a GET URL and queue a Volley request directly. Replies
 * arrive later, and listeners are read when a reply is parsed, not when the load starts. The three
 * category parsers share one items list and mark an entry locked when its id appears in the
 * LOCKED_MOVIES string that LockPackagesDialog writes.
 */
package com.torrolia.videoplayertannan;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MovieRepository {
    /**
     * These lists are filled by parseFilters and are public. Each filter reply clears and refills
     * both lists in place, so callers holding a reference see the new values.
     */
    public List<String> genres = new ArrayList<>();
    public List<String> years = new ArrayList<>();
    /**
     * All three category parsers share this list, and it is passed to the categories listener as
     * this same instance. The next category or series parse clears and refills the list the
     * listener already received.
     */
    private List<Category> items = new ArrayList<>();
    /**
     * Supplies the base URL for the two requests that are built by hand.
     */
    private final UrlConfig serverConfig = new UrlConfig();
    private OnCategoriesListener categoriesListener;
    private OnFiltersListener filtersListener;
    private OnMovieListListener movieListListener;
    private OnSeriesDetailsListener seriesListener;

    /**
     * Each array element is parsed on its own. An element missing any field read here is logged
     * and skipped, so a reply of five entries where one lacks view_order yields four items.
     * extraInfo is not filled. With no listener registered, the result is dropped.
     */
    private void parseMovies(JSONArray response) {
        Log.e("MOVIES", "" + response.toString());
        List<MovieItem> movieItems = new ArrayList<>();
        for (int i = 0; i < response.length(); i++) {
            JSONObject object = null;
            try {
                object = response.getJSONObject(i);
                MovieItem item = new MovieItem();
                item.id = object.getInt("id");
                item.catId = object.getInt("catid");
                item.title = object.getString("title");
                item.icon = object.getString("icon");
                item.viewOrder = object.getInt("view_order");
                movieItems.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (movieListListener != null) {
            movieListListener.onMoviesLoaded(movieItems);
        }
    }

    /**
     * The required fields are read in order inside one try block, so the first missing one stops
     * parsing while the listener still gets a partly filled item. For example, a reply without
     * "cast" leaves cast, date, trailer, likes, rating and seasons unset.
     */
    private void parseSeriesDetails(JSONObject response) {
        Log.e("SERIES", "" + response.toString());
        SeriesDetails item = new SeriesDetails();
        try {
            item.setId(response.getInt("id"));
            item.setTitle(response.getString("title"));
            item.setImageUrl(response.getString("icon"));
            item.setDescription(response.getString("plot"));
            item.setCast(response.getString("cast"));
            item.setDate(response.getString("date"));
            item.setTrailerId(response.getString("trailer"));
            // Likes and dislikes are optional and are skipped silently if missing or not numeric.
            // Likes may already be set when only dislikes fails.
            try {
                item.setLikes(response.getInt("likes"));
                item.setDislikes(response.getInt("dislikes"));
            } catch (Exception ex) {

            }
            // The rating is optional in the same way and may be fractional, hence getDouble.
            try {
                item.setRating(response.getDouble("rate"));
            } catch (Exception ex) {

            }
            List<Season> seasons = new ArrayList<>();
            // Every season needs an episodes array. A season or episode missing a field jumps to
            // the outer catch, so setSeasons is never reached and the seasons parsed before it are
            // lost.
            JSONArray array = response.getJSONArray("seasons");
            for (int i = 0; i < array.length(); i++) {
                JSONObject sObject = array.getJSONObject(i);
                Season season = new Season();
                season.setId(sObject.getInt("id"));
                season.setTitle(sObject.getString("title"));

                List<Episode> episodes = new ArrayList<>();
                JSONArray epArray = sObject.getJSONArray("episodes");
                for (int j = 0; j < epArray.length(); j++) {
                    JSONObject epObject = epArray.getJSONObject(j);
                    Episode episode = new Episode();
                    episode.setId(epObject.getInt("id"));
                    episode.setTitle(epObject.getString("title"));
                    episodes.add(episode);
                }
                season.setEpisodes(episodes);
                seasons.add(season);
            }

            item.setSeasons(seasons);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        seriesListener.onSeriesDetailsLoaded(item);
    }

    /**
     * Rebuilds the shared items list from a movie category reply. The locked ids come from the
     * LOCKED_MOVIES string, and split drops the trailing empty piece, so "3,12," gives ["3","12"].
     * When nothing but whitespace is stored, the array stays null and every category starts
     * unlocked.
     */
    private void parseMovieCategories(JSONArray response) {
        items.clear();
        SharedPreferences preferences = MyApplication.getAppContext().getSharedPreferences("MS", Context.MODE_APPEND);
        String lockedPackages = preferences.getString("LOCKED_MOVIES", "");
        String[] lockedItems = null;
        if (lockedPackages.trim().length() > 0) {
            lockedItems = lockedPackages.split(",");
        }
        for (int i = 0; i < response.length(); i++) {
            JSONObject object = null;
            try {
                object = response.getJSONObject(i);
                Category item = new Category();
                // cat_id is read first because the lock check needs it. A missing field anywhere
                // in the element still discards the whole element.
                item.categoryId = object.getInt("cat_id");
                item.lockFlag = 0;
                if (lockedItems != null) {
                    // Each category gets a linear scan of the locked ids. An entry that is not a
                    // number throws, and the catch ends the scan with lockFlag still 0. So with
                    // "3,x,7,", a category with id 7 stays unlocked.
                    try {
                        for (int j = 0; j < lockedItems.length; j++) {
                            if (Integer.parseInt(lockedItems[j]) == item.categoryId) {
                                item.lockFlag = 1;
                                break;
                            }
                        }
                    } catch (Exception ex) {

                    }
                }
                item.name = object.getString("cat_name");
                item.displayOrder = object.getInt("cat_order");
                item.parentCategoryId = object.getInt("parent_id");
                item.imageSource = object.getString("cat_icon");
                items.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (categoriesListener != null) {
            categoriesListener.onCategoriesLoaded(items);
        }
    }

    /**
     * genres is refilled before years is read. If "years" is missing, genres already holds the new
     * values and years has just been cleared, but the listener is not called. A bad element in
     * either array likewise skips the listener call.
     */
    private void parseFilters(JSONObject response) {
        try {
            genres.clear();
            JSONArray array = response.getJSONArray("genres");
            for (int i = 0; i < array.length(); i++) {
                genres.add(array.getString(i));
            }

            years.clear();
            array = response.getJSONArray("years");
            for (int i = 0; i < array.length(); i++) {
                years.add(array.getString(i));
            }
            filtersListener.onFiltersLoaded(genres, years);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Series entries reuse the Category shape: id becomes categoryId, title the name, view_order
     * the display order, catid the parent id and icon the image. The same LOCKED_MOVIES list
     * decides lockFlag, so series and category ids share one lock list.
     */
    private void parseSeriesItems(JSONArray response) {
        Log.e("SERIES", "" + response.toString());
        items.clear();
        SharedPreferences preferences = MyApplication.getAppContext().getSharedPreferences("MS", Context.MODE_APPEND);
        String lockedPackages = preferences.getString("LOCKED_MOVIES", "");
        String[] lockedItems = null;
        if (lockedPackages.trim().length() > 0) {
            lockedItems = lockedPackages.split(",");
        }

        for (int i = 0; i < response.length(); i++) {
            JSONObject object = null;
            try {
                object = response.getJSONObject(i);
                Category item = new Category();
                item.categoryId = object.getInt("id");
                item.lockFlag = 0;
                if (lockedItems != null) {
                    try {
                        for (int j = 0; j < lockedItems.length; j++) {
                            if (Integer.parseInt(lockedItems[j]) == item.categoryId) {
                                item.lockFlag = 1;
                                break;
                            }
                        }
                    } catch (Exception ex) {

                    }
                }
                item.name = object.getString("title");
                item.displayOrder = object.getInt("view_order");
                item.parentCategoryId = object.getInt("catid");
                item.imageSource = object.getString("icon");
                items.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (categoriesListener != null) {
            categoriesListener.onCategoriesLoaded(items);
        }
    }

    /**
     * Uses the same field mapping and lock check as parseMovieCategories, applied to a series
     * category reply and reported through the same categories listener.
     */
    private void parseSeriesCategories(JSONArray response) {
        Log.e("SERIES", "" + response.toString());
        items.clear();
        SharedPreferences preferences = MyApplication.getAppContext().getSharedPreferences("MS", Context.MODE_APPEND);
        String lockedPackages = preferences.getString("LOCKED_MOVIES", "");
        String[] lockedItems = null;
        if (lockedPackages.trim().length() > 0) {
            lockedItems = lockedPackages.split(",");
        }
        for (int i = 0; i < response.length(); i++) {
            JSONObject object = null;
            try {
                object = response.getJSONObject(i);
                Category item = new Category();
                item.categoryId = object.getInt("cat_id");
                item.lockFlag = 0;
                if (lockedItems != null) {
                    try {
                        for (int j = 0; j < lockedItems.length; j++) {
                            if (Integer.parseInt(lockedItems[j]) == item.categoryId) {
                                item.lockFlag = 1;
                                break;
                            }
                        }
                    } catch (Exception ex) {

                    }
                }
                item.name = object.getString("cat_name");
                item.displayOrder = object.getInt("cat_order");
                item.parentCategoryId = object.getInt("parent_id");
                item.imageSource = object.getString("cat_icon");
                items.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (categoriesListener != null) {
            categoriesListener.onCategoriesLoaded(items);
        }
    }

    /**
     * A parent of "all" requests every movie category. Errors are only logged, and the listener is
     * not called.
     */
    public void loadMovieCategories() {
        JSONObject params = new JSONObject();
        try {
            params.put("mode", "movies_cat");
            params.put("parent", "all");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.getInstance().request(params, new ApiClient.ApiArrayCallback() {
            @Override
            public void onSuccess(JSONArray response) {
                parseMovieCategories(response);
            }

            @Override
            public void onError(com.android.volley.VolleyError error) {
                Log.i("Movies Categories Err: ", "" + error.getMessage());
            }
        });
    }

    /**
     * Uses the same mode as loadMovieCategories with a numeric parent. Both replies land in the
     * same items list, so the listener ends up holding whichever reply was parsed last. Errors are
     * ignored.
     */
    public void loadMovieSubcategories(int parentId) {
        JSONObject params = new JSONObject();
        try {
            params.put("mode", "movies_cat");
            params.put("parent", parentId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.getInstance().request(params, new ApiClient.ApiArrayCallback() {
            @Override
            public void onSuccess(JSONArray response) {
                parseMovieCategories(response);
            }

            @Override
            public void onError(com.android.volley.VolleyError error) {
            }
        });
    }

    /**
     * Android's JSONObject.put removes the key when given a null value, so a null genre or year is
     * left out of the request rather than sent.
     */
    public void loadMoviesByFilter(int catId, String genre, String year) {
        JSONObject params = new JSONObject();
        try {
            params.put("mode", "movies_list");
            params.put("catid", catId);
            params.put("genre", genre);
            params.put("year", year);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.getInstance().request(params, new ApiClient.ApiArrayCallback() {
            @Override
            public void onSuccess(JSONArray response) {
                parseMovies(response);
            }

            @Override
            public void onError(com.android.volley.VolleyError error) {
            }
        });
    }

    public void setCategoriesListener(OnCategoriesListener categoriesListener) {
        this.categoriesListener = categoriesListener;
    }

    public void setFiltersListener(OnFiltersListener filtersListener) {
        this.filtersListener = filtersListener;
    }

    public void setMovieListListener(OnMovieListListener movieListListener) {
        this.movieListListener = movieListListener;
    }

    public void setSeriesListener(OnSeriesDetailsListener seriesListener) {
        this.seriesListener = seriesListener;
    }

    /**
     * Picks the MAC sent to the server. It tries the Wi-Fi address first, falls back to the wlan0
     * interface when that is null or the fixed placeholder value, and then tries eth0.
     */
    public void loadAllMovies() {
        String macAddress = MyApplication.getWifiMacAddress();
        if (macAddress == null || macAddress.equals("02:00:00:00:00:00")) {
            macAddress = MyApplication.getMacAddress2("wlan0");
        }
        String macAddress2 = macAddress;
        if (macAddress2 == "") {
            macAddress2 = MyApplication.getMacAddress2("eth0");
        }
        // Unlike the ApiClient calls, this sends the activation key, serial number and MAC as
        // query parameters on a plain GET, with catid=all.
        String routeUrl = "" + serverConfig.getBaseUrl() + "?mode=movies_list&code=" + ActivationInfo.getInstance().key + "&sn=" + MyApplication.getSerialNumber() + "&mac=" + macAddress2 + "&catid=all";
        com.android.volley.toolbox.JsonArrayRequest request = new com.android.volley.toolbox.JsonArrayRequest
                (com.android.volley.Request.Method.GET, routeUrl, null, new com.android.volley.Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.i("Response", response.toString());
                        parseMovies(response);
                    }
                }, new com.android.volley.Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError error) {
                        Log.i("Response", "" + error.getMessage());
                        // This is the only failure path in the class that shows the user a
                        // message. The others only log or do nothing.
                        Toast.makeText(MyApplication.getAppContext(), "No Movies", Toast.LENGTH_SHORT).show();
                    }

                });
        // The request goes on the shared Volley queue. Volley delivers the callbacks later, on the
        // main thread by default, where parseMovies then runs.
        VolleyManager.getInstance().getRequestQueue().add(request);
    }

    /**
     * Identifies the device the same way as loadAllMovies, but asks for the categories under
     * parent and routes the reply to parseMovieCategories. Failures are only logged.
     */
    public void requestMovieSubcategories(int parent) {
        String macAddress = MyApplication.getWifiMacAddress();
        if (macAddress == null || macAddress.equals("02:00:00:00:00:00")) {
            macAddress = MyApplication.getMacAddress2("wlan0");
        }
        String macAddress2 = macAddress;
        if (macAddress2 == "") {
            macAddress2 = MyApplication.getMacAddress2("eth0");
        }
        String routeUrl = "" + serverConfig.getBaseUrl() + "?mode=movies_cat&code=" + ActivationInfo.getInstance().key + "&sn=" + MyApplication.getSerialNumber() + "&mac=" + macAddress2 + "&parent=" + parent;
        com.android.volley.toolbox.JsonArrayRequest request = new com.android.volley.toolbox.JsonArrayRequest
                (com.android.volley.Request.Method.GET, routeUrl, null, new com.android.volley.Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.i("Response", response.toString());
                        parseMovieCategories(response);
                    }
                }, new com.android.volley.Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError error) {
                        Log.i("Response", "" + error.getMessage());
                    }

                });
        VolleyManager.getInstance().getRequestQueue().add(request);

    }

    /**
     * Latest movies arrive as a plain movie list and go through the same parser and listener as
     * filtered lists.
     */
    public void loadLatestMovies() {
        JSONObject params = new JSONObject();
        try {
            params.put("mode", "movies_latest");
            params.put("catid", "all");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.getInstance().request(params, new ApiClient.ApiArrayCallback() {
            @Override
            public void onSuccess(JSONArray response) {
                parseMovies(response);
            }

            @Override
            public void onError(com.android.volley.VolleyError error) {
                Log.i("Movies Err: ", "" + error.getMessage());
            }
        });
    }

    /**
     * Series items are parsed into Category objects and delivered through the categories listener,
     * replacing the shared items list.
     */
    public void loadSeries(int parentId) {
        JSONObject params = new JSONObject();
        try {
            params.put("mode", "series");
            params.put("parent", parentId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.getInstance().request(params, new ApiClient.ApiArrayCallback() {
            @Override
            public void onSuccess(JSONArray response) {
                parseSeriesItems(response);
            }

            @Override
            public void onError(com.android.volley.VolleyError error) {
            }
        });
    }

    /**
     * Latest series use the same series-item parser, so they also replace the shared items list
     * and reach the categories listener.
     */
    public void loadLatestSeries() {
        JSONObject params = new JSONObject();
        try {
            params.put("mode", "series_latest");
            params.put("catid", "all");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.getInstance().request(params, new ApiClient.ApiArrayCallback() {
            @Override
            public void onSuccess(JSONArray response) {
                parseSeriesItems(response);
            }

            @Override
            public void onError(com.android.volley.VolleyError error) {
                Log.i("Series Err: ", "" + error.getMessage());
            }
        });
    }

    /**
     * Filters come back as one JSON object, hence ApiCallback rather than ApiArrayCallback. Errors
     * are ignored, so the filter lists keep their old contents.
     */
    public void loadMovieFilters(int catId) {
        JSONObject params = new JSONObject();
        try {
            params.put("mode", "movies_filters");
            params.put("catid", catId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.getInstance().request(params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                Log.i("Filters", response.toString());
                parseFilters(response);
            }

            @Override
            public void onError(com.android.volley.VolleyError error) {
            }
        });
    }

    /**
     * This sends "all" under "catid", whereas the movie category request sends it under "parent".
     */
    public void loadSeriesCategories() {
        JSONObject params = new JSONObject();
        try {
            params.put("mode", "series_cat");
            params.put("catid", "all");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.getInstance().request(params, new ApiClient.ApiArrayCallback() {
            @Override
            public void onSuccess(JSONArray response) {
                parseSeriesCategories(response);
            }

            @Override
            public void onError(com.android.volley.VolleyError error) {
                Log.i("Series Err: ", "" + error.getMessage());
            }
        });
    }

    /**
     * The series id is sent under the catid key. Errors are ignored, so on failure the details
     * listener hears nothing.
     */
    public void loadSeriesDetails(int seriesId) {
        JSONObject params = new JSONObject();
        try {
            params.put("mode", "series_details");
            params.put("catid", seriesId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.getInstance().request(params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                parseSeriesDetails(response);
            }

            @Override
            public void onError(com.android.volley.VolleyError error) {
            }
        });
    }

    interface OnCategoriesListener {
        void onCategoriesLoaded(List<Category> list);
    }

    interface OnSeriesDetailsListener {
        void onSeriesDetailsLoaded(SeriesDetails details);
    }

    interface OnMovieListListener {
        void onMoviesLoaded(List<MovieItem> list);
    }

    /**
     * Receives the repository's public genres and years lists themselves, which the next filter
     * reply clears and refills.
     */
    interface OnFiltersListener {
        void onFiltersLoaded(List<String> genres, List<String> years);
    }
}
