/*
 * Runs the phone-number screen that either signs a player in or binds the phone to the account
 * already stored on the device, as chosen by the Bind extra. The user picks a region, which sets
 * the dialing code, then asks for a code through sendPhoneCode. The user then submits through
 * sendGameLogin or bindAccount; each posts a form with Ion and hands the reply to its own callback
 * class. Those callbacks reach back into this activity's package-private fields, so onCreate must
 * have run first.
 */
package com.dordetor.softstarsdk;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.koushikdutta.ion.Ion;

import java.net.URLEncoder;
import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneLogin extends Activity {
	Button verifyButton;
	/**
	 * Opened at the end of onCreate; AccountBindCallback writes the bind result through it.
	 */
	SharedPreferences preferences;
	Tracker tracker;
	FirebaseAnalytics firebaseAnalytics;
	/**
	 * Created by SendCodeCallback on a successful code request; it is null until then.
	 */
	Handler handler;
	Runnable countdownTask;
	/**
	 * Set to 120 by SendCodeCallback and decremented once per tick by CountdownTask.
	 */
	int countdownSeconds;
	/**
	 * Filled by PhoneLoginCallback after a login succeeds and sent in the success broadcast.
	 */
	String guid;
	String gameId;
	/**
	 * Fixed at construction from AnalyticsApplication.isDebug(); it picks the test or live host
	 * for every request.
	 */
	private boolean useTestServer;
	private String requestUrl;
	private int layoutId;
	private Button backButton;
	private Spinner nationSpinner;
	private ArrayAdapter<String> countryAdapter;
	private EditText phoneField;
	private EditText verifyCodeField;
	private Button loginButton;
	/**
	 * Holds 886, 852 or 853 from the region spinner, and stays 0 until a selection is reported.
	 */
	private int countryCode;
	private String loginAction;
	/**
	 * Taken from the Bind extra: true sends codes as AccBind and submits through bindAccount,
	 * false uses Login and sendGameLogin.
	 */
	private boolean bindMode;
	private String phoneNumber;
	private String verifyCode;
	private String sdkVersion;
	/**
	 * Built in onCreate as G_ plus the app's versionCode and sent as ApkNo.
	 */
	private String apkVersion;
	
	public PhoneLogin() {
		this.useTestServer = AnalyticsApplication.isDebug();
	}
	
	/**
	 * Left empty, so the system back key does nothing; the screen is left only through the back
	 * button.
	 */
	@Override
	public void onBackPressed() {
		
	}
	
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// Window features must be requested before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// Layouts and views are looked up by name in the host package, so the host app must ship
		// them; a missing name yields 0, and findViewById then returns null.
		this.layoutId = getResources().getIdentifier("phonelogin_dialog", "layout", this.getPackageName());
		
		int backId = getResources().getIdentifier("back", "id", getPackageName());
		int nationSpinnerId = getResources().getIdentifier("nationspinner", "id", getPackageName());
		int phoneFieldId = getResources().getIdentifier("phonefield", "id", getPackageName());
		int verifyCodeFieldId = getResources().getIdentifier("typeverification", "id", getPackageName());
		int verifyButtonId = getResources().getIdentifier("verify", "id", getPackageName());
		int loginButtonId = getResources().getIdentifier("phonelogin", "id", getPackageName());
		int spinnerId = getResources().getIdentifier("spinner", "layout", getPackageName());
		
		// The launching intent must carry extras with GameID and Bind; with no extras this throws,
		// and a missing Bind reads as false.
		Bundle extras = this.getIntent().getExtras();
    	this.gameId = extras.getString("GameID");
    	this.bindMode = extras.getBoolean("Bind");
		this.tracker = ((AnalyticsApplication)this.getApplication()).getTracker(this.gameId);
		this.firebaseAnalytics = FirebaseAnalytics.getInstance(this);
		
		this.setContentView(this.layoutId);
		this.setFinishOnTouchOutside(false);
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    
        this.backButton = (Button)findViewById(backId);
        this.nationSpinner = (Spinner)findViewById(nationSpinnerId);
        this.phoneField = (EditText)findViewById(phoneFieldId);
        this.verifyCodeField = (EditText)findViewById(verifyCodeFieldId);
        this.verifyButton = (Button)findViewById(verifyButtonId);
        this.loginButton = (Button)findViewById(loginButtonId);
    
        this.backButton.setOnClickListener(new Button.OnClickListener()  {   
        	@Override
        	public final void onClick(View v) {
        		Intent intent;
        		
        		// In bind mode, back returns to AccountManager; otherwise it goes to sdk_login,
        		// passing the game ID under GAME_ID. Either way this activity finishes.
        		if (PhoneLogin.this.bindMode) {
        			intent = new Intent();
        			intent.setClass(PhoneLogin.this, AccountManager.class);
        		} else {
        			intent = new Intent();
        			intent.putExtra("GAME_ID", PhoneLogin.this.gameId);
        			intent.setClass(PhoneLogin.this, sdk_login.class);
        		}
        		
        		PhoneLogin.this.startActivity(intent);
        		PhoneLogin.this.finish();
        	}
        });
    
        String[] nations = new String[] {"台灣", "香港", "澳門"};
        this.countryAdapter = new ArrayAdapter<String>(this, spinnerId, nations);
        this.countryAdapter.setDropDownViewResource(spinnerId);
        this.nationSpinner.setAdapter(this.countryAdapter);
        this.nationSpinner.setSelection(0);
        this.nationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()  {
        	@Override
        	public final void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
        		PhoneLogin.this.nationSpinner.setSelection(position);
			
        		// Positions follow the nations array, so choosing the second entry makes later
        		// requests send 852 as Codes.
        		if (position == 0) {
        			PhoneLogin.this.countryCode = 886;
        		} else if (position == 1) {
        			PhoneLogin.this.countryCode = 852;
        		} else if (position == 2) {
        			PhoneLogin.this.countryCode = 853;
        		}
        	}
        	@Override
        	public final void onNothingSelected(AdapterView<?> parent) {	
        		
        	}
        });
    
        this.verifyButton.setTextColor(Color.parseColor("#3c8cac"));
        this.verifyButton.setOnClickListener(new Button.OnClickListener() {
        	
        	@Override
        	public final void onClick(View v) {
        		PhoneLogin.sendPhoneCode(PhoneLogin.this);
        	}
        });
        
        this.loginButton.setOnClickListener(new Button.OnClickListener() {
        	
        	@Override
        	public final void onClick(View v) {
        		// Bind mode sends the typed phone and code to bindAccount with MobilePhone as the
        		// partner type; otherwise sendGameLogin logs in with an empty token.
        		if (PhoneLogin.this.bindMode) {
        			if (PhoneLogin.this.phoneField.getText() != null && PhoneLogin.this.verifyCodeField.getText() != null) {
        				PhoneLogin.this.phoneNumber = PhoneLogin.this.phoneField.getText().toString();
        				PhoneLogin.this.verifyCode = PhoneLogin.this.verifyCodeField.getText().toString();
						
        				PhoneLogin.bindAccount(PhoneLogin.this, PhoneLogin.this.phoneNumber, PhoneLogin.this.verifyCode, "MobilePhone");
        			}	
        		} else if (PhoneLogin.this.phoneField.getText() != null && PhoneLogin.this.verifyCodeField.getText() != null) {
        			PhoneLogin.this.phoneNumber = PhoneLogin.this.phoneField.getText().toString();
        			PhoneLogin.this.verifyCode = PhoneLogin.this.verifyCodeField.getText().toString();
				
        			PhoneLogin.sendGameLogin(PhoneLogin.this, PhoneLogin.this.phoneNumber, PhoneLogin.this.verifyCode, "");
        		}
        	}
        });
    
        this.preferences = getSharedPreferences("Preference", MODE_PRIVATE);
        this.sdkVersion = this.preferences.getString("Version", "");
        // Keeps the text between the first ':' and the first '_', so a:1.4_x gives 1.4. A value
        // with no ':' before its first '_' makes the index throw and fails onCreate.
        this.sdkVersion = this.sdkVersion.split("_")[0].split(":")[1];
    
        int version = 0;
        PackageManager packageManager = this.getPackageManager();

        try {
        	PackageInfo packageInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
        	version = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) { 
        	e.printStackTrace();
        }

        // A versionCode of 15 gives G_15; if the package lookup failed, this is G_0.
        this.apkVersion = "G_" + version;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	// 將第一個字母轉為大寫
	private static String capitalize(String s) {
		// Null or empty input gives an empty string; only the first char changes, so abc x becomes
		// Abc x.
		if (s == null || s.length() == 0) {
			return "";
		}
		char[] chars =s.toCharArray();
		if (!Character.isUpperCase(chars[0])) {
			chars[0] =Character.toUpperCase(chars[0]);
		}
		return new String(chars);
	}
	
	/**
	 * Posts a type 7 login carrying the phone number and code, signed with the current Unix time
	 * in seconds, and passes the reply to PhoneLoginCallback. spgToken travels in the Email field.
	 */
	private static void sendGameLogin(PhoneLogin phoneLogin, String phone, String verCode, String spgToken) {
		long timecall = System.currentTimeMillis() / 1000L;
		String phoneId = "";
		phoneId = URLEncoder.encode(phoneId);
		
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		
		// If the model already starts with the maker, only the model is kept: maker abc with model
		// abc X1 gives Abc X1, and model X1 gives Abc X1 too.
		if (model.startsWith(manufacturer)) {
			model = PhoneLogin.capitalize(model);
		} else {
			model = PhoneLogin.capitalize(manufacturer) + " " + model;
		}

		model = URLEncoder.encode(model);
		
		String osVersion = Build.VERSION.RELEASE;
		verCode = URLEncoder.encode(verCode);
		// The signature covers phone, encoded code, time, game ID and a fixed key in that order,
		// so the same encoded code goes in Pwd. Changing the order or encoding changes the hash.
		String sign = PhoneLogin.md5(phone + verCode + String.valueOf(timecall) + phoneLogin.gameId + "YOUR_SIGN_KEY7");
        
        JSONObject desc = new JSONObject();
        
        try {
        	desc.put("Codes", phoneLogin.countryCode);
        } catch (JSONException e) {
        	e.printStackTrace();
        }
        
        String descStr = desc.toString();
        phoneLogin.requestUrl = "";
        
        if (phoneLogin.useTestServer) {
        	phoneLogin.requestUrl = "https://auth-ts.example/auth_login/auth_game/";
        } else {
        	phoneLogin.requestUrl = "https://auth.example/auth_login/auth_game/";
        }
	
        Ion.with(phoneLogin)
        	.load("POST", phoneLogin.requestUrl)
        	.setTimeout(15000)
        	.setBodyParameter("LoginType", "7")
        	.setBodyParameter("AccID", phone)
        	.setBodyParameter("Pwd", verCode)
        	.setBodyParameter("GameID", phoneLogin.gameId)
        	.setBodyParameter("SdkNo", phoneLogin.sdkVersion)
        	.setBodyParameter("ApkNo", phoneLogin.apkVersion)
        	.setBodyParameter("timecall", String.valueOf(timecall))
        	.setBodyParameter("Email", spgToken)
        	.setBodyParameter("sign", sign)
        	.setBodyParameter("PhoneID", phoneId)
        	.setBodyParameter("PhoneModel", model)
        	.setBodyParameter("OsVersion", osVersion)
        	.setBodyParameter("Desc", descStr)
        	.asString()
        	.setCallback(new PhoneLoginCallback(phoneLogin));
	}
	
	/**
	 * Asks the server to send a verification code to the typed number, tagged AccBind or Login by
	 * mode. SendCodeCallback gets the reply and starts the countdown on success.
	 */
	private static void sendPhoneCode(PhoneLogin phoneLogin) {
		phoneLogin.loginAction = phoneLogin.bindMode ? "AccBind" : "Login";
		phoneLogin.phoneNumber = phoneLogin.phoneField.getText().toString();
		phoneLogin.requestUrl = "";
		
		if (phoneLogin.useTestServer) {
			phoneLogin.requestUrl = "https://auth-ts.example/auth_sdk/sendPhoneAuth/";
		} else {
			phoneLogin.requestUrl = "https://auth.example/auth_sdk/sendPhoneAuth/";
		}
		
		Ion.with(phoneLogin)
			.load("POST", phoneLogin.requestUrl)
			.setTimeout(15000)
			.setBodyParameter("Type", phoneLogin.loginAction)
			.setBodyParameter("GameID", phoneLogin.gameId)
			.setBodyParameter("Codes", String.valueOf(phoneLogin.countryCode))
			.setBodyParameter("Phone", phoneLogin.phoneNumber)
			.asString()
			.setCallback(new SendCodeCallback(phoneLogin));
	}
	
	/**
	 * Binds the phone to the account currently signed in. It reads that account's ID, Uid and
	 * token from preferences, signs them with the time, and posts them with the new phone; the
	 * reply goes to AccountBindCallback.
	 */
	private static void bindAccount(PhoneLogin phoneLogin, String phone, String verCode, String uidType) {
		// 依目前登入方式取得對應的帳號資料
		SharedPreferences preferences = phoneLogin.getSharedPreferences("Preference", MODE_PRIVATE);
	    // LoginType 4 uses plain keys, 7 the _7 keys written by PhoneLoginCallback, and any other
	    // value the _0 keys; a missing entry reads as an empty string.
	    int loginType = preferences.getInt("LoginType", 0);
	    String oldUid = preferences.getString(loginType == 4 ? "Uid" : loginType == 7 ? "Uid_7" : "Uid_0",  "");
	    preferences = phoneLogin.getSharedPreferences("Preference", MODE_PRIVATE);
	    loginType = preferences.getInt("LoginType", 0);
	    String oldAccId = preferences.getString(loginType == 4 ? "AccID" : loginType == 7 ? "AccID_7" : "AccID_0", "");
	    preferences = phoneLogin.getSharedPreferences("Preference", MODE_PRIVATE);
	    loginType = preferences.getInt("LoginType", 0);
	    String token = preferences.getString(loginType == 4 ? "Token" : loginType == 7 ? "Token_7" : "Token_0", "");
		long timecall = System.currentTimeMillis() / 1000L;
		String encodeOldAccId = URLEncoder.encode(oldAccId);
		// The order differs from the login signature: encoded account ID, Uid, fixed key, time,
		// then token; the same encoded ID is sent as AccID.
		String sign = PhoneLogin.md5(encodeOldAccId + oldUid + "YOUR_SIGN_KEY" + String.valueOf(timecall) + token);
        
	    JSONObject desc = new JSONObject();
        
	    try {
	    	desc.put("Codes", phoneLogin.countryCode);
	    	// The verification code travels only inside Desc, for example
	    	// {"Codes":886,"AuthCodes":"1234"}.
	    	desc.put("AuthCodes", verCode);
	    } catch (JSONException e) {
	    	e.printStackTrace();
	    }
	    
	    String descStr = desc.toString();
	    phoneLogin.requestUrl = "";
        
	    if (phoneLogin.useTestServer) {
	    	phoneLogin.requestUrl = "https://auth-ts.example/auth_sdk/accBind/";
	    } else {
        	phoneLogin.requestUrl = "https://auth.example/auth_sdk/accBind/";
        }
        
	    Ion.with(phoneLogin)
	    	.load("POST",phoneLogin.requestUrl)
	    	.setBodyParameter("AccID", encodeOldAccId)
	    	.setBodyParameter("Uid", oldUid)
	    	.setBodyParameter("Token", token)
	    	.setBodyParameter("timecall", String.valueOf(timecall))
	    	.setBodyParameter("GameID", phoneLogin.gameId)
	    	.setBodyParameter("BindUid", phone)
	    	.setBodyParameter("PartID", uidType)
	    	.setBodyParameter("sign", sign)
	    	.setBodyParameter("Desc", descStr)
	    	.asString()
	    	.setCallback(new AccountBindCallback(phoneLogin));
	}
	
	/**
	 * Hashes the string's bytes in the platform default charset with MD5 and returns 32 lowercase
	 * hex digits; any failure returns an empty string.
	 */
	private static final String md5(String s) {
		try {
			MessageDigest digest = MessageDigest.getInstance("md5");
			digest.update(s.getBytes());
			byte[] byteArray = digest.digest();
			StringBuilder builder = new StringBuilder();
			
			for (int i = 0; i < byteArray.length; i++) {
				// %02X pads each byte to two digits, and negative bytes print as two digits too:
				// 10 gives 0A and -1 gives FF, later lowercased.
				builder.append(String.format("%02X", byteArray[i]));
			}
			
			return builder.toString().toLowerCase();
		} catch (Exception e) {
			
		}
		
		return "";
	}
}
