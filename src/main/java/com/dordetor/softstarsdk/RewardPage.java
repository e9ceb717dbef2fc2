/*
 * Shows a full-screen reward dialog that, on creation, posts signed account credentials to a
 * server to fetch the game's reward events and fills a spinner with their names, showing the memo
 * of whichever event is picked. The get-code button posts the same credentials plus the chosen
 * event's id and the server id to a second endpoint, then shows the returned serial number, which
 * the copy button puts on the clipboard. Both requests read the user id, account id and token from
 * the "Preference" store under keys chosen by the stored login type, and sign them with an MD5
 * hash. The get-code handler indexes the three parallel event lists filled by the first response,
 * so it does nothing until that response has arrived.
 */
package com.dordetor.softstarsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.security.MessageDigest;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RewardPage extends Activity {
    private Button getCodeButton;
    private Button copyCodeButton;
    private Button closeButton;
    /**
     * Its adapter is built from serNames, so a spinner position is also an index into serIds and
     * serMemos.
     */
    Spinner rewardSpinner;
    /**
     * Holds the dialog shown for the request in flight; each response callback dismisses it before
     * looking at the result.
     */
    ProgressDialog progressDialog;
    TextView contentView;
    TextView serialNumberView;

    private String gameId;
    private String serverId;
    /**
     * Scratch values written for each event while the list response is parsed; the get-code
     * handler uses its own local serId instead.
     */
    String serId,serName,serMemo;

    /**
     * Entry i of each list describes the same event. They stay null until a list response yields
     * both auth and desc, and are then replaced with new lists before the auth code is checked.
     */
    ArrayList<String> serIds;
    ArrayList<String> serNames;
    ArrayList<String> serMemos;
    ArrayAdapter<String> spinnerAdapter;

    // Server API
    private boolean useTestServer = AnalyticsApplication.isDebug();
    /**
     * Rewritten before each request with the test or production endpoint, as chosen by
     * useTestServer.
     */
    private String url;
    
    /**
     * Both layouts are found by resource name at runtime ("reward" and "spinner" in the app's
     * package); getIdentifier gives 0 when a name is missing.
     */
    private int layoutId;
    int spinnerLayoutId;

    /**
     * The stored LoginType picks the key: 4 reads "Uid", 7 reads "Uid_7", and any other value,
     * including an absent one (default 0), reads "Uid_0". A missing key yields "".
     */
    private String getUid(){
        SharedPreferences pref = getSharedPreferences("Preference",MODE_PRIVATE);
        String userId;
        int loginType = pref.getInt("LoginType",0);
        switch (loginType){
            case 4:
                userId = pref.getString("Uid", "");
                break;
            case 7:
                userId = pref.getString("Uid_7", "");
                break;
            default:
                userId = pref.getString("Uid_0", "");
                break;
        }


        return userId;
    }

    /**
     * Each digest byte is written as two uppercase hex digits and the whole string is then
     * lowercased, so a byte 0x0A becomes "0a" and the 16-byte digest becomes 32 characters. Any
     * exception returns "", which is then sent as the sign. getBytes uses the platform's default
     * charset.
     */
    private static final String md5Hex(String message) {
        try {
            MessageDigest md = MessageDigest.getInstance("md5");
            md.update(message.getBytes());
            byte[] digest = md.digest();
            StringBuffer buf = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                buf.append(String.format("%02X", digest[i]));
            }
            return buf.toString().toLowerCase();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Same LoginType mapping as getUid: 4 reads "AccID", 7 reads "AccID_7", anything else reads
     * "AccID_0".
     */
    private String getAccId(){
        SharedPreferences pref = getSharedPreferences("Preference",MODE_PRIVATE);

        String accId;
        int loginType = pref.getInt("LoginType",0);
        switch (loginType){
            case 4:
                accId = pref.getString("AccID", "");
                break;
            case 7:
                accId = pref.getString("AccID_7", "");
                break;
            default:
                accId = pref.getString("AccID_0", "");
                break;
        }
        return  accId;

    }

    /**
     * Same LoginType mapping as getUid: 4 reads "Token", 7 reads "Token_7", anything else reads
     * "Token_0".
     */
    private String getToken(){
        SharedPreferences pref = getSharedPreferences("Preference",MODE_PRIVATE);
        String token;
        int loginType = pref.getInt("LoginType",0);
        switch (loginType){
            case 4:
                token = pref.getString("Token", "");
                break;
            case 7:
                token = pref.getString("Token_7", "");
                break;
            default:
                token = pref.getString("Token_0", "");
                break;
        }
        return token;

    }

    /**
     * Reports RESULT_OK just like the close button, so the caller gets the same result whichever
     * way the page is left.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onCreate(Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);

        // Window features must be requested before setContentView, or Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        this.layoutId = this.getResources().getIdentifier("reward", "layout", this.getPackageName());
        this.setContentView(this.layoutId);

        // Touches outside the dialog-styled window do not close it, so only the close button or
        // back ends the page.
        setFinishOnTouchOutside(false);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Get Params
        Bundle pParams = this.getIntent().getExtras();
        // The launching intent must carry extras; without them getExtras returns null and this
        // line throws. GAME_ID goes into both requests, server_id only into the serial-number
        // request.
        gameId = pParams.getString("GAME_ID");
        serverId = pParams.getString("server_id");

        // Each view is looked up by name; a name missing from the layout gives id 0, findViewById
        // then returns null, and setting the listeners below throws.
        int rewardSpinnerId = this.getResources().getIdentifier("rewardspinner", "id", this.getPackageName());
        int closeId = this.getResources().getIdentifier("close", "id", this.getPackageName());
        int getCodeButtonId = this.getResources().getIdentifier("btnGetcode", "id", this.getPackageName());
        int copyCodeButtonId = this.getResources().getIdentifier("btnCopycode", "id", this.getPackageName());
        int contentId = this.getResources().getIdentifier("Content", "id", this.getPackageName());
        int serialNumberId = this.getResources().getIdentifier("serialNumber", "id", this.getPackageName());
        spinnerLayoutId = this.getResources().getIdentifier("spinner", "layout", this.getPackageName());

        rewardSpinner = (Spinner) findViewById(rewardSpinnerId);
        closeButton = (Button) findViewById(closeId);
        getCodeButton = (Button) findViewById(getCodeButtonId);
        copyCodeButton = (Button) findViewById(copyCodeButtonId);
        contentView = (TextView) findViewById(contentId);
        serialNumberView = (TextView) findViewById(serialNumberId);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RewardPage.this.setResult(Activity.RESULT_OK);
                RewardPage.this.finish();
            }
        });

        getCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // no event loaded or selected: nothing to ask a serial number for
                if (serIds == null || rewardSpinner.getSelectedItemPosition() < 0) {
                    return;
                }
                // Shown before the credentials are read and dismissed first thing in the response
                // callback.
                progressDialog = ProgressDialog.show(RewardPage.this, "取得序號中", "請稍候");

                // This local serId hides the field of the same name.
                String uid,accId,token,serId;
                uid = getUid();
                accId = getAccId();
                token = getToken();

                // The guard above ensures pos is at least 0; it picks the matching event id from
                // serIds. The sign is built the same way as for the list request: encoded AccID,
                // Uid, the auth constant, the timestamp and the token.
                int pos = rewardSpinner.getSelectedItemPosition();
                serId = serIds.get(pos);

                // Timestamp
                long unixTime = (System.currentTimeMillis() / 1000L);

                // Encode
                String accId_encode = java.net.URLEncoder.encode(accId);

                //MD5
                String sign = md5Hex(accId_encode + uid + "YOUR_AUTH_CODE" + String.valueOf(unixTime) + token);

                // URL
                url = (useTestServer)?"https://mmm-ts.gameportal.example/auth_sdk/GetSerNum/":"https://mmm.gameportal.example/auth_sdk/GetSerNum/";

                // connect server
                Ion.with(RewardPage.this)
                        .load("POST",url)
                        .setBodyParameter("AccID",accId_encode)
                        .setBodyParameter("Uid",uid)
                        .setBodyParameter("Token",token)
                        .setBodyParameter("ServerID",serverId)
                        .setBodyParameter("timecall",String.valueOf(unixTime))
                        .setBodyParameter("GameID",gameId)
                        .setBodyParameter("SerID",serId)
                        .setBodyParameter("sign",sign)
                        .asString()
                        .setCallback(new FutureCallback<String>() {
                            // auth is parsed as an integer and 1 means success. A missing key, a
                            // non-numeric auth or a body that is not a JSON object all throw and
                            // reach the generic error dialog in the catch.
                            @Override
                            public void onCompleted(Exception e, String result) {
                                progressDialog.dismiss();

                                try{
                                    JSONObject jsonObject = new JSONObject(result);
                                    String auth = jsonObject.getString("auth");
                                    String desc = jsonObject.getString("desc");
                                    // "1" gives 1; a value such as "ok" throws
                                    // NumberFormatException and is handled by the catch.
                                    int code = Integer.valueOf(auth);

                                    if(code == 1){
                                        // The copy button reads the code from this view, so it
                                        // copies the most recently fetched serial number.
                                        serialNumberView.setText(jsonObject.getString("SerNum"));

                                        AlertDialog.Builder dlg = new AlertDialog.Builder(RewardPage.this);
                                        dlg.setTitle("領獎中心");
                                        dlg.setMessage(desc);
                                        // Not cancelable, so the user has to tap OK; the empty
                                        // listener still lets that button dismiss the dialog.
                                        dlg.setCancelable(false);
                                        dlg.setNeutralButton("OK",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                    }
                                                });
                                        dlg.show();
                                    }
                                    else{
                                        // Failure from the server: its desc text is shown, and the
                                        // serial view keeps its previous content.
                                        AlertDialog.Builder dlg = new AlertDialog.Builder(RewardPage.this);
                                        dlg.setTitle("領獎中心");
                                        dlg.setMessage(desc);
                                        dlg.setCancelable(false);
                                        dlg.setNeutralButton("OK",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                    }
                                                });
                                        dlg.show();

                                    }

                                }
                                catch (Exception e1){
                                    // Unlike the server-message dialogs, this one is not made
                                    // non-cancelable, so back also dismisses it.
                                    AlertDialog.Builder dlg = new AlertDialog.Builder(RewardPage.this);
                                    dlg.setTitle("領獎中心");
                                    dlg.setMessage("錯誤:取得序號出現錯誤");
                                    dlg.setNeutralButton("OK",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            });
                                    dlg.show();

                                }


                            }
                        });
            }
        });


        copyCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copies whatever the serial view shows; before any successful fetch, that is the
                // layout's initial text.
                String code = serialNumberView.getText().toString();
                if (code != null) {
                    ClipboardManager clipboard = (ClipboardManager) RewardPage.this.getSystemService(CLIPBOARD_SERVICE);
                    ClipData clipData = ClipData.newPlainText("label", code);
                    clipboard.setPrimaryClip(clipData);
                }
            }
        });

        // read all game event
        progressDialog = ProgressDialog.show(RewardPage.this, "讀取活動清單中", "請稍候");

        // Both requests sign the same way: the MD5 of the URL-encoded AccID, Uid, the auth
        // constant, the timestamp in seconds and the token, joined without separators. The encoded
        // AccID and the same timestamp string also go out as body parameters. For example,
        // currentTimeMillis 1700000000123 gives timecall 1700000000.
        String uid,accId,token;
        uid = getUid();
        accId = getAccId();
        token = getToken();

        // Timestamp
        long unixTime = (System.currentTimeMillis() / 1000L);

        // Encode
        String accId_encode = java.net.URLEncoder.encode(accId);

        //MD5
        String sign = md5Hex(accId_encode + uid + "YOUR_AUTH_CODE" + String.valueOf(unixTime) + token);

        // URL
        url = (useTestServer)?"https://mmm-ts.gameportal.example/auth_sdk/SerEvent/":"https://mmm.gameportal.example/auth_sdk/SerEvent/";

        // connect server
        Ion.with(RewardPage.this)
                .load("POST",url)
                .setBodyParameter("AccID",accId_encode)
                .setBodyParameter("Uid",uid)
                .setBodyParameter("Token",token)
                .setBodyParameter("timecall",String.valueOf(unixTime))
                .setBodyParameter("GameID",gameId)
                .setBodyParameter("sign",sign)
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // Dismissed before parsing so the progress dialog closes on every outcome,
                        // including the error path.
                        progressDialog.dismiss();
                        try{
                            JSONObject jsonObject = new JSONObject(result);
                            String auth = jsonObject.getString("auth");
                            String desc = jsonObject.getString("desc");
                            // The lists are created before auth is checked, so a failure response
                            // leaves them empty but non-null. The spinner then has no adapter, its
                            // selected position is -1, and the get-code guard returns.
                            serIds = new ArrayList<>();
                            serMemos = new ArrayList<>();
                            serNames = new ArrayList<>();

                            int code = Integer.valueOf(auth);
                            if(code == 1){
                                // On success the "desc" key holds the array of events; the
                                // getString above only turned it into text, which is used just in
                                // the failure branch.
                                JSONArray jsonArray = jsonObject.getJSONArray("desc");
                                for(int i=0;i<jsonArray.length(); i++){
                                    JSONObject obj = jsonArray.getJSONObject(i);
                                    // A missing field in any entry throws into the catch, leaving
                                    // the lists partly filled and no adapter set.
                                    serId = obj.getString("SerID");
                                    serName = obj.getString("SerName");
                                    serMemo = obj.getString("SerMemo");
                                    serIds.add(serId);
                                    serNames.add(serName);
                                    serMemos.add(serMemo);
                                }

                                // The same layout serves both the closed spinner and its dropdown
                                // rows.
                                spinnerAdapter = new ArrayAdapter<String>(RewardPage.this,spinnerLayoutId,serNames);
                                spinnerAdapter.setDropDownViewResource(spinnerLayoutId);
                                rewardSpinner.setAdapter(spinnerAdapter);
                                rewardSpinner.setSelection(0);
                                rewardSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                    @Override
                                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                        // The position indexes serMemos because the adapter wraps
                                        // serNames, which was filled in the same loop.
                                        contentView.setText(serMemos.get(position));
                                    }

                                    @Override
                                    public void onNothingSelected(AdapterView<?> parent) {

                                    }
                                });

                            }
                            else{
                                // Failure: the server's desc message is shown and the spinner
                                // stays empty.
                                AlertDialog.Builder dlg = new AlertDialog.Builder(RewardPage.this);
                                dlg.setTitle("領獎中心");
                                dlg.setMessage(desc);
                                dlg.setCancelable(false);
                                dlg.setNeutralButton("OK",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        });
                                dlg.show();

                            }

                        }
                        catch (Exception e2){
                            // Parsing failed before the event list was shown, so the spinner keeps
                            // no adapter and get-code stays disabled by its guard.
                            AlertDialog.Builder dlg = new AlertDialog.Builder(RewardPage.this);
                            dlg.setTitle("領獎中心");
                            dlg.setMessage("錯誤:讀取活動出現錯誤");
                            dlg.setNeutralButton("OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                            dlg.show();
                        }

                    }
                });


    }
}
