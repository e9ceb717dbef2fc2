/*
 * Asks the server which page to show, by POSTing the server id to a URL ending in the game id,
 * then loads the answer in a WebView. Both values come from the GAME_ID and server_id extras of
 * the starting intent. A progress dialog covers the wait and closes when any reply arrives. When
 * auth is 1, desc is loaded as the page address; any other auth shows desc as a toast, and a reply
 * that cannot be parsed shows a fixed failure toast.
 */
package com.dordetor.softstarsdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import org.json.JSONObject;

// Hami rewards page of the game and server, asked from the server and shown in a WebView.
public class HamiWebview extends Activity {

    private String gameId, serverId;
    ProgressDialog progressDialog;
    WebView webView;
    private String baseUrl;
    private boolean testServer = AnalyticsApplication.isDebug();  // True為測試機, False為正式機

    @Override
    public void onBackPressed() {
        // Back always reports RESULT_OK, whether or not the page loaded.
        setResult(RESULT_OK);
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
        		WindowManager.LayoutParams.FLAG_FULLSCREEN,
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);

        this.setContentView(getResources().getIdentifier("hamiwebview", "layout", getPackageName()));
        webView = (WebView)findViewById(getResources().getIdentifier("hamiWebView", "id", getPackageName()));

        progressDialog = ProgressDialog.show(this, "讀取中", "請稍候");

        // Precondition: the starting intent carries extras; getExtras() gives null when it carries
        // none.
        Bundle bundle = this.getIntent().getExtras();
        gameId = bundle.getString("GAME_ID");
        serverId = bundle.getString("server_id");

        if (testServer) {
            baseUrl = "https://test-api.example/auth_sdk/HamiUrl/";
        } else {
            baseUrl = "https://api.example/auth_sdk/HamiUrl/";
        }
        // The game id is appended to the path, while the server id goes in the body as ServerID.
        Ion.with(getApplicationContext()).load("POST", baseUrl + gameId)
                .setBodyParameter("ServerID", serverId)
                .asString().setCallback(new FutureCallback<String>() {

            @Override
            public void onCompleted(Exception e, String result) {
                // Dismissed before parsing, so it closes on success and on failure alike.
                progressDialog.dismiss();
                try {
                    JSONObject JsonObject_result = new JSONObject(result);
                    // auth arrives as a string, for example "1", and is parsed to an int; a value
                    // that is not a number falls into the fixed failure toast.
                    int auth_status = Integer.valueOf(JsonObject_result.getString("auth"));
                    String desc_status = JsonObject_result.getString("desc");

                    if (auth_status == 1) {
                        webView.setWebViewClient(new WebViewClient() {
                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                // false: the WebView opens the link itself
                                return false;
                            }
                        });
                        // With auth 1, the desc field holds the address of the page.
                        webView.loadUrl(desc_status);
                    } else {
                        Toast.makeText(HamiWebview.this, desc_status, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception ee) {
                    Toast.makeText(HamiWebview.this, "讀取Hami頁面失敗", Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
