package com.dordetor.softstarsdk;

final class CountdownTask implements Runnable {
	
	final SendCodeCallback phoneCode;
	
	CountdownTask(SendCodeCallback phoneCode) {
		this.phoneCode = phoneCode;
	}
	
	@Override
	public final void run() {
		phoneCode.phoneLogin.countdownSeconds--;
		phoneCode.phoneLogin.verifyButton.setText(phoneCode.phoneLogin.countdownSeconds + "s");
		phoneCode.phoneLogin.verifyButton.setClickable(false);
		phoneCode.phoneLogin.handler.postDelayed(this, 1000L);
		
		// 倒數結束後恢復按鈕並停止計時
		if (phoneCode.phoneLogin.countdownSeconds == 1) {
			phoneCode.phoneLogin.verifyButton.setText("獲得驗證碼");
			phoneCode.phoneLogin.verifyButton.setClickable(true);
			phoneCode.phoneLogin.handler.removeCallbacks(phoneCode.phoneLogin.countdownTask);
		}
	}
}
