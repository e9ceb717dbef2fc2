/*
 * Shows the SDK's login window and turns the user's choice into a signed POST to the login server.
 * onCreate either builds a one-time terms screen or binds the four login buttons. Instant play,
 * repeat instant play, account recovery and Facebook (through a Graph lookup) all end in
 * sendLoginRequest; phone login is handed to a separate activity. The request callback stores the
 * returned account data in the "Preference" SharedPreferences, reports analytics, and then
 * broadcasts or opens the next screen. The SDK_LOGIN and LoginType keys are shared state that
 * onResume reads to log in again, and the buttons stay disabled while a request runs so that this
 * replay and manual clicks don't overlap.
 */
package com.dordetor.softstarsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.net.ConnectException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login types used throughout: 0 is a first instant login with empty credentials, 3 repeats an
 * instant login with the stored AccID_0 and Token_0, 4 is Facebook, 6 is recovery with a typed
 * account and password, and 7 is phone login, whose data lives under keys ending in _7.
 */
public class sdk_login extends Activity {

    /**
     * Null until the first Facebook login starts, so onActivityResult checks it before forwarding.
     */
    private CallbackManager callbackManager = null;
    private LoginManager loginManager;
    private String gameId;
    /**
     * Guid from the last accepted login, with the "G." prefix applied for the listed game IDs;
     * this is the value that is stored, broadcast or passed to InstantLogin.
     */
    private String guid;
    private int loginLayoutId;
    private Button confirmButton;
    Intent launchIntent;
    private String serverId;
    private String chaname;
    private String sdkVersion;
    private Button phoneLoginButton;
    private int textViewId;
    private String apkVersion;
    private Button facebookButton;
    private Button sdkLoginButton;
    private Button recoverButton;
    private TextView textView;
    private SharedPreferences preferences;
    private boolean firstRun;
    private CheckBox agreeCheckBox;
    int privacyStringId;
    int contractStringId;
    int regulationStringId;
    private Button closeButton;
    private Button privacyButton;
    private Button contractButton;
    private Button regulationButton;
    EditText accountField;
    EditText passwordField;
    /**
     * Makes the agree checkbox come back ticked when the first-run screen is rebuilt after the
     * policies view closes; it is cleared once the user confirms.
     */
    boolean accepted;
    TextView contentView;
    ScrollView scrollView;
    private Tracker tracker;
    private AppEventsLogger appEventsLogger;
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Read once per instance; when true, sendLoginRequest posts to the test login host.
     */
    private boolean useTestServer = AnalyticsApplication.isDebug();
    /**
     * Rebuilt and overwritten by every sendLoginRequest call.
     */
    private String url;

    /**
     * Hashes the string's bytes in the platform default charset and writes each of the 16 digest
     * bytes as two hex digits, uppercase through %02X and then lowercased, giving 32 characters;
     * for example a byte 0x0A becomes "0a". Any exception returns an empty string, and that empty
     * string is then sent as the signature.
     */
    private static final String md5(final String string) {
        MessageDigest md = null;
        String temp = "";
        try {
            md = MessageDigest.getInstance("md5");
            md.update(string.getBytes());
            byte[] byteData = md.digest();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < byteData.length; i++) {
                sb.append(String.format("%02X", byteData[i]));
            }
            temp = sb.toString().toLowerCase();
        } catch (Exception e) {
            return "";
        }

        return temp;
    }

    /**
     * Starts a Facebook login. The registered callback looks up the user's id and email through
     * the Graph API on success and passes them to sendLoginRequest as type 4; on cancel or error
     * it re-enables the buttons and shows a dialog. A new CallbackManager is created on each call,
     * and these callbacks only run because onActivityResult forwards results to it.
     */
    private void loginWithFacebook() {
        callbackManager = CallbackManager.Factory.create();
        loginManager = LoginManager.getInstance();
        // Clearing SDK_LOGIN before the attempt keeps onResume from replaying a login when the
        // Facebook screen returns; the flag is set again only when the server accepts the login.
        getSharedPreferences("Preference", MODE_PRIVATE).edit().putBoolean("SDK_LOGIN", false).commit();
        loginManager.registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    // Runs after Facebook grants the token; the server login only starts once the
                    // Graph reply arrives.
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                                new GraphRequest.GraphJSONObjectCallback() {
                                    @Override
                                    public void onCompleted(JSONObject object, GraphResponse response) {
                                        // FBID and FBEmail are kept in preferences, and the
                                        // Facebook id becomes the account ID with an empty
                                        // password. A missing field reads as an empty string
                                        // through optString.
                                        if (response.getError() == null) {
                                            String FBEmail = object.optString("email");
                                            String FBID = object.optString("id");

                                            SharedPreferences pref = getSharedPreferences("Preference", MODE_PRIVATE);
                                            pref.edit().putString("FBID", FBID).commit();
                                            pref.edit().putString("FBEmail", FBEmail).commit();
                                            sendLoginRequest(FBID, 4, "", FBEmail);
                                        } else {
                                            // The click handler disabled the buttons, so every
                                            // failure branch here re-enables them.
                                            enableButtons();
                                            AlertDialog.Builder myDialog = new AlertDialog.Builder(sdk_login.this);
                                            myDialog.setTitle("Facebook登入");
                                            myDialog.setMessage("錯誤:" + response.getError().getErrorMessage());
                                            myDialog.setNeutralButton("OK", null);
                                            myDialog.show();
                                        }
                                    }
                                });
                        Bundle para = new Bundle();
                        para.putString("fields", "id,name,email");
                        request.setParameters(para);
                        request.executeAsync();
                    }

                    // Logs out of Facebook, and clears SDK_LOGIN once more when OK is pressed on
                    // the dialog.
                    @Override
                    public void onCancel() {
                        enableButtons();
                        LoginManager.getInstance().logOut();
                        AlertDialog.Builder myDialog = new AlertDialog.Builder(sdk_login.this);
                        myDialog.setTitle("Facebook登入");
                        myDialog.setMessage("取消");
                        myDialog.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferences pref = getSharedPreferences("Preference", MODE_PRIVATE);
                                pref.edit().putBoolean("SDK_LOGIN", false).commit();
                            }
                        });
                        myDialog.show();

                    }

                    // Logs out only when a current access token exists. A message containing
                    // "Invalid key hash" gets its own fixed text and returns early; any other
                    // error shows its message after the "錯誤:" prefix.
                    @Override
                    public void onError(FacebookException exception) {
                        enableButtons();
                        if (AccessToken.getCurrentAccessToken() != null)
                        {
                            LoginManager.getInstance().logOut();
                        }

                        String dialog_message = "錯誤:" + exception.getMessage();

                        if (exception.getMessage().contains("Invalid key hash")) {
                            AlertDialog.Builder myDialog = new AlertDialog.Builder(sdk_login.this);
                            myDialog.setTitle("Facebook登入");
                            myDialog.setMessage("錯誤: key hash 錯誤");
                            myDialog.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            myDialog.show();
                            return;
                        }

                        AlertDialog.Builder myDialog = new AlertDialog.Builder(sdk_login.this);
                        myDialog.setTitle("Facebook登入");
                        myDialog.setMessage(dialog_message);
                        myDialog.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        myDialog.show();
                    }

                });
        // Read permissions for the public profile and email, matching the fields asked for in the
        // Graph request.
        List<String> permissionNeeds = Arrays.asList("public_profile", "email");
        loginManager.logInWithReadPermissions(this, permissionNeeds);
    }

    /**
     * Builds a signed form POST to the auth_game endpoint and handles the reply asynchronously in
     * Ion's callback. accIdOrFBID and password are the credentials for the given loginType: empty
     * for a first instant login, the stored AccID and Token for repeat logins, and the Facebook id
     * for type 4. email is only filled for Facebook. Callers disable the buttons first, and every
     * failure path re-enables them.
     */
    final void sendLoginRequest(final String accIdOrFBID, final int loginType, final String password, final String email) {

        // Once AccID_7 has been stored, type 7 is sent and signed as type 3, while the callback
        // still branches and stores on the original loginType. For example, a phone re-login with
        // AccID_7 set posts LoginType 3 but writes its reply under the _7 keys and tracks
        // login_mobile.
        int finalLoginType = loginType;
        if (loginType == 7 && !preferences.getString("AccID_7", "").isEmpty()) {
            finalLoginType = 3;
        }

        // Seconds since the epoch. The same value is both signed and sent as timecall, so both
        // must come from this one variable.
        long timecall = System.currentTimeMillis() / 1000;
        String deviceName = android.os.Build.MANUFACTURER;
        String model = Build.MODEL;

        // Avoids repeating the maker when the model already starts with it. MANUFACTURER "samsung"
        // with MODEL "samsung SM-X" gives "Samsung SM-X", while "Google" with "Pixel 5" gives
        // "Google Pixel 5". The prefix match is case-sensitive.
        if (model.startsWith(deviceName)) {
            deviceName = capitalizeFirst(model);
        } else {
            deviceName = capitalizeFirst(deviceName) + " " + model;
        }
        // The one-argument URLEncoder.encode uses the platform default charset and turns spaces
        // into "+", so "Google Pixel 5" is sent as "Google+Pixel+5".
        deviceName = URLEncoder.encode(deviceName);

        // PhoneID is always sent as an empty string.
        String phoneId = "";
        phoneId = URLEncoder.encode(phoneId);
        String version = Build.VERSION.RELEASE;
        String pwd = password;
        // The password is URL-encoded before it is both signed and sent, so the signature covers
        // the encoded form. The signature is the md5 of the account ID, encoded password,
        // timecall, game ID, sign key and final login type, joined with no separators. A first
        // instant login therefore hashes only the timecall, game ID, key and "0".
        pwd = URLEncoder.encode(pwd);
        // Request signature
        String signature = md5(accIdOrFBID + pwd + String.valueOf(timecall) + gameId + "YOUR_SIGN_KEY" + String.valueOf(finalLoginType));

        // The host is chosen per request from useTestServer; both hosts share the same path.
        if (useTestServer) {
            url = "https://login-test.example" + "/auth_login/auth_game/";
        } else {
            url = "https://login.example" + "/auth_login/auth_game/";
        }

        // Every value goes out as a form body field, with a 15 second timeout (15 * 1000 ms).
        // SdkNo and ApkNo are the strings built at the end of onCreate.
        Ion.with(this)
                .load("POST", url)
                .setTimeout(15 * 1000)
                .setBodyParameter("LoginType", String.valueOf(finalLoginType))
                .setBodyParameter("AccID", accIdOrFBID)
                .setBodyParameter("SdkNo", sdkVersion)
                .setBodyParameter("ApkNo", apkVersion)
                .setBodyParameter("Pwd", pwd)
                .setBodyParameter("GameID", gameId)
                .setBodyParameter("timecall", String.valueOf(timecall))
                .setBodyParameter("Email", email)
                .setBodyParameter("sign", signature)
                .setBodyParameter("PhoneID", phoneId)
                .setBodyParameter("PhoneModel", deviceName)
                .setBodyParameter("OsVersion", version)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    // Parses the reply as JSON with an "auth" field. A value of 1 means accepted,
                    // and "desc" then holds the account object; any other value means rejected,
                    // and "desc" holds the message to show. A non-numeric auth throws
                    // NumberFormatException and falls to the generic catch, where e is null and
                    // the generic error text is shown.
                    @Override
                    public void onCompleted(Exception e, String result) {
                        try {
                            JSONObject jObj = new JSONObject(result);
                            int flag = Integer.valueOf(jObj.getString("auth"));
                            if (flag == 1) {
                                JSONObject data = jObj.getJSONObject("desc");

                                SharedPreferences pref = getSharedPreferences("Preference", MODE_PRIVATE);
                                // The original loginType, not finalLoginType, is saved; onResume
                                // uses it to choose how to log in again.
                                pref.edit().putInt("LoginType", loginType).commit();
                                //AF
                                Map<String, Object> eventValue = new HashMap<String, Object>();
                                // AppsFlyer gets one event per login kind and login_total for
                                // every accepted login. Types 0, 3 and 6 all count as
                                // login_playnow.
                                if (loginType == 4) { //FB
                                    eventValue.put("login_facebook", "login_facebook");
                                    AppsFlyerLib.getInstance().trackEvent(sdk_login.this, "login_facebook", eventValue);
                                } else if (loginType == 0 || loginType == 3 || loginType == 6) {//Instant
                                    eventValue.put("login_playnow", "login_playnow");
                                    AppsFlyerLib.getInstance().trackEvent(sdk_login.this, "login_playnow", eventValue);
                                } else if (loginType == 7) { //phone
                                    eventValue.put("login_mobile", "login_mobile");
                                    AppsFlyerLib.getInstance().trackEvent(sdk_login.this, "login_mobile", eventValue);
                                }
                                Map<String, Object> eventValue2 = new HashMap<String, Object>();
                                eventValue2.put("login_total", "login_total");
                                AppsFlyerLib.getInstance().trackEvent(sdk_login.this, "login_total", eventValue2);
                                AppsFlyerLib.getInstance().setCustomerUserId(data.getString("Uid"));

                                // For these listed game IDs the Guid is prefixed, so a returned
                                // Guid "123" becomes "G.123".
                                if (gameId.equals("NAK") || gameId.equals("NAP") || gameId.equals("NAO") || gameId.equals("NAQ") || gameId.equals("NAS") || gameId.equals("NAR")) {
                                    guid = "G." + data.getString("Guid");
                                } else {
                                    guid = data.getString("Guid");
                                }
                                // Facebook results are stored under unsuffixed keys, instant and
                                // recovery results (0, 3, 6) under keys ending in _0, and phone
                                // results under _7. AccWSGFlag is shared and holds whichever login
                                // came last. getString throws on a missing field, so any keys
                                // written before that field stay committed and the JSONException
                                // dialog is shown.
                                if (loginType == 4) //FB
                                {
                                    pref.edit().putString("Guid", guid).commit();
                                    pref.edit().putString("Uid", data.getString("Uid")).commit();
                                    pref.edit().putString("AccID", data.getString("AccID")).commit();
                                    pref.edit().putString("SGAccID", data.getString("SGAccID")).commit();
                                    pref.edit().putString("RecoveryID", data.getString("RecoveryID")).commit();
                                    pref.edit().putString("Token", data.getString("Token")).commit();
                                    pref.edit().putString("ProjectID", data.getString("ProjectID")).commit();
                                    pref.edit().putString("CreateDate", data.getString("CreateDate")).commit();
                                    pref.edit().putString("LastLogin", data.getString("LastLogin")).commit();

                                    // Google Analytics FB login
                                    tracker.setScreenName("SDKLogin start");
                                    tracker.send(new HitBuilders.ScreenViewBuilder().build());
                                    tracker.send(new HitBuilders.EventBuilder().setCategory("登入").setAction("FB登入成功").build());
                                    pref.edit().putString("AccWSGFlag", data.getString("AccWSGFlag")).commit();

                                    pref.edit().putBoolean("SDK_LOGIN", true).commit();
                                    pref.edit().putInt("LoginType", loginType).commit();
                                }
                                if (loginType == 0 || loginType == 3 || loginType == 6)// instant login
                                {
                                    pref.edit().putString("Uid_0", data.getString("Uid")).commit();
                                    pref.edit().putString("Guid_0", guid).commit();
                                    pref.edit().putString("AccID_0", data.getString("AccID")).commit();
                                    pref.edit().putString("SGAccID_0", data.getString("SGAccID")).commit();
                                    pref.edit().putString("RecoveryID_0", data.getString("RecoveryID")).commit();
                                    pref.edit().putString("Token_0", data.getString("Token")).commit();
                                    pref.edit().putString("ProjectID_0", data.getString("ProjectID")).commit();
                                    pref.edit().putString("CreateDate_0", data.getString("CreateDate")).commit();
                                    pref.edit().putString("LastLogin_0", data.getString("LastLogin")).commit();
                                    pref.edit().putString("AccWSGFlag", data.getString("AccWSGFlag")).commit();
                                    // Google Analytics InstantPlay Login
                                    tracker.setScreenName("SDKLogin start");
                                    tracker.send(new HitBuilders.ScreenViewBuilder().build());
                                    tracker.send(new HitBuilders.EventBuilder().setCategory("登入").setAction("馬上玩登入成功").build());
                                }

                                if (loginType == 7) // Phone login
                                {
                                    pref.edit().putString("Uid_7", data.getString("Uid")).commit();
                                    pref.edit().putString("Guid_7", guid).commit();
                                    pref.edit().putString("AccID_7", data.getString("AccID")).commit();
                                    pref.edit().putString("SGAccID_7", data.getString("SGAccID")).commit();
                                    pref.edit().putString("RecoveryID_7", data.getString("RecoveryID")).commit();
                                    pref.edit().putString("Token_7", data.getString("Token")).commit();
                                    pref.edit().putString("ProjectID_7", data.getString("ProjectID")).commit();
                                    pref.edit().putString("CreateDate_7", data.getString("CreateDate")).commit();
                                    pref.edit().putString("LastLogin_7", data.getString("LastLogin")).commit();
                                    pref.edit().putString("AccWSGFlag", data.getString("AccWSGFlag")).commit();
                                    // Google Analytics Phone Login
                                    tracker.setScreenName("SDKLogin start");
                                    tracker.send(new HitBuilders.ScreenViewBuilder().build());
                                    tracker.send(new HitBuilders.EventBuilder().setCategory("登入").setAction("手機登入成功").build());
                                }

                                // Firebase Analytics
                                firebaseAnalytics.setUserId(data.getString("Uid"));
                                // Firebase records a sign_up event with the method for the login
                                // kind; any other type sends the bundle with no method.
                                Bundle params = new Bundle();
                                if (loginType == 4) {
                                    params.putString(FirebaseAnalytics.Param.METHOD, "Facebook");
                                } else if (loginType == 0 || loginType == 6 || loginType == 3) {
                                    params.putString(FirebaseAnalytics.Param.METHOD, "InstantLogin");
                                } else if (loginType == 7) {
                                    params.putString(FirebaseAnalytics.Param.METHOD, "PhoneLogin");
                                }
                                firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, params);


                                // Google Analytics common
                                tracker.set("&uid", data.getString("Uid"));
                                tracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("Account")
                                        .setAction("User Sign In")
                                        .build());

                                // optString returns an empty string when PartnerName is missing or
                                // empty, and "0" is stored in its place. Float_Award_Hami below
                                // follows the same rule, while the other Float_ fields are
                                // required and throw when absent.
                                if ("".equals(data.optString("PartnerName"))) {
                                    pref.edit().putString("PartnerName", "0").commit();
                                } else {
                                    pref.edit().putString("PartnerName", data.getString("PartnerName")).commit();
                                }
                                pref.edit().putString("Float_Acc", data.getString("Float_Acc")).commit();
                                pref.edit().putString("Float_Order", data.getString("Float_Order")).commit();
                                pref.edit().putString("Float_Service", data.getString("Float_Service")).commit();
                                pref.edit().putString("Float_Fans", data.getString("Float_Fans")).commit();
                                pref.edit().putString("Float_News", data.getString("Float_News")).commit();
                                pref.edit().putString("Float_Award", data.getString("Float_Award")).commit();
                                if ("".equals(data.optString("Float_Award_Hami")))
                                    pref.edit().putString("Float_Award_Hami", "0").commit();
                                else
                                    pref.edit().putString("Float_Award_Hami", data.getString("Float_Award_Hami")).commit();

                                // SDK_LOGIN is set true only on this success path, which makes
                                // onResume log in again automatically the next time the activity
                                // resumes.
                                pref.edit().putBoolean("SDK_LOGIN", true).commit();
                                pref.edit().putInt("LoginType", loginType).commit();

                                // A first instant login (type 0) passes the new Uid, RecoveryID,
                                // Guid and Token to InstantLogin. Every other accepted type
                                // broadcasts SDK_LOGIN_SUCCESS, limited to this app's package, and
                                // then closes.
                                if (loginType == 0) {
                                    Intent intent_InstantLogin = new Intent();
                                    intent_InstantLogin.putExtra("Uid", data.getString("Uid"));
                                    intent_InstantLogin.putExtra("RecoveryID", data.getString("RecoveryID"));
                                    intent_InstantLogin.putExtra("Guid", guid);
                                    intent_InstantLogin.putExtra("Token", data.getString("Token"));
                                    intent_InstantLogin.setClass(sdk_login.this, InstantLogin.class);
                                    startActivity(intent_InstantLogin);
                                    finish();
                                } else if (loginType == 4) {
                                    Intent broadcastMessage = new Intent();
                                    broadcastMessage.putExtra("Guid", guid);
                                    broadcastMessage.putExtra("Token", data.getString("Token"));
                                    broadcastMessage.setAction("com.dordetorSDK.SDK_LOGIN_SUCCESS");
                                    broadcastMessage.setPackage(getPackageName());
                                    sendBroadcast(broadcastMessage);
                                    finish();
                                } else if (loginType == 3 || loginType == 6 || loginType == 7) {

                                    Intent broadcastMessage = new Intent();
                                    broadcastMessage.putExtra("Guid", guid);
                                    broadcastMessage.putExtra("Token", data.getString("Token"));
                                    broadcastMessage.setAction("com.dordetorSDK.SDK_LOGIN_SUCCESS");
                                    broadcastMessage.setPackage(getPackageName());
                                    sendBroadcast(broadcastMessage);
                                    finish();
                                }

                            }
                            // 登入失敗
                            else {
                                // On rejection SDK_LOGIN is cleared so that onResume stops
                                // replaying. The server's desc text is broadcast as
                                // SDK_LOGIN_ERROR and also shown in a dialog.
                                enableButtons();
                                SharedPreferences pref = getSharedPreferences("Preference", MODE_PRIVATE);
                                pref.edit().putBoolean("SDK_LOGIN", false).commit();
                                final String dialog_message = jObj.getString("desc");
                                Intent broadcastMessage = new Intent();
                                broadcastMessage.putExtra("desc", dialog_message);
                                broadcastMessage.setAction("com.dordetorSDK.SDK_LOGIN_ERROR");
                                sendBroadcast(broadcastMessage);

                                AlertDialog.Builder myDialog = new AlertDialog.Builder(sdk_login.this);
                                myDialog.setTitle("平台登入");
                                myDialog.setMessage(dialog_message);
                                myDialog.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                                myDialog.show();
                            }
                        } catch (JSONException exception) {
                            // Reached when the reply parses but is not valid JSON or lacks a
                            // required field such as auth, desc or one of the account keys; the
                            // buttons are re-enabled after the dialog is shown.
                            AlertDialog.Builder myDialog = new AlertDialog.Builder(sdk_login.this);
                            myDialog.setTitle("平台登入");
                            myDialog.setMessage("資料庫讀取資料錯誤");
                            myDialog.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            myDialog.show();
                            enableButtons();
                        } catch (Exception ee) {
                            // Catches every other exception thrown above, such as parsing a null
                            // result or a non-numeric auth. When e is neither a timeout nor a
                            // connection failure, including when e is null, the generic message is
                            // shown.
                            enableButtons();
                            // A failed request leaves result null; the request's own exception tells why
                            if (e instanceof TimeoutException) {
                                AlertDialog.Builder myDialog = new AlertDialog.Builder(sdk_login.this);
                                myDialog.setTitle("平台登入");
                                myDialog.setMessage("連線逾時，請確認您的網路狀態再重新嘗試");
                                myDialog.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                                myDialog.show();
                            } else if (e instanceof ConnectException) {
                                AlertDialog.Builder myDialog = new AlertDialog.Builder(sdk_login.this);
                                myDialog.setTitle("平台登入");
                                myDialog.setMessage("連線失敗，請確認您的網路狀態再重新嘗試");
                                myDialog.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                                myDialog.show();
                            } else {
                                AlertDialog.Builder myDialog = new AlertDialog.Builder(sdk_login.this);
                                myDialog.setTitle("平台登入");
                                myDialog.setMessage("平台登入錯誤");
                                myDialog.setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                });
                                myDialog.show();
                            }
                        }
                    }
                });
    }

    /**
     * Uppercases only the first character and leaves the rest unchanged: "samsung" becomes
     * "Samsung" and "iPhone" becomes "IPhone". Null or empty input returns "".
     */
    private static String capitalizeFirst(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        return Character.isUpperCase(first) ? s : Character.toUpperCase(first) + s.substring(1);
    }

    /**
     * Disables the four login buttons while a request or Facebook login runs; onResume takes all
     * four being enabled as the sign that nothing is in flight.
     */
    private void disableButtons() {
        facebookButton.setEnabled(false);
        sdkLoginButton.setEnabled(false);
        recoverButton.setEnabled(false);
        phoneLoginButton.setEnabled(false);
    }

    /**
     * Called on every failure path so the user can try again.
     */
    final void enableButtons() {
        facebookButton.setEnabled(true);
        sdkLoginButton.setEnabled(true);
        recoverButton.setEnabled(true);
        phoneLoginButton.setEnabled(true);
    }

    /**
     * Shows the first-run terms screen, looking up layouts and views by resource name at runtime
     * through getIdentifier. The confirm button follows the agree checkbox. The member-rules link
     * swaps in the policies layout in place, and that layout's close button rebuilds this screen
     * by calling this method again, so every listener here is created anew on each return.
     */
    final void showFirstRunDialog() {
        int firstrundialog_layout_id = getResources().getIdentifier("firstrun_dialog", "layout", getPackageName());
        setContentView(firstrundialog_layout_id);
        setFinishOnTouchOutside(false);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        int agreeId = getResources().getIdentifier("agree", "id", getPackageName());
        int memberruleId = getResources().getIdentifier("memberrule", "id", getPackageName());
        int loginId = getResources().getIdentifier("login", "id", getPackageName());
        TextView memberrule = (TextView) findViewById(memberruleId);
        agreeCheckBox = (CheckBox) findViewById(agreeId);
        confirmButton = (Button) findViewById(loginId);
        // Rebuilding the layout creates fresh views, so the checked state has to be restored from
        // accepted.
        if (accepted) {
            agreeCheckBox.setChecked(true);
            confirmButton.setEnabled(true);
        }
        agreeCheckBox.setOnCheckedChangeListener(
                new CheckBox.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (agreeCheckBox.isChecked()) {
                            confirmButton.setEnabled(true);
                        } else {
                            confirmButton.setEnabled(false);
                        }
                    }
                }
        );
        // Replaces the whole content view instead of opening a dialog, so the first-run views are
        // gone until close rebuilds them.
        memberrule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int policiesId = getResources().getIdentifier("policiesdialog", "layout", getPackageName());
                setContentView(policiesId);
                setFinishOnTouchOutside(false);
                getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                int contractId = getResources().getIdentifier("contract", "id", getPackageName());
                int privacyId = getResources().getIdentifier("privacy", "id", getPackageName());
                int showContentId = getResources().getIdentifier("showcontent", "id", getPackageName());
                int regulationId = getResources().getIdentifier("regulation", "id", getPackageName());
                int closeId = getResources().getIdentifier("close", "id", getPackageName());
                int scrollViewRegulationId = getResources().getIdentifier("scrollView1", "id", getPackageName());
                privacyStringId = getResources().getIdentifier("privacy", "string", getPackageName());
                contractStringId = getResources().getIdentifier("contract", "string", getPackageName());
                regulationStringId = getResources().getIdentifier("user_regulations", "string", getPackageName());
                contractButton = (Button) findViewById(contractId);
                privacyButton = (Button) findViewById(privacyId);
                regulationButton = (Button) findViewById(regulationId);
                contentView = (TextView) findViewById(showContentId);
                closeButton = (Button) findViewById(closeId);
                scrollView = (ScrollView) findViewById(scrollViewRegulationId);
                // The contract text is shown first. Each tab button swaps the text by string
                // resource ID and scrolls back to the top so the new text starts at its beginning.
                contentView.setText(contractStringId);
                contractButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        contentView.setText(contractStringId);
                        scrollView.scrollTo(0, 0);
                    }
                });
                privacyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        contentView.setText(privacyStringId);
                        scrollView.scrollTo(0, 0);
                    }
                });
                regulationButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        contentView.setText(regulationStringId);
                        scrollView.scrollTo(0, 0);
                    }
                });
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Any close of the policies view sets accepted, so the rebuilt screen
                        // comes back with the box ticked and confirm enabled, even if the box was
                        // unticked before.
                        accepted = true;
                        showFirstRunDialog();
                    }
                });
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (agreeCheckBox.isChecked()) {
                    // Only a ticked box clears firstRun. The activity then restarts with its own
                    // intent, so onCreate takes the login-layout branch.
                    SharedPreferences.Editor firstRuneditor = preferences.edit();
                    firstRuneditor.putBoolean("firstRun", false);
                    firstRuneditor.commit();
                    accepted = false;
                    finish();
                    startActivity(getIntent());
                }
            }
        });
    }

    /**
     * Forwards every result to the Facebook CallbackManager once one exists, which is how the
     * callbacks registered in loginWithFacebook are reached. A RESULT_OK for request code 1 starts
     * the intent this activity was launched with.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (callbackManager != null)
            callbackManager.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            startActivity(launchIntent);
        }
    }

    /**
     * Click handler for the Facebook button. It starts the Facebook flow and disables the buttons
     * until a failure callback re-enables them or an accepted login finishes the activity.
     */
    final class FacebookLoginClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            loginWithFacebook();
            disableButtons();
        }
    }

    /**
     * On a first run only the terms screen is built, and the login buttons, game ID and version
     * strings stay unset. Every other launch binds the login layout, reads the game settings and
     * prepares SdkNo and ApkNo for sendLoginRequest.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        launchIntent = getIntent();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        // Hides the status and navigation bars with sticky immersive mode, on top of the
        // fullscreen window flag.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
        // Facebook common
        appEventsLogger = AppEventsLogger.newLogger(this);
        preferences = getSharedPreferences("Preference", MODE_PRIVATE);
        // firstRun defaults to true when the key was never written, so a fresh install shows the
        // terms screen.
        firstRun = preferences.getBoolean("firstRun", true);

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // SDK_LOGIN is cleared here so that onResume's first test is false during a first run and
        // it never reads the unbound login buttons.
        if (firstRun) {
            //set default value
            preferences.edit().putBoolean("SDK_LOGIN", false).commit();
            showFirstRunDialog();
        } else {

            loginLayoutId = getResources().getIdentifier("logindialog",
                    "layout", getPackageName());
            setContentView(loginLayoutId);
            setFinishOnTouchOutside(false);
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            int facebookLoginButtonId = getResources().getIdentifier("btnFBLogin", "id", getPackageName());
            int sdkLoginButtonId = getResources().getIdentifier("btnSDKLogin", "id", getPackageName());
            int phoneLoginButtonId = getResources().getIdentifier("btnPhoneLogin", "id", getPackageName());
            int versionTextViewId = getResources().getIdentifier("version", "id", getPackageName());
            int recoverButtonId = getResources().getIdentifier("btnRecover", "id", getPackageName());
            int googleLoginButtonId = getResources().getIdentifier("btnGoogleLogin", "id", getPackageName());

            facebookButton = (Button) findViewById(facebookLoginButtonId);
            sdkLoginButton = (Button) findViewById(sdkLoginButtonId);
            phoneLoginButton = (Button) findViewById(phoneLoginButtonId);
            recoverButton = (Button) findViewById(recoverButtonId);
            // textView4 is looked up only in landscape, and the phone-login block below also shows
            // it only in that orientation.
            int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                textViewId = getResources().getIdentifier("textView4", "id", getPackageName());
                textView = (TextView) findViewById(textViewId);
            }
            // Intent extras take priority over stored preferences. Without extras, the GameID,
            // server_id and chaname saved in preferences are used, with empty strings as defaults.
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                gameId = extras.getString("GAME_ID");
                serverId = extras.getString("server_id");
                chaname = extras.getString("chaname");
            } else {
                gameId = preferences.getString("GameID", "");
                serverId = preferences.getString("server_id", "");
                chaname = preferences.getString("chaname", "");
            }
            // The Analytics tracker is chosen per game ID, and sendLoginRequest's callback uses it
            // for every accepted login.
            AnalyticsApplication application = (AnalyticsApplication) getApplication();
            tracker = application.getTracker(gameId);
            // Phone login is offered only for these listed game IDs; for any other game the button
            // keeps its layout visibility.
            if (gameId.equals("NAF") || gameId.equals("NAK") || gameId.equals("TST") || gameId.equals("NAN") || gameId.equals("NAP") || gameId.equals("NAO") || gameId.equals("NAQ") || gameId.equals("NAS") || gameId.equals("NAR")) {
                phoneLoginButton.setVisibility(View.VISIBLE);
                orientation = getResources().getConfiguration().orientation;
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    textView.setVisibility(View.VISIBLE);
                }
            }

            facebookButton.setOnClickListener(new FacebookLoginClickListener());

            sdkLoginButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // With no stored Uid_0 this is a first instant login with empty ID and
                    // password (type 0); otherwise the stored AccID_0 and Token_0 are sent as type
                    // 3.
                    String sdkLoginId = null;
                    int loginType = 0;
                    String pwd = "";
                    sdkLoginId = preferences.getString("Uid_0", "");
                    if (sdkLoginId.isEmpty()) {
                        loginType = 0;
                        sdkLoginId = "";
                        pwd = "";
                    } else {
                        loginType = 3;
                        sdkLoginId = preferences.getString("AccID_0", "");
                        pwd = preferences.getString("Token_0", "");
                    }
                    sendLoginRequest(sdkLoginId, loginType, pwd, "");
                    disableButtons();
                }
            });

            recoverButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Recovery swaps in the customdialog layout inside this activity, while the
                    // button fields still refer to the views of the previous layout.
                    setContentView(getResources().getIdentifier("customdialog", "layout", getPackageName()));
                    int accountId = getResources().getIdentifier("typeAccount", "id", getPackageName());
                    int passwordId = getResources().getIdentifier("typePwd", "id", getPackageName());
                    int recoverLoginId = getResources().getIdentifier("findaccountlogin", "id", getPackageName());
                    int recoverBackId = getResources().getIdentifier("back", "id", getPackageName());
                    setFinishOnTouchOutside(false);
                    getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    accountField = (EditText) findViewById(accountId);
                    passwordField = (EditText) findViewById(passwordId);

                    Button loginButton = (Button) findViewById(recoverLoginId);
                    Button backButton = (Button) findViewById(recoverBackId);

                    loginButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The password must be 6 to 12 characters inclusive: a 5-character
                            // password shows the toast, while 6 or 12 characters are sent as login
                            // type 6 with the typed account.
                            if (passwordField.getText().length() < 6 || passwordField.getText().length() > 12) {
                                Toast.makeText(sdk_login.this, "請確認密碼長度正確", Toast.LENGTH_LONG).show();
                            } else {
                                sendLoginRequest(accountField.getText().toString(), 6, passwordField.getText().toString(), "");
                            }
                        }
                    });

                    backButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Back relaunches this activity with its original intent, which
                            // rebuilds the login layout.
                            finish();
                            startActivity(launchIntent);
                        }
                    });
                }
            });

            phoneLoginButton.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    // Phone login is handed to the PhoneLogin activity along with the game ID, and
                    // this screen closes.
                    Intent intent_PhoneLogin = new Intent();
                    intent_PhoneLogin.putExtra("GameID", gameId);
                    intent_PhoneLogin.setClass(sdk_login.this, PhoneLogin.class);
                    startActivity(intent_PhoneLogin);
                    finish();
                }
            });

            // Stored version looks like "<label>:<number>_..."; the number is sent as SdkNo
            sdkVersion = preferences.getString("Version", "");
            // For example, a stored "SDK:2.1_x" splits to "SDK:2.1", then "2.1", giving "G_2.1".
            // The value must contain a colon before its first underscore, or the index 1 lookup
            // throws.
            String versionHead = sdkVersion.split("_")[0];
            String versionNumber = versionHead.split(":")[1];
            sdkVersion = "G_" + versionNumber;
            PackageManager manager;
            manager = this.getPackageManager();
            // versionCode stays 0 if the package lookup fails, which makes ApkNo "G_0"; a version
            // code of 42 gives "G_42".
            int versionCode = 0;
            try {
                PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
                versionCode = info.versionCode;
            } catch (PackageManager.NameNotFoundException e1) {
                e1.printStackTrace();
            }
            apkVersion = "G_" + versionCode;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Replays the last accepted login automatically when SDK_LOGIN is true and no request is in
     * flight, judged by all four buttons being enabled. SDK_LOGIN is tested first, and when it is
     * false the && stops there, which keeps this from reading buttons that were never bound on the
     * first run.
     */
    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences pref = getSharedPreferences("Preference", MODE_PRIVATE);
        if (pref.getBoolean("SDK_LOGIN", false) &&
                facebookButton.isEnabled() &&
                sdkLoginButton.isEnabled() &&
                recoverButton.isEnabled() &&
                phoneLoginButton.isEnabled()) {

            disableButtons();
            // Instant and recovery logins (0, 3, 6) replay from the _0 keys, making the same
            // first-versus-repeat choice as the instant button.
            if (pref.getInt("LoginType", 0) == 0 || pref.getInt("LoginType", 0) == 3 || pref.getInt("LoginType", 0) == 6) {
                String userId = "";
                String pwd = "";
                userId = pref.getString("Uid_0", "");
                if (userId.isEmpty()) {
                    sendLoginRequest("", 0, "", "");
                } else {
                    userId = pref.getString("AccID_0", "");
                    pwd = pref.getString("Token_0", "");
                    sendLoginRequest(userId, 3, pwd, "");
                }
            } else if (pref.getInt("LoginType", 0) == 4) {
                // Facebook logins run the whole Facebook flow again instead of reusing stored
                // values.
                loginWithFacebook();
            } else if (pref.getInt("LoginType", 0) == 7) {
                String AccID = pref.getString("AccID_7", "");
                String pwd = pref.getString("Token_7", "");
                sendLoginRequest(AccID, 7, pwd, "");
            } else {
                // For any other stored LoginType, no replay is made and the buttons are re-enabled
                // for manual login.
                enableButtons();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

    }


}
