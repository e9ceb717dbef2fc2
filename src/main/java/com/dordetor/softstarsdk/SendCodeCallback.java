package com.dordetor.softstarsdk;

import android.app.AlertDialog;
import android.os.Handler;

import com.koushikdutta.async.future.FutureCallback;

import org.json.JSONObject;

final class SendCodeCallback implements FutureCallback {
	
	final PhoneLogin phoneLogin;
	
	SendCodeCallback(PhoneLogin phone) {
		this.phoneLogin = phone;
	}
	
	@Override
	public final void onCompleted(Exception e, Object str) {
		String str1 = (String)str;
		
		try {
			JSONObject json = new JSONObject(str1);
			String auth = json.getString("auth");
			String desc = json.getString("desc");
			
			if (Integer.valueOf(auth).intValue() == 1) {
				this.phoneLogin.countdownSeconds = 120;
				this.phoneLogin.handler = new Handler();
				this.phoneLogin.countdownTask = new CountdownTask(this);
				this.phoneLogin.handler.post(this.phoneLogin.countdownTask);
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this.phoneLogin);
				builder.setTitle("手機登入").setMessage(desc).setCancelable(false).setNegativeButton("OK", new DialogCancelListener(this.phoneLogin));
				builder.create().show();
			}
		} catch (Exception e1) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this.phoneLogin);
			builder.setTitle("手機登入").setMessage("錯誤:發送驗證碼出現錯誤").setCancelable(false).setNegativeButton("OK", new DialogCancelListener(this.phoneLogin));
			builder.create().show();
		}
	}
}
