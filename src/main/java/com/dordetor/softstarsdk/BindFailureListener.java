/*
 * OK handler for the bind refusal dialog; it does nothing, so the dialog closes and the user can
 * retry.
 */
package com.dordetor.softstarsdk;

import android.content.DialogInterface;

final class BindFailureListener implements DialogInterface.OnClickListener {
	
	final AccountBindCallback phoneBind;
	
	BindFailureListener(AccountBindCallback phoneBind) {
		this.phoneBind = phoneBind;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		
	}
}
