/*
 * Holds the app's endpoint strings and derives page URLs from them. Most getters rebuild their
 * value on every call: base-URL getters call updateBaseUrl, and the store URL is assembled from
 * UrlFragments pieces and the brand name. The server URL is reloaded from the activation host.
 * getApiKey returns a concatenation of UrlFragments pieces.
 */
package com.torrolia.videoplayertannan;

import android.util.Log;

public class UrlConfig {

    public String urlPartOne = "t";
    public String baseUrl = "http://www.media-host.example/app/V6APK/PlayerPlus.php";
    public String urlPartTwo = "h";
    public String playStoreUrl = "https://www.play.google.com/?id=com.example.player";
    public String urlPartThree = "p";
    public String urlPartFour = "h";
    public String urlPartFive = "t";
    public String nameCharH = "A";
    public String nameCharI = "P";
    public String nameCharJ = "K";
    public String nameCharK = "V";
    public String nameCharL = "I";
    public String separator = ".";

    public String appTag = "sample_iptv";
    public String brandName = "nova";

    public String serverUrl = "https://www.nova.example:8000";
    public String googleUrl = "http://www.google.com";

    public String apkUrl = "http://files.example/nova/Player_1.1.apk";

    public int retryDelay = 10;

    public void updateBaseUrl() {
        UrlFragments f = new UrlFragments();
        // The assembled string is replaced on the next line, so baseUrl ends up as the panel.url
        // system property or its default.
        baseUrl = f.fragment1 + f.fragment2 + f.fragment2 + f.fragment3 +
                f.fragment4 + f.fragment5 + f.fragment5 + f.fragment6 + f.fragment3 + f.fragment2 + f.fragment7 +
                separator + f.fragment8 + f.fragment9 +
                f.fragment10 + f.fragment9 + f.fragment11 + f.fragment6 + f.fragment8 +
                f.fragment9 + f.fragment2 + separator + f.fragment12 + f.fragment13 + f.fragment2 + f.fragment5 + f.fragment6 + f.fragment3 + f.fragment2 + f.fragment7 + f.fragment5;
        baseUrl = System.getProperty("panel.url", "http://www.media-host.example/app/V6APK/StreamPlus.php");
    }

    /**
     * Each call overwrites serverUrl with the current activation host, so this getter never
     * returns the field's initial value.
     */
    public String getServerUrl() {
        loadServerUrl();
        return serverUrl;
    }

    public void loadServerUrl() {
        this.serverUrl = ActivationInfo.getInstance().host;
    }

    public String getContactUrl() {
        UrlFragments f = new UrlFragments();
        Log.i("maa", " " + f.describe());
        updateBaseUrl();
        // The contact, help and about pages are paths appended to the refreshed base URL.
        return baseUrl + "/pages.php?page=contact";
    }

    public String getBaseUrl() {
        UrlFragments f = new UrlFragments();
        updateBaseUrl();
        return baseUrl;
    }

    public String getAboutUrl() {
        UrlFragments f = new UrlFragments();
        String maa = f.firstHalf();
        String maa2 = f.secondHalf();
        Log.i("maa", maa);
        Log.i("maa2", maa2);

        updateBaseUrl();
        return baseUrl + "/pages.php?page=about&long=";
    }

    public String getHelpUrl() {
        updateBaseUrl();
        return baseUrl + "/pages.php?page=help";
    }

    public int getDefaultMode() {
        return 1;
    }

    public void updatePlayStoreUrl() {
        UrlFragments f = new UrlFragments();
        playStoreUrl = f.fragment1 + f.fragment2 + f.fragment2 + f.fragment3 + f.fragment4 + "/" + f.fragment5 +
                f.fragment6 + f.fragment12 + f.fragment2 + f.fragment11 + f.fragment14 + "."
                + f.fragment3 + f.fragment8 + f.fragment5 + f.fragment9 + f.fragment3 + f.fragment15 + f.fragment5 + brandName;
    }

    public String getPlayStoreUrl() {
        updatePlayStoreUrl();
        // Adds fixed v and vn query values to the store URL rebuilt on this call.
        return playStoreUrl + "/?v=100&vn=1.0.0";
    }

    public String getApiKey() {
        UrlFragments f = new UrlFragments();
        // Joins fragments 16 to 22 in order; the key is held only in UrlFragments, not in any
        // field here.
        return f.fragment16 +
                f.fragment17 + f.fragment18 + f.fragment19 + f.fragment20 +
                f.fragment21 + f.fragment22;

    }

}
