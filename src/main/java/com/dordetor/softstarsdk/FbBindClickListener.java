/*
 * On each click, creates a new CallbackManager and stores it, with the LoginManager, on the
 * AccountBind screen. It then registers an FbLoginCallback built from this listener and starts a
 * Facebook login asking for public_profile and email.
 */
package com.dordetor.softstarsdk;

import android.view.View;

import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;

import java.util.Arrays;

// AccountBind's Facebook bind button: logs in to Facebook, FbLoginCallback binds the account.
final class FbBindClickListener implements View.OnClickListener {
	final AccountBind activity;

	FbBindClickListener(AccountBind activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.callbackManager = CallbackManager.Factory.create();
		activity.loginManager = LoginManager.getInstance();
		activity.loginManager.registerCallback(activity.callbackManager, new FbLoginCallback(this));
		activity.loginManager.logInWithReadPermissions(activity, Arrays.asList("public_profile", "email"));
	}
}
