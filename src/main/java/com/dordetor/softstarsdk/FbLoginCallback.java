/*
 * Handles the Facebook login result started from the account-binding screen, reaching that
 * AccountBind through the listener's activity field. On success it requests the user's Graph
 * profile and saves the Facebook id and email. It then builds a signed POST to the bind endpoint
 * from the uid, AccID and token stored for the current LoginType. The server's reply updates
 * SGAccID, AccWSGFlag and PartnerName in the shared "Preference" store, which AccountManager reads
 * on its next resume. Cancellation, errors and each bind outcome are reported in one-button
 * dialogs.
 */
package com.dordetor.softstarsdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.facebook.AccessToken;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import org.json.JSONObject;

import java.net.URLEncoder;

final class FbLoginCallback implements FacebookCallback<LoginResult> {
	/**
	 * Supplies the AccountBind activity used for dialogs, preferences and the request state.
	 */
	final FbBindClickListener bindListener;

	FbLoginCallback(FbBindClickListener bindListener) {
		this.bindListener = bindListener;
	}

	@Override
	public void onCancel() {

		AlertDialog.Builder builder =
				new AlertDialog.Builder(this.bindListener.activity);
		builder.setTitle("Facebook登入");
		builder.setMessage("取消");
		// The OK handler does nothing; pressing an AlertDialog button dismisses the dialog by
		// itself.
		builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

			}});
		builder.show();
	}

	@Override
	public void onError(FacebookException e)
	{
		// After an authorization error the existing token is logged out, so the next bind attempt
		// opens a new login, and the message asks the user to press the bind button again. Any
		// other error shows its own message instead.
		if((e instanceof FacebookAuthorizationException) && (AccessToken.getCurrentAccessToken() != null))
		{
			LoginManager.getInstance().logOut();
		}

		AlertDialog.Builder builder =
				new AlertDialog.Builder(this.bindListener.activity);
		builder.setTitle("Facebook登入");
		builder.setMessage(e instanceof FacebookAuthorizationException
				? "您已登入不同facebook帳號，請再按一次FB帳號綁定。" : "錯誤:" + e.getMessage());
		builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}});
		builder.show();
	}

	@Override
	public void onSuccess(LoginResult result)
	{
		// The /me request runs asynchronously, and everything below runs in its callback, so the
		// bind request is sent only after the profile arrives.
		GraphRequest request = GraphRequest.newMeRequest(
				result.getAccessToken(),
				new GraphRequest.GraphJSONObjectCallback() {
					AccountBind bindActivity = bindListener.activity;

					@Override
					public void onCompleted(JSONObject user, GraphResponse response) {
						// A Graph error shows its code, subcode and message, then returns before
						// anything is saved or sent.
						if(response.getError() != null) {
							int errorCode = response.getError().getErrorCode();
							int subErrorCode = response.getError().getSubErrorCode();
							String graphMessage = response.getError().getErrorMessage();
							String errorMessage
									= "錯誤:CC:"+errorCode+",SC:"+subErrorCode+",Message:"+graphMessage;
							AlertDialog.Builder builder =
									new AlertDialog.Builder(bindListener.activity);
							builder.setTitle("Facebook登入");
							builder.setMessage(errorMessage);
							builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}});
							builder.show();
							return;
						}
						// optString returns an empty string for a missing field, so a profile
						// without an email still proceeds and saves an empty FBEmail.
						String email = user.optString("email");
						String bindUid = user.optString("id");
						SharedPreferences pref = bindListener.activity.getSharedPreferences("Preference", Context.MODE_PRIVATE);
						// 儲存
						pref.edit().putString("FBID", bindUid).commit();
						pref.edit().putString("FBEmail", email).commit();

						SharedPreferences prefs = bindActivity.getSharedPreferences("Preference", Context.MODE_PRIVATE);
						// This uses the same key choice as AccountManager, except that any
						// LoginType other than 4 or 7 falls back to the _0 keys; type 2, for
						// example, reads Uid_0, AccID_0 and Token_0.
						int loginType = prefs.getInt("LoginType", 0);
						String uid = "";
						if( loginType == 4 ){
							uid = prefs.getString("Uid","");
						} else if ( loginType == 7 ){
							uid = prefs.getString("Uid_7","");
						} else {
							uid = prefs.getString("Uid_0","");
						}
						String accId = "";
						prefs = bindActivity.getSharedPreferences("Preference", Context.MODE_PRIVATE);
						if( loginType == 4 ){
							accId = prefs.getString("AccID","");
						} else if ( loginType == 7 ){
							accId = prefs.getString("AccID_7","");
						} else {
							accId = prefs.getString("AccID_0","");
						}
						String token = "";
						prefs = bindActivity.getSharedPreferences("Preference", Context.MODE_PRIVATE);
						if( loginType == 4 ){
							token = prefs.getString("Token","");
						} else if ( loginType == 7 ){
							token = prefs.getString("Token_7","");
						} else {
							token = prefs.getString("Token_0","");
						}
						// Seconds since the epoch, sent as timecall and also hashed into the
						// signature.
						long timecall = System.currentTimeMillis() / 1000l;
						String urlEncodeAccID = URLEncoder.encode(accId);
						// The signed string joins the URL-encoded AccID, uid, a fixed salt,
						// timecall and token with no separators, and AccID is posted in the same
						// encoded form that was hashed. Changing the order or the encoding of any
						// part changes the sign value.
						String md5Str = urlEncodeAccID+uid+"SIGN_SALT_PLACEHOLDER"+timecall+token;
						String sign = AccountBind.md5(md5Str);
						// The activity's testMode picks the endpoint, which is stored in bindUrl
						// before the request uses it.
						if(bindActivity.testMode) {
							bindActivity.bindUrl = "https://mmm-ts.example/auth_sdk/accBind/";
						} else {
							bindActivity.bindUrl = "https://mmm.example/auth_sdk/accBind/";
						}
						// Ion sends the parameters as a form POST and passes the response body as
						// a string to the callback below.
						Ion.with(bindActivity)
								.load("POST", bindActivity.bindUrl)
								.setBodyParameter("AccID", urlEncodeAccID)
								.setBodyParameter("Uid", uid)
								.setBodyParameter("Token", token)
								.setBodyParameter("timecall", String.valueOf(timecall))
								.setBodyParameter("GameID", bindActivity.gameId)
								.setBodyParameter("BindUid", bindUid)
								.setBodyParameter("PartID", "FaceBook")
								.setBodyParameter("sign",sign)
								.asString()
								.setCallback(new FutureCallback<String>() {
									AccountBind callbackActivity = bindActivity;

									@Override
									public void onCompleted(Exception e, String result) {
										// Any failure, including a null result after a network
										// error or a missing auth or desc field, lands in the
										// catch and shows a generic bind error.
										try {
											JSONObject json = new JSONObject(result);
											String auth = json.getString("auth");
											// desc must be present either way: on failure it is
											// the message shown, and on success it is read again
											// as an object holding AccWSGFlag, SGAccID and
											// optionally PartnerName.
											String desc = json.getString("desc");
											// auth is parsed as an integer, so a string "1" and a
											// number 1 both count as success; a non-numeric value
											// throws into the catch.
											if (Integer.valueOf(auth) == 1) {
												JSONObject data = json.getJSONObject("desc");
												String accWSGFlag = data.getString("AccWSGFlag");
												String sgAccId = data.getString("SGAccID");
												SharedPreferences prefs = callbackActivity.getSharedPreferences("Preference", Context.MODE_PRIVATE);
												prefs.edit().putString("SGAccID", sgAccId).commit();
												prefs.edit().putString("AccWSGFlag", accWSGFlag).commit();
												// An absent or empty PartnerName is stored as "0",
												// which AccountManager treats as having no partner
												// name.
												if("".equals(data.optString("PartnerName"))){
													prefs.edit().putString("PartnerName", "0").commit();
												}else{
													prefs.edit().putString("PartnerName", data.getString("PartnerName")).commit();
												}
												// 帳號綁定
												AlertDialog.Builder builder =
														new AlertDialog.Builder(callbackActivity);
												builder.setTitle("帳號綁定");
												builder.setMessage("Facebook綁定成功");
												builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {

													@Override
													public void onClick(DialogInterface dialog, int which) {
													}});
												builder.show();
											}else{
												// 帳號綁定
												AlertDialog.Builder builder =
														new AlertDialog.Builder(callbackActivity);
												builder.setTitle("帳號綁定");
												builder.setMessage(desc);
												builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {

													@Override
													public void onClick(DialogInterface dialog, int which) {
														// On a rejected bind, pressing OK logs out of
														// Facebook, so the next attempt starts a new login.
														LoginManager.getInstance().logOut();
													}});
												builder.show();
											}
										}
										catch(Exception ex) {
											AlertDialog.Builder builder =
													new AlertDialog.Builder(callbackActivity);
											builder.setTitle("帳號綁定");
											builder.setMessage("錯誤:帳號綁定出現錯誤");
											builder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
												}});
											builder.show();
										}
									}
								});

					}
				});
		// Starts the Graph request; onSuccess returns at once, and the results arrive in the
		// callback above.
		request.executeAsync();
	}
}
