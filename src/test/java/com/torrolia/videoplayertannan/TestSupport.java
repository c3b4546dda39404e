package com.torrolia.videoplayertannan;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Assert;
import org.junit.rules.TestRule;
import org.junit.runners.model.Statement;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import panel.PanelServer;

/** Starts the stand-in panel once per JVM, puts the test's account in place and waits for replies. */
public final class TestSupport {
    /**
     * Shared by every test in the JVM and never stopped here, so requests logged by earlier tests
     * stay in its logs.
     */
    private static PanelServer panel;

    /**
     * The first call starts the panel and publishes its URL as panel.url. Later calls return the
     * same server.
     */
    public static PanelServer panel() {
        if (panel == null) {
            panel = PanelServer.start();
            System.setProperty("panel.url", panel.baseUrl());
        }
        return panel;
    }

    /** The account a test puts in place itself: the licence stand-in never activates a device. */
    public static ActivationInfo signIn() {
        // These fields are rewritten on the shared instance and saved. host comes from panel(), so
        // signing in also starts the panel.
        ActivationInfo info = ActivationInfo.getInstance();
        info.key = "73519264";
        info.username = "tester";
        info.password = "secret";
        info.expire = "2027-12-31";
        info.host = panel().root();
        info.firstTime = false;
        info.save();
        return info;
    }

    /**
     * Ends a test's requests with the test: VolleyManager's queue is static, so its late replies would reach the next
     * test's set-up, and an image batch dropped by a looper reset would keep its ImageLoader from delivering again.
     */
    public static TestRule endsItsRequests() {
        return (base, description) -> new Statement() {
            @Override
            public void evaluate() throws Throwable {
                // The clean-up runs in finally, so it happens even when the test fails.
                try {
                    base.evaluate();
                } finally {
                    // The private static instance is reached by reflection. Setting it to null
                    // afterwards leaves no stopped queue behind for the next test.
                    Field instance = VolleyManager.class.getDeclaredField("instance");
                    instance.setAccessible(true);
                    VolleyManager old = (VolleyManager) instance.get(null);
                    if (old != null) {
                        // The filter matches every request, so every pending request is cancelled
                        // before the queue stops.
                        old.getRequestQueue().cancelAll(request -> true);
                        old.getRequestQueue().stop();
                    }
                    instance.set(null, null);
                }
            }
        };
    }

    public static void waitFor(Callable<Boolean> condition) {
        // There is a 10-second limit. Each round drains the main looper, so replies posted to the
        // main thread get delivered, then sleeps 20 ms.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                // A timeout is an AssertionError, which the catch below does not take, so it
                // reaches JUnit unwrapped.
                Assert.assertTrue("timed out waiting", System.currentTimeMillis() < end);
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // Exceptions thrown by the condition itself fail the test as an AssertionError.
            throw new AssertionError(e);
        }
    }

    /** Lays a list out tall enough for every row and returns the row's view. */
    public static View holder(RecyclerView list, int position) {
        // Posted adapter updates run before layout, so the row count is current.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // 6000 px is tall enough to lay out every row. Without it,
        // findViewHolderForAdapterPosition returns null for rows that are off screen.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 6000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    public static void tap(RecyclerView list, int position) {
        holder(list, position).performClick();
        // Lets work posted by the click run before the caller checks the result.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** The text of view textId in each row of the list. */
    public static List<String> texts(RecyclerView list, int textId) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            out.add(((TextView) holder(list, i).findViewById(textId)).getText().toString());
        }
        return out;
    }
}
