package com.torrolia.videoplayertannan;

import android.os.Looper;

import org.junit.Assert;
import org.robolectric.Shadows;

import java.util.concurrent.Callable;

import panel.PanelServer;

/** Starts the stand-in panel once per JVM, puts the test's account in place and waits for replies. */
public final class TestSupport {
    private static PanelServer panel;

    public static PanelServer panel() {
        if (panel == null) {
            panel = PanelServer.start();
            System.setProperty("panel.url", panel.baseUrl());
        }
        return panel;
    }

    /** The account a test puts in place itself: the licence stand-in never activates a device. */
    public static ActivationInfo signIn() {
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

    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                Assert.assertTrue("timed out waiting", System.currentTimeMillis() < end);
                Shadows.shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
