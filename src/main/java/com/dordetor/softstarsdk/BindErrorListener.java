/*
 * OK handler for the bind error dialog; it does nothing, so the dialog just closes and the
 * activity stays.
 */
package com.dordetor.softstarsdk;

import android.content.DialogInterface;

final class BindErrorListener implements DialogInterface.OnClickListener {
	
	final AccountBindCallback phoneBind;
	
	BindErrorListener(AccountBindCallback phoneBind) {
		this.phoneBind = phoneBind;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		
	}
}
