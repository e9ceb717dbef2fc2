/*
 * Handles the reply to a phone login. On success it records the account under the _7 preference
 * keys, flags the SDK as logged in, reports the sign-in to AppsFlyer, Google Analytics and
 * Firebase, broadcasts the Guid and token to the host package, and closes the activity. A refusal
 * clears the logged-in flag, broadcasts the server message and shows it in a dialog. Unreadable or
 * failed replies show a dialog chosen by the cause, and in every non-success case the activity
 * stays open for another try.
 */
package com.dordetor.softstarsdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.analytics.HitBuilders;
import com.koushikdutta.async.future.FutureCallback;

import java.net.ConnectException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

final class PhoneLoginCallback implements FutureCallback<String> {
	
	final PhoneLogin phoneLogin;
	final int loginType;
	
	PhoneLoginCallback(PhoneLogin phoneLogin) {
		this.phoneLogin = phoneLogin;
		// Always 7 here; it is the LoginType stored below, which later makes bindAccount read the
		// _7 keys.
		this.loginType = 7;
	}
	
	@Override
	public final void onCompleted(Exception e, String result) {
		String desc = "";
		
		try {
			JSONObject json = new JSONObject(result);
			String auth = json.getString("auth");
            
			// A non-numeric auth throws NumberFormatException, which is not a JSONException, so it
			// lands in the last catch.
			if (Integer.valueOf(auth).intValue() == 1) {
				JSONObject data = json.getJSONObject("desc");
				SharedPreferences preferences = this.phoneLogin.getSharedPreferences("Preference", Context.MODE_PRIVATE);
				preferences.edit().putInt("LoginType", this.loginType).commit();
				
				Map<String, Object> eventValue = new HashMap<String, Object>();
				eventValue.put("login_mobile", "login_mobile");
			    // Two AppsFlyer events are logged, each with a one-entry map holding its own name,
			    // before the customer ID is set to the returned Uid.
			    AppsFlyerLib.getInstance().trackEvent(this.phoneLogin, "login_mobile", eventValue);
			    
			    eventValue = new HashMap<String, Object>();
			    eventValue.put("login_total", "login_total");
			    AppsFlyerLib.getInstance().trackEvent(this.phoneLogin, "login_total", eventValue);
			    AppsFlyerLib.getInstance().setCustomerUserId(data.getString("Uid"));
				
				// 部分遊戲的 Guid 需加上 "G." 前綴
				if (!this.phoneLogin.gameId.equals("NAK") && !this.phoneLogin.gameId.equals("NAP") && !this.phoneLogin.gameId.equals("NAO") && !this.phoneLogin.gameId.equals("NAQ") && !this.phoneLogin.gameId.equals("NAS") && !this.phoneLogin.gameId.equals("NAR")) {
					this.phoneLogin.guid = data.getString("Guid");
				} else {
					this.phoneLogin.guid = "G." + data.getString("Guid");
				}
				
				// Each getString throws if its key is absent. The writes already made stay
				// committed, no broadcast is sent, and the JSONException dialog appears instead.
				preferences.edit().putString("Uid_7", data.getString("Uid")).commit();
				preferences.edit().putString("Guid_7", this.phoneLogin.guid).commit();
				preferences.edit().putString("AccID_7", data.getString("AccID")).commit();
				preferences.edit().putString("SGAccID_7", data.getString("SGAccID")).commit();
				preferences.edit().putString("RecoveryID_7", data.getString("RecoveryID")).commit();
				preferences.edit().putString("Token_7", data.getString("Token")).commit();
				preferences.edit().putString("ProjectID_7", data.getString("ProjectID")).commit();
				preferences.edit().putString("CreateDate_7", data.getString("CreateDate")).commit();
				preferences.edit().putString("LastLogin_7", data.getString("LastLogin")).commit();
				
				this.phoneLogin.tracker.setScreenName("SDKLogin start");
				this.phoneLogin.tracker.send(new HitBuilders.ScreenViewBuilder().build());
				this.phoneLogin.tracker.send(new HitBuilders.EventBuilder().setCategory("登入").setAction("手機登入成功").build());
				this.phoneLogin.firebaseAnalytics.setUserId(data.getString("Uid"));
				
				Bundle bundle = new Bundle();
				bundle.putString("method", "PhoneLogin");
				this.phoneLogin.firebaseAnalytics.logEvent("sign_up", bundle);
				this.phoneLogin.tracker.set("&uid", data.getString("Uid"));
				this.phoneLogin.tracker.send(new HitBuilders.EventBuilder().setCategory("Account").setAction("User Sign In").build());
				preferences.edit().putString("Float_Acc", data.getString("Float_Acc")).commit();
				preferences.edit().putString("Float_Order", data.getString("Float_Order")).commit();
				preferences.edit().putString("Float_Service", data.getString("Float_Service")).commit();
				preferences.edit().putString("Float_Fans", data.getString("Float_Fans")).commit();
				preferences.edit().putString("Float_News", data.getString("Float_News")).commit();
				preferences.edit().putString("Float_Award", data.getString("Float_Award")).commit();
				preferences.edit().putString("Float_Award_Hami", data.getString("Float_Award_Hami")).commit();
				preferences.edit().putString("AccWSGFlag", data.getString("AccWSGFlag")).commit();
				preferences.edit().putBoolean("SDK_LOGIN", true).commit();
				preferences.edit().putInt("LoginType", this.loginType).commit();
				
				// optString gives an empty string for a missing or empty PartnerName, so both
				// cases are stored as 0.
				if ("".equals(data.optString("PartnerName"))) {
					preferences.edit().putString("PartnerName", "0").commit();
				} else {
					preferences.edit().putString("PartnerName", data.getString("PartnerName")).commit();
				}
				
				Intent intent = new Intent();
				intent.putExtra("Guid", this.phoneLogin.guid);
				intent.putExtra("Token", data.getString("Token"));
				intent.setAction("com.dordetorSDK.SDK_LOGIN_SUCCESS");
				// The success broadcast is limited to this app's package and carries the Guid,
				// prefixed if needed, and the token.
				intent.setPackage(this.phoneLogin.getPackageName());
				this.phoneLogin.sendBroadcast(intent);
				this.phoneLogin.finish();
			} else {
				// The flag is cleared before desc is read, so even a refusal without desc leaves
				// SDK_LOGIN false.
				this.phoneLogin.getSharedPreferences("Preference", Context.MODE_PRIVATE).edit().putBoolean("SDK_LOGIN", false).commit();
				desc = json.getString("desc");
                
				Intent intent = new Intent();
				intent.putExtra("desc", desc);
				intent.setAction("com.dordetorSDK.SDK_LOGIN_ERROR");
				this.phoneLogin.sendBroadcast(intent);

				AlertDialog.Builder builder = new AlertDialog.Builder(this.phoneLogin);
				builder.setTitle("平台登入").setMessage(desc).setCancelable(false).setNegativeButton("OK", new DialogCancelListener(this.phoneLogin));
				builder.create().show();
			}
		} catch (JSONException ex) {
			// Reached when the body is not JSON or a needed key is missing. This catch must come
			// before the general one, since JSONException is also an Exception.
			desc = "資料庫讀取資料錯誤";
			AlertDialog.Builder builder = new AlertDialog.Builder(this.phoneLogin);
			builder.setTitle("平台登入").setMessage(desc).setCancelable(false).setNegativeButton("OK", new DialogCancelListener(this.phoneLogin));
			builder.create().show();
		} catch (Exception ex) {
			// a failed request leaves result null; the request's own exception tells why
			if (e instanceof TimeoutException) {
				// e is the request's own failure, so a reply that parsed but had a non-numeric
				// auth has e null and falls through to the general message.
				desc = "連線逾時，請確認您的網路狀態再重新嘗試";
			} else if (e instanceof ConnectException) {
				desc = "連線失敗，請確認您的網路狀態再重新嘗試";
			} else {
				desc = "平台登入錯誤";
			}
			
        	AlertDialog.Builder builder = new AlertDialog.Builder(this.phoneLogin);
			builder.setTitle("平台登入").setMessage(desc).setCancelable(false).setNegativeButton("OK", new DialogCancelListener(this.phoneLogin));
			builder.create().show();
		}
	}
}
