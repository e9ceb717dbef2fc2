/*
 * Ticks the verification button's countdown once a second on the activity's handler, showing the
 * seconds left and keeping the button unclickable until the end.
 */
package com.dordetor.softstarsdk;

final class CountdownTask implements Runnable {
	
	final SendCodeCallback sendCodeCallback;
	
	CountdownTask(SendCodeCallback sendCodeCallback) {
		this.sendCodeCallback = sendCodeCallback;
	}
	
	@Override
	public final void run() {
		sendCodeCallback.phoneLogin.countdownSeconds--;
		sendCodeCallback.phoneLogin.verifyButton.setText(sendCodeCallback.phoneLogin.countdownSeconds + "s");
		sendCodeCallback.phoneLogin.verifyButton.setClickable(false);
		// The next tick is queued before the end check; removeCallbacks below cancels it because
		// countdownTask is this same instance. Starting at 120, ticks show 119s down to 2s, and
		// the 119th tick restores the button.
		sendCodeCallback.phoneLogin.handler.postDelayed(this, 1000L);
		
		// 倒數結束後恢復按鈕並停止計時
		if (sendCodeCallback.phoneLogin.countdownSeconds == 1) {
			sendCodeCallback.phoneLogin.verifyButton.setText("獲得驗證碼");
			sendCodeCallback.phoneLogin.verifyButton.setClickable(true);
			sendCodeCallback.phoneLogin.handler.removeCallbacks(sendCodeCallback.phoneLogin.countdownTask);
		}
	}
}
