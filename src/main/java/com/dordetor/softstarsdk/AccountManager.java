/*
 * Shows the current account's uid, creation date, last login and binding state, read from the
 * shared "Preference" store each time the screen resumes. The stored LoginType decides which keys
 * are read: 4 uses unsuffixed keys, 7 uses _7 keys, and 0, 3 or 6 use _0 keys. AccWSGFlag decides
 * whether the bind and change-password buttons appear, and those buttons open AccountBind or
 * ChangePwd and finish this screen. Logout ends the Facebook session, sets SDK_LOGIN to false,
 * broadcasts the logout and returns RESULT_CANCELED, while close and back return RESULT_OK.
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
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;

public class AccountManager extends Activity {

	private TextView uidText, createDateText, lastLoginText, bindStatusText;
	private Button bindButton, changePwdButton, logoutButton, closeButton;
	private int layoutId;

	/**
	 * prefs, gameId and uid are all assigned in onResume, not onCreate; the logout listener
	 * depends on them, and onResume always runs before any click can reach it.
	 */
	private SharedPreferences prefs;
	private String uid,gameId;

	@Override
	public void onBackPressed()
	{
		// Back behaves like the close button: the caller gets RESULT_OK with no data, unlike
		// logout, which returns RESULT_CANCELED.
		this.setResult(Activity.RESULT_OK);
		this.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		layoutId = getResources().getIdentifier("accountmanager", "layout", getPackageName());
		setContentView(layoutId);
		this.setFinishOnTouchOutside(false);
		this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		final int bindButtonId = getResources().getIdentifier("bindaccount", "id", getPackageName());
		final int changePwdButtonId = getResources().getIdentifier("changepwd", "id", getPackageName());
		final int logoutButtonId = getResources().getIdentifier("logout", "id", getPackageName());
		final int uidTextId = getResources().getIdentifier("UID", "id", getPackageName());
		final int createDateTextId = getResources().getIdentifier("createdate", "id", getPackageName());
		final int lastLoginTextId = getResources().getIdentifier("lastlogin", "id", getPackageName());
		final int bindStatusTextId = getResources().getIdentifier("logintype", "id", getPackageName());
		final int closeButtonId = getResources().getIdentifier("close", "id", getPackageName());

		uidText        = (TextView) findViewById(uidTextId);
		createDateText = (TextView) findViewById(createDateTextId);
		lastLoginText  = (TextView) findViewById(lastLoginTextId);
		bindStatusText = (TextView) findViewById(bindStatusTextId);
		bindButton     = (Button) findViewById(bindButtonId);
		changePwdButton= (Button) findViewById(changePwdButtonId);
		logoutButton   = (Button) findViewById(logoutButtonId);
		closeButton    = (Button) findViewById(closeButtonId);

		// Each navigation button starts its target and then finishes this screen, so no copy stays
		// on the back stack; AccountBind's close button later starts a fresh AccountManager.
		bindButton.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v){
				Intent intent = new Intent();
				intent.setClass(AccountManager.this, AccountBind.class);
				startActivity(intent);
				AccountManager.this.finish();
			}
		});
		changePwdButton.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v){
				Intent intent = new Intent();
				intent.setClass(AccountManager.this, ChangePwd.class);
				startActivity(intent);
				AccountManager.this.finish();
			}
		});
		logoutButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// Only game NAF with LoginType 0, 3 or 6 asks for confirmation first; every other
				// case logs out at once through the else branch. setCancelable(false) keeps the
				// back key from dismissing the dialog, and the cancel button simply closes it.
				if (gameId.equals("NAF") && (prefs.getInt("LoginType", 0) == 0 || prefs.getInt("LoginType", 0) == 3 || prefs.getInt("LoginType", 0) == 6)) {
					// The warning text comes from a string resource looked up by name and is shown
					// in orange through Html.fromHtml.
					int warningId = getResources().getIdentifier("logoutwarning", "string", getPackageName());
					String warning = getString(warningId);
					AlertDialog.Builder builder = new AlertDialog.Builder(AccountManager.this);
					builder.setTitle("登出遊戲帳號")
							.setMessage(Html.fromHtml("<font color='#FF7F27'>" + warning + "</font>"))
							.setCancelable(false)
							.setNegativeButton("確認", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// A Facebook logout is attempted only when a current access
									// token exists.
									if (AccessToken.getCurrentAccessToken() != null) {
										LoginManager.getInstance().logOut();
									}
									// commit writes synchronously, so SDK_LOGIN is already false
									// when the broadcast below goes out.
									getSharedPreferences("Preference", MODE_PRIVATE).edit().putBoolean("SDK_LOGIN", false).commit();
									Intent mIntent = new Intent();
									mIntent.putExtra("LogOut", "Success");
									// Receivers registered for this action get the LogOut=Success
									// extra, and the same intent is then handed back as the
									// activity result.
									mIntent.setAction("com.dordetorSDK.SDK_LOOUT");
									sendBroadcast(mIntent);
									AccountManager.this.setResult(RESULT_CANCELED,mIntent);
									AccountManager.this.finish();
								}
							})
							.setNeutralButton("取消", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							});
					AlertDialog alertWindow = builder.create();
					alertWindow.show();
				}else {
					// These are the same steps as the confirmed path, only without the dialog, so
					// a change to one branch has to be mirrored in the other.
					if (AccessToken.getCurrentAccessToken() != null) {
						LoginManager.getInstance().logOut();
					}
					getSharedPreferences("Preference", MODE_PRIVATE).edit().putBoolean("SDK_LOGIN", false).commit();
					Intent mIntent = new Intent();
					mIntent.putExtra("LogOut", "Success");
					mIntent.setAction("com.dordetorSDK.SDK_LOOUT");
					sendBroadcast(mIntent);
					AccountManager.this.setResult(RESULT_CANCELED, mIntent);
					AccountManager.this.finish();
				}
			}
		});

		closeButton.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v){
				AccountManager.this.setResult(Activity.RESULT_OK);
				AccountManager.this.finish();
			}
		});
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Reloaded on every resume so that values saved by other screens appear whenever this one
		// comes back to the front.
		prefs = getSharedPreferences("Preference", MODE_PRIVATE);
		gameId = prefs.getString("GameID", "");
		int    loginType = prefs.getInt("LoginType", 0);
		// For example, LoginType 7 reads Uid_7, CreateDate_7 and LastLogin_7. A type outside 0, 3,
		// 4, 6 and 7 leaves the text views and uid as they were.
		if( loginType == 4 ) {
			uid = prefs.getString("Uid", "");
			uidText.setText(uid);
			createDateText.setText(prefs.getString("CreateDate", ""));
			lastLoginText.setText(prefs.getString("LastLogin", ""));
		} else if( loginType == 7 ) {
			uid = prefs.getString("Uid_7", "");
			uidText.setText(uid);
			createDateText.setText(prefs.getString("CreateDate_7", ""));
			lastLoginText.setText(prefs.getString("LastLogin_7", ""));
		} else if( loginType == 0 || loginType == 3 || loginType == 6) {
			uid = prefs.getString("Uid_0", "");
			uidText.setText(uid);
			createDateText.setText(prefs.getString("CreateDate_0", ""));
			lastLoginText.setText(prefs.getString("LastLogin_0", ""));
		}

		// AccWSGFlag is stored as a string and parsed here; FbLoginCallback writes it after a
		// successful bind. A value of 1 hides the bind and change-password buttons and always
		// shows logout.
		if (Integer.valueOf(prefs.getString("AccWSGFlag", "")) == 1 ) {
            bindButton.setVisibility(View.INVISIBLE);
			changePwdButton.setVisibility(View.INVISIBLE);
			logoutButton.setVisibility(View.VISIBLE);
			String partnerName = prefs.getString("PartnerName","");
			// "0" is what FbLoginCallback stores when the server sends no partner name, so only
			// the plain bound label is shown; otherwise the name is appended in parentheses.
			if(partnerName.equals("0")){
				bindStatusText.setText("已綁定");
			}else{
				bindStatusText.setText("已綁定(" + partnerName + ")");
			}
		} else {
            bindButton.setVisibility(View.VISIBLE);
            changePwdButton.setVisibility(View.VISIBLE);
            // When the account is unbound, logout is offered only for game NAF.
            if(gameId.equals("NAF")){
                logoutButton.setVisibility(View.VISIBLE);
            }else {
                logoutButton.setVisibility(View.INVISIBLE);
            }
			bindStatusText.setText("未綁定");

		}
	}

}
