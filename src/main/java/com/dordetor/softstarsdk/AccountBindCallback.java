/*
 * Handles the server reply to a phone-number account bind. On success it stores the returned
 * account fields in the login activity's preferences and shows a dialog whose OK closes that
 * activity. A refusal shows the server's message and any parse failure shows a fixed error; both
 * leave the activity open.
 */
package com.dordetor.softstarsdk;

import android.app.AlertDialog;

import com.koushikdutta.async.future.FutureCallback;

import org.json.JSONObject;

final class AccountBindCallback implements FutureCallback<String> {

	final PhoneLogin phoneLogin;
	
	AccountBindCallback(PhoneLogin phoneLogin) {
		this.phoneLogin = phoneLogin;
	}
	
	@Override
	public final void onCompleted(Exception e, String result) {
		
		try {
			JSONObject json = new JSONObject(result);
			String auth = json.getString("auth");
			// getString turns an object value into its text, so this read works both when desc is
			// a message and when it is the account object read below.
			String desc = json.getString("desc");
			
			// A non-numeric auth throws here and lands in the catch, not in the refusal branch.
			if (Integer.valueOf(auth).intValue() == 1) {
				JSONObject data = json.getJSONObject("desc");
				String accWSGFlag = data.getString("AccWSGFlag");
				String sgAccId = data.getString("SGAccID");
				this.phoneLogin.preferences.edit().putString("SGAccID", sgAccId).commit();
				this.phoneLogin.preferences.edit().putString("AccWSGFlag", accWSGFlag).commit();
				
				if ("".equals(data.optString("PartnerName"))) {
					this.phoneLogin.preferences.edit().putString("PartnerName", "0").commit();
				} else {
					this.phoneLogin.preferences.edit().putString("PartnerName", data.getString("PartnerName")).commit();
				}
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this.phoneLogin);
				builder.setTitle("帳號綁定");
				builder.setMessage("手機門號綁定成功");
				builder.setNeutralButton("OK", new BindFinishListener(this));
				builder.show();
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this.phoneLogin);
				builder.setTitle("帳號綁定");
				builder.setMessage(desc);
				builder.setNeutralButton("OK", new BindFailureListener(this));
				builder.show();
			}
		} catch (Exception ex) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this.phoneLogin);
			builder.setTitle("帳號綁定");
			builder.setMessage("錯誤:帳號綁定錯誤");
			builder.setNeutralButton("OK", new BindErrorListener(this));
			builder.show();
		}
	}
}
