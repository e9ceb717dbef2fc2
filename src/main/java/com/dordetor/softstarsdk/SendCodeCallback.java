/*
 * Handles the reply to a code request. On acceptance it starts the 120-second button countdown on
 * a new Handler; otherwise it shows the server message or a fixed error in a dialog.
 */
package com.dordetor.softstarsdk;

import android.app.AlertDialog;
import android.os.Handler;

import com.koushikdutta.async.future.FutureCallback;

import org.json.JSONObject;

final class SendCodeCallback implements FutureCallback<String> {
	
	final PhoneLogin phoneLogin;
	
	SendCodeCallback(PhoneLogin phoneLogin) {
		this.phoneLogin = phoneLogin;
	}
	
	@Override
	public final void onCompleted(Exception e, String result) {
		
		try {
			JSONObject json = new JSONObject(result);
			String auth = json.getString("auth");
			// desc is read before auth is checked, so a reply lacking it goes to the error dialog
			// even when auth is 1.
			String desc = json.getString("desc");
			
			if (Integer.valueOf(auth).intValue() == 1) {
				this.phoneLogin.countdownSeconds = 120;
				// A new Handler binds to the calling thread's looper; CountdownTask reaches it and
				// the task through the activity's fields.
				this.phoneLogin.handler = new Handler();
				this.phoneLogin.countdownTask = new CountdownTask(this);
				this.phoneLogin.handler.post(this.phoneLogin.countdownTask);
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this.phoneLogin);
				builder.setTitle("手機登入").setMessage(desc).setCancelable(false).setNegativeButton("OK", new DialogCancelListener(this.phoneLogin));
				builder.create().show();
			}
		} catch (Exception ex) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this.phoneLogin);
			builder.setTitle("手機登入").setMessage("錯誤:發送驗證碼出現錯誤").setCancelable(false).setNegativeButton("OK", new DialogCancelListener(this.phoneLogin));
			builder.create().show();
		}
	}
}
