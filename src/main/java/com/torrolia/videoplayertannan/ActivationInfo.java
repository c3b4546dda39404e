/*
 * Holds the activation and login settings as one shared object. It is loaded from the private
 * "ActivationInfo" preferences on first use and written back by save. Callers change the public
 * fields on that object and then call save. Both methods use the same key names, so a field added
 * to one needs the matching key in the other.
 */
package com.torrolia.videoplayertannan;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class ActivationInfo {
    private static ActivationInfo instance;

    public String key;
    public String expire;
    public String username;
    public String password;
    public String loginUsername;
    public String loginPassword;
    public String codeId;
    public String host;
    public String userAgent;
    public String apkPage;
    public Boolean firstTime;

    public int loginMode;

    /**
     * These defaults last only until getInstance overwrites every field from preferences; there
     * key becomes null and loginMode 0 when nothing is stored.
     */
    public ActivationInfo(){
        this.key="11112222";
        this.loginMode=0;
    }

    /**
     * Builds the object once, using null for missing strings, 0 for login_mode and true for
     * first_time; later calls return that same object without rereading preferences.
     */
    public static ActivationInfo getInstance(){
        if(instance==null){
            SharedPreferences preferences = MyApplication.getInstance().getSharedPreferences("ActivationInfo", Context.MODE_PRIVATE);
            instance = new ActivationInfo();
            instance.key=preferences.getString("key",null);
            instance.expire=preferences.getString("expire",null);
            instance.username=preferences.getString("username",null);
            instance.password=preferences.getString("password",null);
            instance.codeId=preferences.getString("code_id",null);
            instance.host=preferences.getString("host",null);
            instance.loginUsername=preferences.getString("login_username",null);
            instance.loginPassword=preferences.getString("login_password",null);
            instance.loginMode=preferences.getInt("login_mode",0);
            instance.firstTime=preferences.getBoolean("first_time",true);
            instance.userAgent=preferences.getString("user_agent",null);
            instance.apkPage=preferences.getString("apk_page",null);
            Log.i("First Login",instance.firstTime+"");
        }
        return instance;
    }

    public void save(){
        Context context=MyApplication.getInstance();
        SharedPreferences preferences = context.getSharedPreferences("ActivationInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor= preferences.edit();
        editor.putString("key",key);
        editor.putString("expire",expire);
        editor.putString("username",username);
        editor.putString("password",password);
        editor.putString("code_id",codeId);
        editor.putString("host",host);
        editor.putString("user_agent",userAgent);
        editor.putString("apk_page",apkPage);
        editor.putString("login_username",loginUsername);
        editor.putString("login_password",loginPassword);
        editor.putInt("login_mode",loginMode);
        // firstTime is unboxed here, so it must be non-null before save runs; getInstance always
        // sets it.
        editor.putBoolean("first_time",firstTime);

        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following getInstance sees the new values.
        editor.apply();
    }

}
