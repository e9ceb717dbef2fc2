/*
 * Handles the payment server's reply to a verification POST sent by dordetorPayment's purchase or
 * recovery listener. The raw reply string is broadcast to the host package under the SDK
 * payment-result action before it is parsed, so the host gets it whatever it contains. The reply
 * is then read as JSON, and its "auth" value picks the outcome: 1 hands mGotInventoryListener to
 * mHelper, deletes the stored row for payid and shows "desc", while 0 only shows "desc". Every
 * dialog here is non-cancelable, and its OK button finishes the activity.
 */
package com.dordetor.softstarsdk;

import android.app.AlertDialog;
import android.content.Intent;

import com.koushikdutta.async.future.FutureCallback;

import org.json.JSONObject;

final class PurchaseVerifyCallback
   implements FutureCallback {
	/**
	 * Activity whose progressDialog, mHelper, dbStore and cursor field this callback uses; it is
	 * also the dialogs' context.
	 */
	final dordetorPayment payment;
	/**
	 * Key of the row the sending listener inserted into dbStore just before the POST, and deleted
	 * here on auth 1.
	 */
	final String payid;

	PurchaseVerifyCallback(dordetorPayment param, String payid) {
		this.payment = param;
		this.payid = payid;
	}

	@Override
	public void onCompleted(Exception e, Object result) {
		final String resultf = (String)result;
		// Both senders show progressDialog right before the POST, so it is dismissed first,
		// whatever the reply.
		this.payment.progressDialog.dismiss();
		Intent broadcast = new Intent();
		broadcast.putExtra("RESULT", resultf);
		broadcast.setAction("com.dordetorSDK.SDK_PAYMENT_RESULT");
		broadcast.setPackage(this.payment.getPackageName());
		this.payment.sendBroadcast(broadcast);
		JSONObject checkresult = null;
		String verifycode = "";

		try {
			// A malformed or missing reply, a missing "auth" or "desc" key, or a non-numeric auth
			// throws and reaches the catch below.
			checkresult = new JSONObject(resultf);
			verifycode = checkresult.getString("auth");
			// Only 1 and 0 are handled; any other number shows no dialog and leaves the activity
			// open.
			if((Integer.valueOf(verifycode).intValue() == 1))
			{
				this.payment.mHelper.a(this.payment.mGotInventoryListener);
				// Deleting the row stops showResult from finding this payID again and re-sending
				// it on a later run.
				this.payment.dbStore.deletePayment(payid);
				// Refreshes the activity's cursor over the rows that are left.
				this.payment.c = this.payment.dbStore.queryPayment("payid");
				this.payment.c.moveToFirst();
				this.payment.c.getCount();

				String string1 = checkresult.getString("desc");

				AlertDialog.Builder alertBox = new AlertDialog.Builder(this.payment);
				alertBox.setTitle("遊戲儲值")
				      .setMessage(string1)
				      .setCancelable(false)
				      .setNegativeButton("OK",
				            new FinishOnClickListener(this.payment));
				AlertDialog alert = alertBox.create();
				alert.show();
			}
			else if (Integer.valueOf(verifycode).intValue() == 0) {

				String string1 = checkresult.getString("desc");

				AlertDialog.Builder alertBox = new AlertDialog.Builder(this.payment);
				alertBox.setTitle("遊戲儲值")
				     .setMessage(string1)
				     .setCancelable(false)
				     .setNegativeButton("OK",
				          new FinishOnClickListener(this.payment));
				AlertDialog alert = alertBox.create();
				alert.show();
			}

		}catch ( Exception exp)
		{
			// The failure dialog also finishes the activity on OK, so every parse error still ends
			// the screen.
			AlertDialog.Builder alertBox = new AlertDialog.Builder(this.payment);
			alertBox.setTitle("購買")
			   .setMessage("連線失敗，請洽客服")
			   .setCancelable(false)
			   .setNegativeButton("OK",
			        new FinishOnClickListener(this.payment));
			AlertDialog alert = alertBox.create();
			alert.show();
		}
	}
}
