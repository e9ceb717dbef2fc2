/*
 * Touch interceptor for the menu popup. An ACTION_OUTSIDE event dismisses the popup, moves the
 * icon to the raw point of the last touch down, and is consumed. All other events return false and
 * reach the popup normally.
 */
package com.dordetor.softstarsdk;

import android.view.MotionEvent;
import android.view.View;

final class OutsideTouchListener implements View.OnTouchListener {
	final DragTouchListener listener;
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
			if (listener.menu.menuPopup != null) {
				listener.menu.menuPopup.dismiss();
				listener.menu.layoutParams.x = listener.menu.touchDownX;
				listener.menu.layoutParams.y = listener.menu.touchDownY;
				if (listener.menu.floatingView != null)
					listener.menu.windowManager.updateViewLayout(
							listener.menu.floatingView,
							listener.menu.layoutParams);
			}

			return true;
		}
		return false;
	}
	OutsideTouchListener(DragTouchListener l) {
		this.listener = l;
	}
}
