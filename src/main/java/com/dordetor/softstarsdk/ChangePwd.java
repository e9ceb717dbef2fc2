/*
 * Change-password screen. A new password outside 6 to 12 characters is refused with a toast.
 * Otherwise both passwords are posted, with the saved account's credentials and a signature, to
 * the test or live changePwd endpoint. Whatever the server answers, its desc field is shown in a
 * dialog, and a reply that cannot be read shows a fixed error. Close opens AccountManager and
 * finishes this screen.
 */
package com.dordetor.softstarsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import org.json.JSONObject;

import java.net.URLEncoder;

public class ChangePwd extends Activity {

	private EditText oldPwdText, newPwdText;
	private Button confirmButton, closeButton;
	private int layoutId;
	private SharedPreferences prefs;
	private String changeUrl;
	/**
	 * Read once when the Activity object is constructed, so the debug flag has to be set before
	 * this screen opens.
	 */
	private boolean testMode = AnalyticsApplication.isDebug();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		layoutId = getResources().getIdentifier("changepwd", "layout", getPackageName());
		setContentView(layoutId);
		// Touches outside the window do not finish it.
		this.setFinishOnTouchOutside(false);
		this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		oldPwdText    = (EditText) findViewById(getResources().getIdentifier("oldPwd", "id", getPackageName()));
		newPwdText    = (EditText) findViewById(getResources().getIdentifier("newPwd", "id", getPackageName()));
		confirmButton = (Button) findViewById(getResources().getIdentifier("confirm", "id", getPackageName()));
		closeButton   = (Button) findViewById(getResources().getIdentifier("close", "id", getPackageName()));

		confirmButton.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v){
				// The limits are inclusive: 6 and 12 characters pass, while 5 and 13 show the
				// toast. The old password is not checked on this side.
				if (newPwdText.getText().length() < 6 || newPwdText.getText().length() > 12) {
					Toast.makeText(ChangePwd.this, "請確認密碼長度正確", Toast.LENGTH_LONG).show();
				} else {
					sendChange(oldPwdText.getText().toString(), newPwdText.getText().toString());
				}
			}
		});
		closeButton.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v){
				Intent intent = new Intent();
				intent.setClass(ChangePwd.this, AccountManager.class);
				startActivity(intent);
				ChangePwd.this.finish();
			}
		});
	}

	private void sendChange(String oldPwd, String newPwd) {
		// The saved LoginType picks the credential set. Type 4 uses the unsuffixed keys and type 7
		// the _7 keys; any other type, including 0 when none is saved, uses the _0 keys. Missing
		// keys become empty strings.
		prefs = getSharedPreferences("Preference", MODE_PRIVATE);
		int loginType = prefs.getInt("LoginType", 0);
		String uid, accId, token;
		if (loginType == 4) {
			uid = prefs.getString("Uid", "");
			accId = prefs.getString("AccID", "");
			token = prefs.getString("Token", "");
		} else if (loginType == 7) {
			uid = prefs.getString("Uid_7", "");
			accId = prefs.getString("AccID_7", "");
			token = prefs.getString("Token_7", "");
		} else {
			uid = prefs.getString("Uid_0", "");
			accId = prefs.getString("AccID_0", "");
			token = prefs.getString("Token_0", "");
		}
		// Seconds since the epoch; sent as timecall and also folded into the signature.
		long timecall = System.currentTimeMillis() / 1000l;
		String urlEncodeAccID = URLEncoder.encode(accId);
		// The MD5 covers the URL-encoded AccID, Uid, a fixed key, timecall and Token, joined in
		// that order. The body sends AccID in the same encoded form that was signed, so the order
		// and encoding here must match what the server rebuilds.
		String sign = AccountBind.md5(urlEncodeAccID + uid + "YOUR_SIGN_KEY" + timecall + token);
		if (testMode) {
			changeUrl = "https://mmm-ts.example/auth_sdk/changePwd/";
		} else {
			changeUrl = "https://mmm.example/auth_sdk/changePwd/";
		}
		// The POST is asynchronous. Its callback builds the result dialog on this Activity.
		Ion.with(this)
				.load("POST", changeUrl)
				.setBodyParameter("AccID", urlEncodeAccID)
				.setBodyParameter("Uid", uid)
				.setBodyParameter("Token", token)
				.setBodyParameter("timecall", String.valueOf(timecall))
				.setBodyParameter("GameID", prefs.getString("GameID", ""))
				.setBodyParameter("sign", sign)
				.setBodyParameter("OldPwd", oldPwd)
				.setBodyParameter("NewPwd", newPwd)
				.asString()
				.setCallback(new FutureCallback<String>() {
					@Override
					public void onCompleted(Exception e, String result) {
						// If the request fails, result is null and the JSON parse throws, so
						// network errors and unreadable replies both end in the fixed error
						// message.
						String message;
						try {
							// auth 1 or 0 alike: the server's desc says what happened
							message = new JSONObject(result).getString("desc");
						} catch (Exception ex) {
							message = "錯誤:變更密碼出現錯誤";
						}
						AlertDialog.Builder builder = new AlertDialog.Builder(ChangePwd.this);
						builder.setTitle("變更密碼");
						builder.setMessage(message);
						// OK only closes the dialog; the screen stays open for another try.
						builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}});
						builder.show();
					}
				});
	}
}
