/*
 * Runs the device sign-in screen: the user sends either an activation code or a username and
 * password, the request goes through ApiClient, and the JSON reply decides what happens next.
 * handleResponse copies the returned account fields into the shared ActivationInfo singleton,
 * saves the code and the remember-me flag, and then starts DatabaseUpdater, shows an update
 * prompt, opens MasterActivity directly, or shows an error. Views are bound across onCreateView,
 * onActivityCreated and onStart, and the click handler needs all three to have run; onStart clicks
 * the activate button itself when remember-me was saved. A restore request can fill the code field
 * from the server.
 */
package com.torrolia.videoplayertannan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivationFragment extends Fragment implements View.OnClickListener {

    private Button activateButton;
    private Button switchLoginButton;
    private Button restoreKeyButton;
    private TextView usernameInput, passwordInput;
    private ProgressBar progressBar;
    private CheckBox rememberCheckBox;
    private EditText codeInput;
    private DatabaseHelper storage;
    /**
     * 0 means the activation-code form and 1 the username and password form; it decides which
     * request sendActivation builds and is flipped by the switch button.
     */
    private int loginMode;
    /**
     * Set in onClick just before sendActivation, either from the code field or from the remembered
     * key.
     */
    private String activationCode;
    /**
     * activated becomes true on a success status and gates whether the alert OK button and the
     * update Cancel button open MasterActivity.
     */
    private Boolean activated = false, delayedStart = false;
    /**
     * Most recent dialog built by showAlert; callers must call show() on it themselves.
     */
    private AlertDialog dialog;
    private LinearLayout contactUsLayout;
    private boolean updateRequired = false;
    /**
     * Set from the reply's update_ch field and not cleared again within this fragment.
     */
    private boolean updateAvailable;

    UrlConfig links = new UrlConfig();
    private View rootView;
    /**
     * Created in onStart; used to post the update-failure alert from the updater callback.
     */
    private Handler handler;
    ProgressDialog progressDialog;

    public ActivationFragment() {
        loginMode = 0;
    }

    /**
     * Shared by both request error callbacks; after the server-unavailable alert it hides the
     * spinner and brings back the activate button.
     */
    private void showConnectionError() {
        showAlert(MyApplication.getAppContext().getString(R.string.txt_connection_error),
                MyApplication.getAppContext().getString(R.string.txt_server_not_available));
        dialog.show();
        progressBar.setVisibility(View.GONE);
        activateButton.setVisibility(View.VISIBLE);
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        try {
            // The catch also covers having no focused view, since getCurrentFocus then returns
            // null and reading its window token throws.
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        } catch (Exception e) {
            //Do nothing
        }
    }

    private void showUpdateResult(Boolean isSuccessful) {
        // The progress dialog is closed first so the result alert is not left behind it.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        String title;
        String message;
        if (isSuccessful) {
            title = MyApplication.getAppContext().getString(R.string.txt_database_update);
            message = MyApplication.getAppContext().getString(R.string.txt_database_updated_successfully);
        } else {
            title = MyApplication.getAppContext().getString(R.string.txt_database_update);
            message = MyApplication.getAppContext().getString(R.string.txt_database_update_error);
        }

        showAlert(title, message);
        dialog.show();
    }

    private void showAlert(String title, String message) {
        // Only builds the dialog into the dialog field; nothing appears until the caller calls
        // show(). The OK listener reads activated at click time, so a success handled before the
        // click still leads to MasterActivity.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(true);
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (activated) {
                    openMainActivity();
                }
            }
        });
        // The title text is also placed in a custom title layout, which takes the place of the
        // builder's plain title.
        final View view = View.inflate(getActivity(), R.layout.alert_title, null);
        TextView textView = (TextView) view.findViewById(R.id.txtTitle);
        textView.setText(title);
        builder.setCustomTitle(view);
        dialog = builder.create();
    }

    private void handleResponse(JSONObject response) {
        try {
            // status and message are required, as are username, password, expire, code_id and
            // user_agent below; if any is missing, the JSONException catch ends handling before
            // any status branch runs.
            final int code = response.getInt("status");
            String message = "" + response.getString("message");

            /*Check update availability*/
            try {
                // Either "true" or "yes" marks an update as available; a missing key is ignored
                // and leaves the flag as it was.
                if (response.getString("update_ch").equals("true") ||
                        response.getString("update_ch").equals("yes")) {
                    updateAvailable = true;
                }
            } catch (Exception e) {
            }

            ActivationInfo.getInstance().username = response.getString("username");
            ActivationInfo.getInstance().password = response.getString("password");
            ActivationInfo.getInstance().expire = response.getString("expire");
            ActivationInfo.getInstance().codeId = response.getString("code_id");
            ActivationInfo.getInstance().userAgent = response.getString("user_agent");
            /*Try to get host*/
            try {
                // host is optional; without it the singleton keeps its earlier value.
                ActivationInfo.getInstance().host = response.getString("host");
            } catch (Exception e) {
            }

            try {
                // When apk_page is missing, a fixed fallback page is stored instead.
                ActivationInfo.getInstance().apkPage = response.getString("apk_page");
            } catch (Exception e) {
                ActivationInfo.getInstance().apkPage = "http://google.com";
            }

            // 100 and 101 both activate and save credentials; 100 always runs the database update,
            // while 101 runs it only when updateAvailable is set and otherwise opens
            // MasterActivity directly. Any other status shows the server message as an error.
            switch (code) {
                case 100: {
                    progressBar.setVisibility(View.GONE);
                    activateButton.setVisibility(View.VISIBLE);
                    restoreKeyButton.setVisibility(View.VISIBLE);
                    // The code is stored both in the local database meta table and in the
                    // singleton key that remember-me reuses.
                    storage.updateMetaValue("activation_code", activationCode);
                    ActivationInfo.getInstance().key = activationCode;

                    /*Save username, password*/
                    ActivationInfo.getInstance().loginUsername = usernameInput.getText().toString();
                    ActivationInfo.getInstance().loginPassword = passwordInput.getText().toString();

                    activated = true;

                    // The remember choice is written only after a success status, so a failed
                    // attempt does not switch on automatic activation for the next start.
                    SharedPreferences rememberPref = getActivity().getSharedPreferences("RSP", Context.MODE_APPEND);
                    SharedPreferences.Editor editor = rememberPref.edit();

                    editor.putBoolean("REMEMBER_ME", rememberCheckBox.isChecked());
                    editor.apply();

                    String expiredMessage = MyApplication.getAppContext().getString(R.string.txt_your_account_expires);
                    showAlert(MyApplication.getAppContext().getString(R.string.txt_congratulations), message + ".\n" +
                            expiredMessage + ActivationInfo.getInstance().expire);

                    // With an update required the user sees the update prompt, whose Cancel goes
                    // on to MasterActivity because activated is already true.
                    if (updateRequired) {
                        showUpdateDialog();
                    } else {
                        // Shown before the updater starts; the updater callbacks dismiss it.
                        progressDialog.show();
                        /*start updating database*/
                        startDatabaseUpdate();
                    }
                    // Saved after the branch so the singleton's new fields are kept whichever path
                    // was taken.
                    ActivationInfo.getInstance().save();

                    break;
                }

                case 101: {
                    progressBar.setVisibility(View.GONE);
                    activateButton.setVisibility(View.VISIBLE);
                    restoreKeyButton.setVisibility(View.VISIBLE);
                    storage.updateMetaValue("activation_code", activationCode);
                    ActivationInfo.getInstance().key = activationCode;
                    /*Save username, password*/
                    ActivationInfo.getInstance().loginUsername = usernameInput.getText().toString();
                    ActivationInfo.getInstance().loginPassword = passwordInput.getText().toString();
                    activated = true;

                    SharedPreferences rememberPref = getActivity()
                            .getSharedPreferences("RSP", Context.MODE_APPEND);
                    SharedPreferences.Editor editor = rememberPref.edit();
                    editor.putBoolean("REMEMBER_ME", rememberCheckBox.isChecked());
                    editor.apply();

                    if (updateRequired) {
                        showUpdateDialog();
                    } else {
                        progressDialog.show();

                        /*start updating database if  a new update is available*/
                        if (updateAvailable) {
                            startDatabaseUpdate();
                        } else {
                            /*close the progress dialog*/
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            Activity activity = getActivity();
                            if (activity != null) {
                                Intent i = new Intent(activity.getApplicationContext(), MasterActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                activity.getApplication().startActivity(i);
                                getActivity().finish();
                            }
                        }

                    }
                    ActivationInfo.getInstance().save();
                    break;
                }

                default: {
                    progressBar.setVisibility(View.GONE);
                    activateButton.setVisibility(View.VISIBLE);
                    restoreKeyButton.setVisibility(View.VISIBLE);
                    // The root view is made visible again on the error path so the form can be
                    // used.
                    rootView.setVisibility(View.VISIBLE);
                    activated = false;
                    showAlert(MyApplication.getAppContext().getString(R.string.txt_error), message);
                    dialog.show();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendActivation() {
        // Without a network the request is never sent; the alert is shown and the activate button
        // restored.
        if (!MyApplication.isNetworkConnected()) {
            showAlert(MyApplication.getAppContext().getString(R.string.txt_connection_error),
                    MyApplication.getAppContext().getString(R.string.txt_check_internet_connection));
            dialog.show();
            progressBar.setVisibility(View.GONE);
            activateButton.setVisibility(View.VISIBLE);
            return;
        }
        String mac = MyApplication.getWifiMacAddress();

        // A null Wi-Fi address, or one equal to this fixed value, falls back to reading the wlan0
        // interface.
        if (mac == null || mac.equals("02:00:00:00:00:00")) {
            mac = MyApplication.getMacAddress2("wlan0");
        }

        if (mac == "") {
            mac = MyApplication.getMacAddress2("eth0");
        }

        String serial = MyApplication.getSerialNumber();
        MyApplication.getDefaultIp();
        Log.i("MAC :", "" + mac);
        Log.i("SN :", "" + serial);

        // Stays empty when the package lookup fails, so the request still carries an app_ver
        // field.
        String version = "";

        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Log.i("App_Version", version);

        JSONObject request = new JSONObject();
        try {
            // Code mode sends mode "active" with the typed code; login mode sends mode "login"
            // with a fixed code string plus the user and pass fields.
            if (loginMode == 0) {
                request.put("mode", "active");
                request.put("code", activationCode);
                request.put("app_ver", version);
                request.put("remember_me", rememberCheckBox.isChecked());
            } else {
                request.put("mode", "login");
                request.put("code", "0000000000");
                request.put("user", usernameInput.getText().toString());
                request.put("pass", passwordInput.getText().toString());
                request.put("app_ver", version);
                request.put("remember_me", rememberCheckBox.isChecked());

                /*Store username and Password*/
                ActivationInfo.getInstance().loginUsername = usernameInput.getText().toString();
                ActivationInfo.getInstance().loginPassword = passwordInput.getText().toString();
            }

        } catch (JSONException el) {
            el.printStackTrace();
        }

        // ApiClient reports back through this callback; onError shows the connection alert and
        // onSuccess hands the body to handleResponse.
        ApiClient.getInstance().request(request, new ApiClient.ApiCallback() {

            @Override
            public void onError(VolleyError error) {
                Log.i("ACTIVATION ERROR: ", "" + error.getMessage());
                showConnectionError();
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                // The response carries account credentials, so only the status is logged
                Log.i("ACTIVATION RES: ", "" + jsonObject.optInt("status"));
                handleResponse(jsonObject);
            }
        });

    }

    private void sendRestore() {
        // Asks the server for a code with mode and code both set to "restore"; no user data is
        // added.
        JSONObject request = new JSONObject();
        try {
            request.put("mode", "restore");
            request.put("code", "restore");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient.getInstance().request(request, new ApiClient.ApiCallback() {

            @Override
            public void onError(VolleyError error) {
                Log.i("ACTIVATION ERROR: ", "" + error.getMessage());
                showConnectionError();
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    final int code = jsonObject.getInt("status");

                    // Status 100 fills the code field with the returned code so the user can then
                    // press Activate; any other status shows the server message as a toast.
                    if (code == 100) {
                        codeInput.setText(jsonObject.getString("code"));
                    } else {
                        Toast.makeText(getActivity(), jsonObject.getString("message"), Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // These lines sit outside the try, so the buttons return and the spinner hides
                // even when the reply lacks the expected keys.
                progressBar.setVisibility(View.GONE);
                activateButton.setVisibility(View.VISIBLE);
                restoreKeyButton.setVisibility(View.VISIBLE);
            }
        });

    }

    private void openMainActivity() {
        // With delayedStart the launch waits one second and starts MasterActivity in a new task
        // from the application; otherwise it starts from the activity directly. Either way the
        // hosting activity is finished, so Back does not return to this screen.
        if (delayedStart) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Activity activity = getActivity();
                    if (activity != null) {
                        Intent i = new Intent(activity.getApplicationContext(), MasterActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.getApplication().startActivity(i);
                        getActivity().finish();
                    }
                }
            }, 1000);
        } else {
            getActivity().startActivity(new Intent(getActivity().getApplicationContext(), MasterActivity.class));
            getActivity().finish();
        }

    }

    /*Function to start updating the database*/
    private void startDatabaseUpdate() {
        final ActivationInfo activationInfo = ActivationInfo.getInstance();
        // firstTime is cleared and saved before the update starts, so it stays cleared even if the
        // update then fails.
        activationInfo.firstTime = false;
        activationInfo.save();

        // On success the progress dialog closes and MasterActivity opens; on failure the result
        // alert is posted through handler instead of being built inside the callback.
        new DatabaseUpdater(new DatabaseUpdater.UpdateListener() {
            @Override
            public void onSuccess() {
                /*dismiss the progress dialog*/
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                Activity activity = getActivity();
                if (activity != null) {
                    Intent i = new Intent(activity.getApplicationContext(), MasterActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.getApplication().startActivity(i);
                    getActivity().finish();
                }
            }

            @Override
            public void onFailure() {
                /*dismiss the progress dialog*/
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showUpdateResult(false);
                    }
                });
            }

        }).start();
    }


    private void showUpdateDialog() {
        // OK opens the store page from UrlConfig; Cancel goes on to MasterActivity only when
        // activation has already succeeded. This dialog is a local variable, not the dialog field.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(MyApplication.getAppContext().getString(R.string.txt_update))
                .setMessage(R.string.txt_new_update_avaliable)
                .setCancelable(true);
        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(links.getPlayStoreUrl()));
                startActivity(browserIntent);
            }
        }).setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (activated) {
                    openMainActivity();
                }
            }
        });
        final View view = View.inflate(getActivity(), R.layout.alert_title, null);
        TextView textView = (TextView) view.findViewById(R.id.txtTitle);
        textView.setText(R.string.txt_update);
        builder.setCustomTitle(view);
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    public void attachHideKeyboard(View view) {
        //Set up touch listener for non-text box views to hide keyboard
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyboard(getActivity());
                    // Returning false leaves the touch unconsumed, so buttons and other views
                    // still get their normal click handling.
                    return false;
                }
            });
        }
        //If a layout container, iterate over children
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                attachHideKeyboard(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView works here because onCreateView has already returned rootView.
        activateButton = (Button) getView().findViewById(R.id.btn_activate);
        restoreKeyButton = (Button) getView().findViewById(R.id.btn_restore_key);
        codeInput = (EditText) getView().findViewById(R.id.txt_activation_code);

        activateButton.setOnClickListener(this);
        restoreKeyButton.setOnClickListener(this);

    }

    public void onClick(View view) {
        // Relies on usernameInput, passwordInput and rememberCheckBox from onStart, progressBar
        // from onCreateView, and activateButton, restoreKeyButton and codeInput from
        // onActivityCreated.
        if (view.getId() == activateButton.getId()) {
            SharedPreferences rememberPref = getActivity()
                    .getSharedPreferences("RSP", Context.MODE_APPEND);
            /*If it is checked, Check remember me and use the saved access code*/
            if (rememberPref.getBoolean("REMEMBER_ME", false)) {
                activationCode = ActivationInfo.getInstance().key;
                usernameInput.setText(ActivationInfo.getInstance().loginUsername);
                passwordInput.setText(ActivationInfo.getInstance().loginPassword);
            } else {
                /*Otherwise, get the typed activation code*/
                activationCode = codeInput.getText().toString();
            }
            Log.e("KEYYY", activationCode == null ? "null" : "***");

            // An empty or whitespace-only code is rejected only in code mode; in login mode the
            // request goes out with whatever username and password are filled in.
            if (activationCode.trim().length() == 0 && loginMode == 0) {
                AppUtils.showAlert(getActivity(), "Invalid Code", "Please enter a valid activation code.");
            } else {
                // Both buttons are hidden while a request is pending so it cannot be sent twice;
                // the response handlers show them again.
                activateButton.setVisibility(View.GONE);
                restoreKeyButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                sendActivation();
            }
        } else if (view.getId() == restoreKeyButton.getId()) {
            activateButton.setVisibility(View.GONE);
            restoreKeyButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            sendRestore();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // rootView is kept because onStart and the error path look views up through it.
        rootView = inflater.inflate(R.layout.fragment_activation, container, false);
        progressBar = (ProgressBar) rootView.findViewById(R.id.pbar);
        contactUsLayout = (LinearLayout) rootView.findViewById(R.id.contact_us);
        // Opens the contact page from UrlConfig in whatever app handles a VIEW intent.
        contactUsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(links.getContactUrl()));
                startActivity(i);
            }
        });
        return rootView;
    }


    @Override
    public void onStart() {
        super.onStart();

        // A new DatabaseHelper is made on each start; handleResponse writes the activation code
        // through it.
        storage = new DatabaseHelper(getActivity());
        String code = storage.getMetaValue("activation_code");

        usernameInput = (TextView) rootView.findViewById(R.id.txt_username);
        passwordInput = (TextView) rootView.findViewById(R.id.txt_password);
        rememberCheckBox = (CheckBox) rootView.findViewById(R.id.remember);

        switchLoginButton = (Button) rootView.findViewById(R.id.btn_switch_login_form);
        switchLoginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Toggles between the two forms: code mode shows the code field and the restore
                // button, login mode shows the username and password fields.
                if (loginMode == 0) {
                    loginMode = 1;
                    codeInput.setVisibility(View.GONE);
                    usernameInput.setVisibility(View.VISIBLE);
                    passwordInput.setVisibility(View.VISIBLE);
                    activateButton.setText("Login");
                    restoreKeyButton.setVisibility(View.GONE);
                    switchLoginButton.setText(getResources().getText(R.string.txt_login_using_activation_code));
                } else {
                    loginMode = 0;
                    codeInput.setVisibility(View.VISIBLE);
                    usernameInput.setVisibility(View.GONE);
                    passwordInput.setVisibility(View.GONE);
                    activateButton.setText("Activate");
                    restoreKeyButton.setVisibility(View.VISIBLE);
                    switchLoginButton.setText(getResources().getText(R.string.login_using_user_password));
                }

            }
        });

        // The stored ACTIVATION_MODE picks the starting form as follows: a stored 0, which is also
        // the default, opens the username and password form with loginMode 1, and any other value
        // opens the code form with loginMode 0.
        loginMode = getActivity().getSharedPreferences("SP", Context.MODE_APPEND)
                .getInt("ACTIVATION_MODE", 0);

        if (loginMode == 0) {
            loginMode = 1;
            codeInput.setVisibility(View.GONE);
            usernameInput.setVisibility(View.VISIBLE);
            passwordInput.setVisibility(View.VISIBLE);
            activateButton.setText("Login");
            restoreKeyButton.setVisibility(View.GONE);
            switchLoginButton.setText(getResources().getText(R.string.txt_login_using_activation_code));
        } else {
            loginMode = 0;
            codeInput.setVisibility(View.VISIBLE);
            usernameInput.setVisibility(View.GONE);
            passwordInput.setVisibility(View.GONE);
            activateButton.setText("Activate");
            restoreKeyButton.setVisibility(View.VISIBLE);
            switchLoginButton.setText(getResources().getText(R.string.login_using_user_password));
        }

        SharedPreferences rememberPref = getActivity()
                .getSharedPreferences("RSP", Context.MODE_APPEND);

        // The checkbox shows the flag last saved after a successful activation.
        rememberCheckBox.setChecked(rememberPref.getBoolean("REMEMBER_ME", false));
        Log.i("KEY", code == null ? "null" : "***");
        code.equals("null");

        /*Progress dialog for updating the database*/
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(MyApplication.getAppContext().getString(R.string.txt_updating_system_database));
        View titleView = View.inflate(getActivity(), R.layout.alert_title, null);
        TextView titleText = (TextView) titleView.findViewById(R.id.txtTitle);
        titleText.setText("Please wait ...");
        progressDialog.setCustomTitle(titleView);

        // Bound to the main thread that runs onStart, so posts from the updater callback build
        // their dialogs there.
        handler = new Handler();

        attachHideKeyboard(rootView);

        /*If remember me is set, activate right away.*/
        if (getActivity().getSharedPreferences("RSP", Context.MODE_APPEND).getBoolean("REMEMBER_ME", false)) {
            activateButton.performClick();
        }
    }
}
