/*
 * Shows a full-screen, transparent account-binding dialog with Facebook, phone and close buttons,
 * looking up its layout and view ids by name at runtime. The phone button is shown only for a
 * fixed set of game ids read from the shared "Preference" store. That button opens PhoneLogin in
 * bind mode, and the close button returns to AccountManager; both finish this screen. The Facebook
 * flow is handed to FbBindClickListener, whose login callback later reads gameId, testMode and
 * bindUrl from this activity and signs its request with md5.
 */
package com.dordetor.softstarsdk;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;

import java.security.MessageDigest;

public class AccountBind extends Activity {

	private Button fbBindButton,phoneBindButton, closeButton;
	private int layoutId;
	private SharedPreferences prefs;
	String gameId;

	LoginManager loginManager;
	/**
	 * onActivityResult forwards to this only when it is non-null, so results that arrive before it
	 * is set are handled by the superclass alone.
	 */
	CallbackManager callbackManager = null;
	/**
	 * FbLoginCallback fills this in just before each bind request, choosing one of two endpoints
	 * by testMode.
	 */
	String bindUrl;
	/**
	 * Captured once when the activity is constructed, so the endpoint choice stays fixed for the
	 * life of this instance.
	 */
	boolean testMode = AnalyticsApplication.isDebug();

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(callbackManager != null){
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView below, or the framework
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Resources are resolved by name in the running app's package, so they need no generated R
		// constants; an unknown name yields 0.
		layoutId = getResources().getIdentifier("accountbind", "layout", getPackageName());
		setContentView(layoutId);
		this.setFinishOnTouchOutside(false);
		this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		final int fbBindButtonId = getResources().getIdentifier("btnFBbind", "id", getPackageName());
		final int phoneBindButtonId = getResources().getIdentifier("btnPhonebind", "id", getPackageName());
		final int closeButtonId = getResources().getIdentifier("close", "id", getPackageName());

		fbBindButton = (Button) findViewById(fbBindButtonId);
		phoneBindButton = (Button) findViewById(phoneBindButtonId);
		closeButton    = (Button) findViewById(closeButtonId);

		prefs = getSharedPreferences("Preference", MODE_PRIVATE);
		// Defaults to an empty string, which matches none of the ids below, so the phone button
		// keeps the visibility the layout gave it.
		gameId = prefs.getString("GameID", "");

        //判斷是否顯示手機綁定按鈕
        if(gameId.equals("NAF")||gameId.equals("NAK")||gameId.equals("TST")||gameId.equals("NAN")||gameId.equals("NAP")||gameId.equals("NAO")||gameId.equals("NAQ")||gameId.equals("NAS")||gameId.equals("NAR")){
            phoneBindButton.setVisibility(View.VISIBLE);
        }
        fbBindButton.setOnClickListener(new FbBindClickListener(this));
        phoneBindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bundle carries the game id and a Bind flag of true for PhoneLogin, and this
                // screen finishes once that activity has been started.
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString("GameID", gameId);
                bundle.putBoolean("Bind", true);
                intent.putExtras(bundle);
                intent.setClass(AccountBind.this, PhoneLogin.class);
                startActivity(intent);
                AccountBind.this.finish();
            }
        });
		closeButton.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v){
				Intent intent = new Intent();
				intent.setClass(AccountBind.this, AccountManager.class);
				startActivity(intent);
				AccountBind.this.finish();
			}
		});
	}
	/**
	 * Hashes the platform-default bytes of s with MD5 and returns 32 lowercase hex characters.
	 * %02X prints a signed byte as two unsigned digits, so -1 becomes FF and then ff. Any
	 * exception yields an empty string instead of throwing.
	 */
	static final String md5 (String s)
	{
		try {
			// Create MD5 Hash
			MessageDigest digest = java.security.MessageDigest.getInstance("md5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuilder hexString = new StringBuilder();
			for (int i=0; i<messageDigest.length; i++)
				hexString.append(String.format("%02X", messageDigest[i]));
			return hexString.toString().toLowerCase();

		} catch (Exception e) {
			return "";
		}
	}


}
