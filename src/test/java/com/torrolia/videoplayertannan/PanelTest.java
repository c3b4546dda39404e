/*
 * Drives the app's request code against a local PanelServer under Robolectric and checks both what
 * the panel received and what the callers were handed. Each test first calls TestSupport.panel(),
 * which starts the server once per JVM and points the panel.url property at it. It then calls
 * signIn(), which stores the account whose key the panel later sees as the code parameter. Replies
 * arrive asynchronously, so every test collects them through callbacks into a list or
 * AtomicReference and polls with TestSupport.waitFor, which also drains the main looper where
 * Volley delivers.
 */
package com.torrolia.videoplayertannan;

import com.android.volley.NoConnectionError;
import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import panel.PanelServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The app's network layer (ApiClient, VolleyManager, UrlConfig's panel URL) against the stand-in panel. */
@RunWith(RobolectricTestRunner.class)
public class PanelTest {
    /**
     * Runs after every test, even one that fails, cancelling and stopping the shared VolleyManager
     * queue so that a reply still in flight cannot land in the next test.
     */
    @Rule
    public final TestRule requests = TestSupport.endsItsRequests();

    /**
     * Returns the most recent recorded request of one mode; the assert turns an empty list into a
     * readable failure instead of an IndexOutOfBoundsException from get(-1).
     */
    private static Map<String, String> last(List<Map<String, String>> requests) {
        assertFalse("the panel received no such request", requests.isEmpty());
        return requests.get(requests.size() - 1);
    }

    /** MovieRepository asks for movies_list through ApiClient and its own parse reads the panel's reply. */
    @Test
    public void moviesListReplyIsReadByMovieRepository() {
        // The handle is kept to build the expected icon URL from root() and to read back the
        // recorded requests.
        PanelServer panel = TestSupport.panel();
        TestSupport.signIn();
        // The listener may run after this method has moved on, so the list is published through an
        // AtomicReference; null means nothing has loaded yet, which is the condition waitFor
        // polls.
        final AtomicReference<List<MovieItem>> loaded = new AtomicReference<>();
        MovieRepository repository = new MovieRepository();
        repository.setMovieListListener(list -> loaded.set(list));

        // The three arguments reach the panel as catid, genre and year, as checked at the end.
        repository.loadMoviesByFilter(3, "Comedy", "all");
        TestSupport.waitFor(() -> loaded.get() != null);

        List<MovieItem> movies = loaded.get();
        assertEquals(2, movies.size());
        assertEquals(3, movies.get(0).id);
        assertEquals(32, movies.get(0).catId);
        assertEquals("Paper Crowns", movies.get(0).title);
        // The expected value is built from panel.root(), so the check holds whatever port the
        // server was given.
        assertEquals(panel.root() + "/img/movie3.png", movies.get(0).icon);
        assertEquals(3, movies.get(0).viewOrder);
        assertEquals("Uncle Bram's Wedding", movies.get(1).title);
        // The panel records parameters as strings keyed by name, so the int 3 is compared as "3".
        Map<String, String> sent = last(panel.requests("movies_list"));
        assertEquals("3", sent.get("catid"));
        assertEquals("Comedy", sent.get("genre"));
        assertEquals("all", sent.get("year"));
    }

    /** ApiClient adds the device's code, sn and mac exactly as the hand-built URLs do, and the caller's fields arrive as sent. */
    @Test
    public void everyRequestCarriesTheDeviceCodeSerialAndMac() throws Exception {
        PanelServer panel = TestSupport.panel();
        TestSupport.signIn();
        // Both movie loads report through the same list listener, so three entries mean two "list"
        // tags plus one "comment".
        final List<String> done = new ArrayList<>();
        MovieRepository repository = new MovieRepository();
        repository.setMovieListListener(list -> done.add("list"));
        repository.loadAllMovies();       // hand-built GET URL
        repository.loadLatestMovies();    // through ApiClient
        // The name goes out with its space already written as %20, while the comment keeps a raw
        // &, % and spaces; the asserts below require both to arrive as plain text.
        JSONObject comment = new JSONObject().put("mode", "comment_add").put("for", "movie").put("movie_id", 5)
                .put("name", "Jo Ann".replaceAll(" ", "%20")).put("comment", "Warm & quiet, 100% worth it").put("ratingPoints", 4);
        ApiClient.getInstance().request(comment, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                done.add("comment");
            }

            @Override
            public void onError(VolleyError error) {
                fail("comment_add failed: " + error);
            }
        });
        // Ten seconds at most, as waitFor fails on timeout rather than hanging.
        TestSupport.waitFor(() -> done.size() == 3);

        // movies_list came from the hand-built URL, so its code and mac serve as the reference for
        // the ApiClient requests.
        Map<String, String> byHand = last(panel.requests("movies_list"));
        assertEquals("73519264", byHand.get("code"));
        for (Map<String, String> sent : Arrays.asList(last(panel.requests("movies_latest")), last(panel.requests("comment_add")))) {
            assertEquals("73519264", sent.get("code"));
            assertEquals(MyApplication.getSerialNumber(), sent.get("sn"));
            // Checking the key first keeps a mac missing from both requests from passing as two
            // equal nulls.
            assertTrue(sent.containsKey("mac"));
            assertEquals(byHand.get("mac"), sent.get("mac"));
        }
        Map<String, String> sent = last(panel.requests("comment_add"));
        assertEquals("Jo Ann", sent.get("name"));
        assertEquals("Warm & quiet, 100% worth it", sent.get("comment"));
        // Numbers put into the JSONObject arrive as their decimal strings.
        assertEquals("5", sent.get("movie_id"));
        assertEquals("4", sent.get("ratingPoints"));
    }

    /** A panel that does not answer sends both kinds of request to the caller's error branch, never to onSuccess. */
    @Test
    public void aStoppedPanelReachesTheErrorBranch() throws Exception {
        // Only the side effects are needed: the panel.url property set once and a server for
        // signIn's host.
        TestSupport.panel();
        TestSupport.signIn();
        // A server stopped right after starting leaves a base URL on which nothing listens, so
        // requests there cannot connect.
        PanelServer stopped = PanelServer.start();
        stopped.stop();
        // panel() sets the property only on its first call, so without restoring it later tests in
        // this JVM would keep the dead URL.
        String running = System.getProperty("panel.url");
        System.setProperty("panel.url", stopped.baseUrl());
        try {
            final List<VolleyError> errors = new ArrayList<>();
            ApiClient.getInstance().request(new JSONObject().put("mode", "movies_filters").put("catid", 3), new ApiClient.ApiCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    fail("a stopped panel cannot answer");
                }

                @Override
                public void onError(VolleyError error) {
                    errors.add(error);
                }
            });
            // The array-reply variant is tried too, so both callback kinds must route a failure to
            // onError.
            ApiClient.getInstance().request(new JSONObject().put("mode", "movies_cat").put("parent", "all"), new ApiClient.ApiArrayCallback() {
                @Override
                public void onSuccess(JSONArray response) {
                    fail("a stopped panel cannot answer");
                }

                @Override
                public void onError(VolleyError error) {
                    errors.add(error);
                }
            });
            TestSupport.waitFor(() -> errors.size() == 2);
            // Both errors are checked for the same type, so the order in which they arrive does
            // not matter.
            assertTrue(errors.get(0) instanceof NoConnectionError);
            assertTrue(errors.get(1) instanceof NoConnectionError);
        } finally {
            System.setProperty("panel.url", running);
        }
    }
}
