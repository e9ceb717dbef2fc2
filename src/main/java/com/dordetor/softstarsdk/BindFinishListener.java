/*
 * OK handler for the bind success dialog: it closes the login activity through the callback's
 * back-reference, ending the bind flow.
 */
package com.dordetor.softstarsdk;

import android.content.DialogInterface;

final class BindFinishListener implements DialogInterface.OnClickListener {
	
	final AccountBindCallback phoneBind;
	
	BindFinishListener(AccountBindCallback phoneBind) {
		this.phoneBind = phoneBind;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		phoneBind.phoneLogin.finish();
	}
}
