package com.dordetor.softstarsdk;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnClickListener {
	
	final PhoneLogin phone;
	
	DialogCancelListener(PhoneLogin phone) {
		this.phone = phone;
	}
	
	@Override
	public final void onClick(DialogInterface ifc, int i) {
		
	}
}
