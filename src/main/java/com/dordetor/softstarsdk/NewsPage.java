/*
 * Full-screen page that asks the server for a web address and shows it in a WebView. The fansflag
 * extra chooses between the fan-page endpoint and the news endpoint, and the GAME_ID extra is
 * appended to the chosen base path. testServer picks test or production hosts. A progress dialog
 * is shown before the POST and dismissed on every callback path. An auth of 1 means desc holds the
 * address to load; anything else ends in a toast. Back returns RESULT_OK to the caller.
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

public class NewsPage extends Activity {

    String newsUrl, fansUrl; 
    private String gameId, fansFlag;
    private int webViewId, layoutId;
    ProgressDialog progressDialog;
    WebView webView;
    private String baseUrl;
    /**
     * Read once when the activity is created; switches every base address below between test and
     * production hosts.
     */
    private boolean testServer = AnalyticsApplication.isDebug();  // True為測試機, False為正式機

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        this.finish();
    }
    
    //建立快訊畫面
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
        		WindowManager.LayoutParams.FLAG_FULLSCREEN,
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);

        layoutId = getResources().getIdentifier("newspage", "layout", getPackageName());
        this.setContentView(layoutId);

        webViewId = getResources().getIdentifier("webViewpage", "id", getPackageName());
        webView = (WebView)findViewById(webViewId);

		// Shown before either request starts; each callback dismisses it on success, on a non-1
		// auth and in its catch.
		progressDialog = ProgressDialog.show(this, "讀取中", "請稍候");
		
        Bundle bundle = this.getIntent().getExtras();
        gameId = bundle.getString("GAME_ID");
        fansFlag = bundle.getString("fansflag");
        
        //取得網頁網址
        if ("fansflag".equals(fansFlag)) {
        	// Fan-page mode applies only when the extra equals the literal "fansflag"; a missing
        	// or different value falls through to the news branch.
        	if (testServer) {
        		// testServer = true
				baseUrl = "https://test-api.example/auth_sdk/FansUrl/";
			} else {
				baseUrl = "https://api.example/auth_sdk/FansUrl/";
			}
        	Ion.with(getApplicationContext()).load("POST", baseUrl + gameId).asString().setCallback(new FutureCallback<String>() {
	            
	            @Override
	            public void onCompleted(Exception e, String result) {
	            	try {
		                JSONObject JsonObject_result = new JSONObject(result);
		                // auth arrives as a string and is parsed to an int; a non-numeric value, a
		                // missing key or an unparsable body throws into the catch, which dismisses
		                // the dialog and shows a toast.
		                int auth_status = Integer.valueOf(JsonObject_result.getString("auth"));
		                String desc_status = JsonObject_result.getString("desc");
		                 
		                 if (auth_status == 1){
		                 	fansUrl = desc_status;

		                	 // Only the fan-page branch installs this client; the news branch
		                	 // never sets one on the WebView.
		                	 webView.setWebViewClient(new NoRedirectWebViewClient());
		                	 webView.loadUrl(fansUrl);
		                 }else{
		                 	// When auth is not 1, the server's desc text is shown to the user as
		                 	// the error.
		                 	Toast.makeText(NewsPage.this, desc_status, Toast.LENGTH_LONG).show();
		                 } 		                
		                 progressDialog.dismiss();
	            	}catch (Exception ee){
               	 		progressDialog.dismiss();
               	 		Toast.makeText(NewsPage.this, "讀取粉絲團頁面失敗", Toast.LENGTH_LONG).show();
               	 	}	            	
	            }
		    });
		
        } else {
        	if (testServer) {
        		// testServer = true
				baseUrl = "https://test-api.example/auth_sdk/SDK_NewsUrl/";
			} else {
				baseUrl = "https://api.example/auth_sdk/SDK_NewsUrl/";
			}
			Ion.with(getApplicationContext()).load("POST", baseUrl + gameId).asString().setCallback(new FutureCallback<String>() {
							   
	            @Override
	            public void onCompleted(Exception e, String result) {
	            	try {
		                JSONObject JsonObject_result = new JSONObject(result);
		                int auth_status = Integer.valueOf(JsonObject_result.getString("auth"));
		                 
		                 if (auth_status == 1){
		                 	// In news mode desc is read only on success; a non-1 auth shows a
		                 	// fixed message instead of the server text.
		                 	newsUrl = JsonObject_result.getString("desc");

		                	 webView.loadUrl(newsUrl);
		                 }else{
		                	 Toast.makeText(NewsPage.this, "讀取粉絲團頁面失敗", Toast.LENGTH_LONG).show();
		                 } 		                
		                 progressDialog.dismiss();
	            	}catch (Exception ee){
	            		progressDialog.dismiss();
	            		Toast.makeText(NewsPage.this, "讀取最新消息頁面失敗", Toast.LENGTH_LONG).show();
	            	}
	            }
	    	});
        }
    }

    /**
     * Non-static inner class, so each instance keeps a reference to its NewsPage.
     */
    final class NoRedirectWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Return false so the WebView loads the clicked link itself.
            return false;
        }
    }
}
