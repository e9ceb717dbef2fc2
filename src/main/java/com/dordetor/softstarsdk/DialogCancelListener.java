/*
 * Negative-button handler for the login and code dialogs; it is empty, so OK only dismisses and
 * the activity stays open.
 */
package com.dordetor.softstarsdk;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnClickListener {
	
	final PhoneLogin phoneLogin;
	
	DialogCancelListener(PhoneLogin phoneLogin) {
		this.phoneLogin = phoneLogin;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		
	}
}
