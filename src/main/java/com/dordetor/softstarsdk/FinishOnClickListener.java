/*
 * Dialog button listener whose every click finishes the dordetorPayment activity it was built
 * with, which closes the payment screen.
 */
package com.dordetor.softstarsdk;

import android.content.DialogInterface;

final class FinishOnClickListener implements DialogInterface.OnClickListener
{
	private final dordetorPayment payment;

	FinishOnClickListener( dordetorPayment payment ) 
    {	
        this.payment = payment;		
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.payment.finish();
	}
}
