/*
 * Timer task that tells visibilityHandler the popup state on each run: message 1 while the popup
 * is showing, 0 otherwise.
 */
package com.dordetor.softstarsdk;

import java.util.TimerTask;

final class VisibilityRefreshTask extends TimerTask {
	final FloatingMenuView menu;

	@Override
	public void run() {
		if (menu.menuPopup != null && menu.menuPopup.isShowing()) {
			menu.visibilityHandler.sendEmptyMessage(1);
		} else {
			menu.visibilityHandler.sendEmptyMessage(0);
		}
		
	}

	VisibilityRefreshTask(FloatingMenuView m) {
		this.menu = m;
	}
}
