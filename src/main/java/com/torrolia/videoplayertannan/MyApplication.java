/*
 * Holds app-wide state in static fields and offers helpers for device identity and network checks.
 * onCreate stores the Application instance, and getAppContext and the shared-preference lookups
 * depend on it, so these static helpers work only once the Application has been created. Serial
 * number and MAC address are cached in the "sp" shared preferences, and a stored value is returned
 * ahead of any live lookup.
 */
package com.torrolia.videoplayertannan;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class MyApplication extends Application {

    public static boolean isRecording = false;

    /**
     * Set in onCreate and null before that, so getInstance returns null and getAppContext fails if
     * they are called earlier.
     */
    private static MyApplication instance;

    public static MyApplication getInstance(){
        return instance;
    }

    /**
     * Settings store created in onCreate and shared by the activities through this static field.
     */
    public static DatabaseHelper settings;
    public static Context mainContext;
    public static int lastCategoryId = 1;
    public static int pendingCategoryId = -1;

    public static Activity masterActivity;
    public static boolean osdMessageShown = false;

    /**
     * Returns false when there is no active network, when it is not connected, or when any
     * exception occurs during the lookup.
     */
    public static boolean isNetworkConnected() {
        boolean result = false;
        try {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            result = networkInfo != null && networkInfo.isConnected();
        }catch (Exception ignored){}
        return result;
    }

    public static String getWifiMacAddress() {
        WifiManager wifiManager = (WifiManager) MyApplication.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wInfo = wifiManager.getConnectionInfo();
        return wInfo.getMacAddress();
    }

    /**
     * Builds a short numeric device id from the lengths of the Build fields
     *
     * @return a string representation of deviceId
     */
    public static String buildDeviceId(){
        // Produces fifteen digits: the prefix 35 followed by the last digit of the length of each
        // of the 13 Build fields. For example, a BRAND of google (6 letters) adds 6, and a
        // 12-character MODEL adds 2. Different devices can produce the same id.
        String str = "35" +
                Build.BOARD.length()%10 +
                Build.BRAND.length()%10 +
                Build.CPU_ABI.length()%10 +
                Build.DEVICE.length()%10 +
                Build.DISPLAY.length()%10 +
                Build.HOST.length()%10 +
                Build.ID.length()%10 +
                Build.MANUFACTURER.length()%10 +
                Build.MODEL.length()%10 +
                Build.PRODUCT.length()%10 +
                Build.TAGS.length()%10 +
                Build.TYPE.length()%10 +
                Build.USER.length()%10 ;
        return str;
    }

    /**
     * Get the device serial number, cached in shared preferences after the first lookup
     *
     * @return the serial number
     */
    public static String getSerialNumber() {

        String serial = null;

        // The cached value is checked first, so once it is stored the id stays the same even if
        // the device source would now give another value.
        serial = MyApplication.getInstance()
                .getSharedPreferences("sp", Context.MODE_APPEND)
                .getString("SN",null);

        if (serial != null){
            Log.i("SN From SP",serial);
            return serial;
        }

        // API 26 and later read ANDROID_ID, and older versions read Build.SERIAL. Each path falls
        // back to buildDeviceId and caches whatever it ends with.
        if (Build.VERSION.SDK_INT >= 26) {

            serial = Settings.Secure.getString(MyApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);

            if (serial != null) {

                MyApplication.getInstance()
                        .getSharedPreferences("sp", Context.MODE_APPEND)
                        .edit()
                        .putString("SN", serial)
                        .apply();

                Log.i("SN frm secure", serial);

            }else {

                serial = buildDeviceId();

                MyApplication.getInstance()
                        .getSharedPreferences("sp", Context.MODE_APPEND)
                        .edit()
                        .putString("SN", serial)
                        .apply();

                Log.i("SN frm getDeviceIDshort", serial);
            }
        } else {
            serial = android.os.Build.SERIAL;
            boolean val = serial.equals(android.os.Build.UNKNOWN);

            if (!val) {

                if (serial == null) {
                    // This early return skips the caching step.
                    return "NULL00000";
                }

                MyApplication.getInstance()
                        .getSharedPreferences("sp", Context.MODE_APPEND)
                        .edit()
                        .putString("SN", serial)
                        .apply();

                Log.i("SN frm Build.SERIAL", serial);

            } else {

                serial = buildDeviceId();

                MyApplication.getInstance()
                        .getSharedPreferences("sp", Context.MODE_APPEND)
                        .edit()
                        .putString("SN", serial)
                        .apply();

                Log.i("SN frm getDeviceIDshort", serial);
            }
        }

        return serial;
    }

    public static String getDefaultIp() {
        return "000.000.000.000";
    }

    /**
     * Prefers eth0 unless its address is empty or equals one specific value, and otherwise uses
     * wlan0. A stored MAC is returned ahead of the live value. An empty live value is returned but
     * not stored, so a later call looks it up again.
     */
    public static String getCachedMacAddress(){
        String mac = null;

        // Check if ETH0 is available
        if (!getMacAddressOrEmpty("eth0").isEmpty() && !getMacAddressOrEmpty("eth0").equals("02:03:05:07:34:2A")){
            mac = getMacAddressOrEmpty("eth0");
        }else {
            mac = getMacAddressOrEmpty("wlan0");
        }

        String smac = MyApplication.getInstance()
                .getSharedPreferences("sp", Context.MODE_APPEND)
                .getString("MAC",null);

        if (smac != null){
            Log.i("MAC From SP",smac);
            return smac;
        }

        if (!mac.isEmpty()) {
            MyApplication.getInstance()
                    .getSharedPreferences("sp", Context.MODE_APPEND)
                    .edit()
                    .putString("MAC", mac)
                    .apply();
        }

        return mac;
    }

    /**
     * With a null name the first interface in the enumeration is used. Each byte is formatted as
     * two uppercase hex digits plus a colon, and the last colon is removed: bytes 0x0A and 0xFF
     * give 0A:FF. An interface with no hardware address, a name that matches nothing, or any
     * exception all give an empty string.
     */
    public static String getMacAddressOrEmpty(String ifn) {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (ifn != null){
                    if (!nif.getName().equalsIgnoreCase(ifn)) continue;
                }

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }

                StringBuilder res1 = new StringBuilder();
                for (int i = 0;i < macBytes.length;i++) {
                    res1.append(String.format("%02X:",macBytes[i]));
                }

                if (res1.length() > 0) {
                    res1.deleteCharAt(res1.length() - 1);
                }
                return res1.toString();
            }
            return "";
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Same lookup and formatting as getMacAddressOrEmpty, and the same empty string for every
     * failure case.
     */
    public static String getMacAddress2(String ifn) {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (ifn != null){
                    if (!nif.getName().equalsIgnoreCase(ifn)) continue;
                }

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }

                StringBuilder res1 = new StringBuilder();
                for (int i = 0;i < macBytes.length;i++) {
                    res1.append(String.format("%02X:",macBytes[i]));
                }

                if (res1.length() > 0) {
                    res1.deleteCharAt(res1.length() - 1);
                }
                return res1.toString();
            }
        } catch (Exception ex) {
        }
        return "";
    }

    public static Context getAppContext(){
        return MyApplication.getInstance().getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Crash reporting is set up before instance is assigned, so it runs before any static
        // helper here can be used.
        io.fabric.sdk.android.Fabric.with(this, new com.crashlytics.android.Crashlytics());

        instance = this;

        settings = new DatabaseHelper(getApplicationContext());

        // Seeds ENABLE_SUBTITLES with TRUE only when the stored value is empty, so a value already
        // stored survives later restarts.
        if(settings.getMetaValue("ENABLE_SUBTITLES").length() == 0){
            settings.insertUserMeta("ENABLE_SUBTITLES", "TRUE");
        }
    }

    public static int defaultPlayer = 0;
}
