/*
 * When the menu popup closes, adds the floating view back to the window at the position saved on
 * release, undoing the removal done when the menu opened.
 */
package com.dordetor.softstarsdk;

import android.widget.PopupWindow;

final class RestoreOnDismissListener implements
PopupWindow.OnDismissListener {
	final DragTouchListener listener;

	public void onDismiss() {
		listener.menu.layoutParams.x = listener.menu.savedX;
		listener.menu.layoutParams.y = listener.menu.savedY;
		listener.menu.windowManager.addView(listener.menu.floatingView,
				listener.menu.layoutParams);
	}

	RestoreOnDismissListener(DragTouchListener l) {
		this.listener = l;
	}
}
