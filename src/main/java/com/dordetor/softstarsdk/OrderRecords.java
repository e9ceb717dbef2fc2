/*
 * Lists the signed-in player's purchase orders for one game on a dialog-style screen. onCreate
 * reads the login type and the matching Uid, AccID and Token from the "Preference" store. It
 * builds an MD5 signature over them plus a timestamp, and POSTs them with the game id and a
 * payment channel to the pay-tracking endpoint. An auth of 1 turns each element of the desc array
 * into an OrderInfo2 shown through OrderListAdapter; otherwise desc appears in an alert whose OK
 * closes the screen. The close button and Back both finish with RESULT_OK.
 */
package com.dordetor.softstarsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class OrderRecords extends Activity {

    List<OrderInfo2> orders;
	private SharedPreferences prefs;
	private String payTag;
	/**
	 * Scratch fields overwritten for every order parsed; after the loop they hold the last order's
	 * values.
	 */
	String orderId, payDate, point, serverName;
	ListView orderList;
	private Button closeButton;
	ProgressDialog progressDialog;
	private int layoutId;
	private String apiUrl;
	private boolean testServer = AnalyticsApplication.isDebug();  // True為測試機, False為正式機
	private String gameId;

    /**
     * Hashes the string's bytes in the platform default charset, writes each digest byte as two
     * hex digits, then lowercases the result, giving 32 characters; any exception yields an empty
     * string.
     */
    private static final String md5(final String s) {
        final String MD5 = "md5";
        try {
            MessageDigest digest = MessageDigest.getInstance(MD5);
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();
    
            StringBuilder hexString = new StringBuilder();
            for (int i = 0; i < messageDigest.length; i++) {
            	// %02X on a byte adds 256 to negative values, so -1 becomes "FF" and 15 becomes
            	// "0F", later lowercased to "ff" and "0f".
            	hexString.append(String.format("%02X", messageDigest[i]));
            }
            return hexString.toString().toLowerCase();
        
        } catch (Exception e) {
            return "";
        }
    }
    
    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        this.finish();
    }
    
    //顯示訂單紀錄
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
        		WindowManager.LayoutParams.FLAG_FULLSCREEN,
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);

        layoutId = getResources().getIdentifier("orderrecords", "layout", getPackageName());

        Bundle bundle = this.getIntent().getExtras();
        gameId = bundle.getString("GAME_ID"); // 取得遊戲ID
        
        this.setContentView(layoutId);

        // Outside touches do not dismiss; the screen closes only through Back, the close button or
        // an alert's OK.
        this.setFinishOnTouchOutside(false); //點選對話框外不取消對話框
        
        // Set transparent background
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        prefs = getSharedPreferences("Preference", Context.MODE_PRIVATE);	//設定變數
        // PayTag decides the CardID sent below: "G" and "A" map to channel names, and any other
        // value, including the empty default, sends an empty CardID.
        payTag = prefs.getString("PayTag", "");
        
        int orderListId = getResources().getIdentifier("orderList", "id", getPackageName());

        int closeButtonId = getResources().getIdentifier("close", "id", getPackageName());
        closeButton = (Button)findViewById(closeButtonId);				// close button
        orderList = (ListView)findViewById(orderListId);			// list
        closeButton.setOnClickListener(new View.OnClickListener() {     //跳出

			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});

        orders = new ArrayList<OrderInfo2>();
        
		progressDialog = ProgressDialog.show(this, "讀取中", "請稍候");

		//取AccID, Token, Uid
		String ApAccID = "", ApToken = "", ApUid = "";
        //Uid
		prefs = getSharedPreferences("Preference", Context.MODE_PRIVATE);
		// LoginType chooses which key family holds the credentials: 4 uses the unsuffixed keys, 7
		// the "_7" keys, and 0 or any other value the "_0" keys. The same choice is repeated for
		// Uid, AccID and Token, so all three come from one family.
		int iLoginType = prefs.getInt("LoginType", 0);

		prefs = getSharedPreferences("Preference", Context.MODE_PRIVATE);
		switch (iLoginType) {
			
		case 0:
		default:
			ApUid = prefs.getString("Uid_0", "");
			break;
		case 4:
			ApUid = prefs.getString("Uid", "");
			break;
		case 7:
			ApUid = prefs.getString("Uid_7", "");
			break;    	
		}
		
		//AccID
		prefs = getSharedPreferences("Preference", Context.MODE_PRIVATE);
		iLoginType = prefs.getInt("LoginType", 0);
		
		switch (iLoginType) {
			
		case 0:
		default:
			ApAccID = prefs.getString("AccID_0", "");
			break;
		case 4:
			ApAccID = prefs.getString("AccID", "");
			break;
		case 7:
			ApAccID = prefs.getString("AccID_7", "");
			break;    	
		}
		
		//Token
		prefs = getSharedPreferences("Preference", Context.MODE_PRIVATE);
		iLoginType = prefs.getInt("LoginType", 0);
		
		switch (iLoginType) {
			
		case 0:
		default:
			ApToken = prefs.getString("Token_0", "");
			break;
		case 4:
			ApToken = prefs.getString("Token", "");
			break;
		case 7:
			ApToken = prefs.getString("Token_7", "");
			break;    	
		}

		// Whole seconds since the epoch, truncated; the same string is sent as timecall and hashed
		// into the signature.
		long time  = System.currentTimeMillis()/1000;
		String timecall = String.valueOf(time);

		// The AccID is URL-encoded once, and that encoded form is both sent and signed; for
		// example "a b" becomes "a+b" in both places.
		String EncodingApAccID = URLEncoder.encode(ApAccID);
		// Parts are joined with no separators in the order AccID, Uid, key, timecall, Token;
		// changing the order or any part changes the digest.
		String signInput = EncodingApAccID + ApUid + "YOUR_SIGN_KEY" + timecall + ApToken;
								
		String sign = md5(signInput);

		String CardID = "";			
		//判斷使用GOOGLE或APK內建
		if (payTag.equals("G")) {
			CardID = "Google";
		} else if (payTag.equals("A")) {
			CardID = "APK";
		}

		if (testServer) {
			// testServer = true
			apiUrl = "https://test-api.example/auth_sdk/payTracking/";
		} else {
			apiUrl = "https://api.example/auth_sdk/payTracking/";
		}
		
		Ion.with(this).load("POST", apiUrl)
		.setBodyParameter("AccID", EncodingApAccID)
		.setBodyParameter("Uid", ApUid)
		.setBodyParameter("CardID", CardID)
		.setBodyParameter("Token", ApToken)
		.setBodyParameter("timecall", timecall)
		.setBodyParameter("GameID", gameId)
		.setBodyParameter("sign", sign)
		.asString().setCallback(new FutureCallback<String>() {
			
			@Override
			public void onCompleted(Exception e, String result) {
				try {
					// Dismissed first so the progress dialog closes whatever happens below.
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
					
					JSONObject JsonObject_result = new JSONObject(result);
	                // A missing key, a non-numeric auth or an unparsable body jumps to the catch,
	                // whose alert OK only dismisses the alert and leaves the screen open.
	                int auth_status = Integer.valueOf(JsonObject_result.getString("auth"));
	                String desc_status = JsonObject_result.getString("desc");
	                 
					if (auth_status == 1) {
						//取出JSONArray
						JSONArray desc_result = JsonObject_result.getJSONArray("desc");
						for (int i = 0; i < desc_result.length(); i++) {
							JSONObject orderObject  = desc_result.getJSONObject(i);
							orderId = orderObject.getString("OrderID");
							payDate = orderObject.getString("PayDate");
							point = orderObject.getString("Point");
							serverName = orderObject.getString("ServerName");
							
							orders.add(new OrderInfo2(orderId, payDate, point, serverName));

						}
						// Divider and adapter are set only after every row parses, so a failure
						// partway leaves the list empty even though some orders were added.
						orderList.setDivider(new ColorDrawable(Color.BLACK));
						orderList.setDividerHeight(1);
						orderList.setAdapter(new OrderListAdapter(OrderRecords.this, orders));
					} else {
						AlertDialog.Builder alert = new AlertDialog.Builder(OrderRecords.this);
						alert.setTitle("訂單查詢");
						alert.setMessage(desc_status);
						// Not cancelable, so the user must press OK, and that finishes the
						// activity.
						alert.setCancelable(false);
						alert.setNeutralButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								finish();						
							}
						});
						alert.show();
					}

				} catch (Exception ee) {
					AlertDialog.Builder alert = new AlertDialog.Builder(OrderRecords.this);
					alert.setTitle("訂單查詢");
					alert.setMessage("錯誤:訂單查詢出現錯誤");
					alert.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							
						}
					});
					alert.show();
				}
			}
		});
	}

	/**
	 * Only delegates to the superclass; the order list is not reloaded on resume.
	 */
	@Override
    protected void onResume() {
        super.onResume();
    }
}
