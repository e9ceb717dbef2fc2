/*
 * Moves the floating view with the finger and decides on release whether the touch was a tap or a
 * drag. It does all of this by writing into the window layout params held by FloatingMenuView. A
 * down event records the raw pointer position and the view position, and each move adds the raw
 * delta to the recorded view position. On up, a release within 20 pixels of the down position on
 * both axes opens a centered popup menu in place of the view; any other release snaps the view to
 * an edge. After the popup is set up or the view is snapped, an EdgeSnapTask is scheduled to run
 * five seconds later.
 */
package com.dordetor.softstarsdk;

import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import java.util.Timer;

final class DragTouchListener implements View.OnTouchListener {
	final FloatingMenuView menu;

	/**
	 * Raw pointer position and view window position at the last ACTION_DOWN; moves are measured
	 * from these, so the view follows the finger without drift.
	 */
	float downRawX;
	float downRawY;
	int downViewX;
	int downViewY;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		float rawX = event.getRawX();
		float rawY = event.getRawY();
		// The pre-drag position is captured only while no drag is in progress, so startX and
		// startY keep the position from before the current drag.
		if (menu.dragging == 0) {
			menu.startX = menu.layoutParams.x;
			menu.startY = menu.layoutParams.y;
		}
		// Touching the view again cancels any edge-tuck animation that is still running or filled.
		menu.floatingIcon.clearAnimation();
		if (menu.badge != null) {
			menu.badge.clearAnimation();
		}
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			menu.touchOffsetX = event.getX();
			menu.touchOffsetY = event.getY();
			downRawX = rawX;
			downRawY = rawY;
			downViewX = menu.layoutParams.x;
			downViewY = menu.layoutParams.y;
			menu.touchDownX = (int) rawX;
			menu.touchDownY = (int) rawY;
			break;
		case MotionEvent.ACTION_MOVE:
			// Drops the pending edge-tuck task so the icon is not tucked while it is being
			// dragged.
			if (menu.hideHandler != null) {
				menu.hideHandler.removeCallbacksAndMessages(null);
			}
			// Example: a down at raw (100, 300) with the view at (0, 250), then a move to raw
			// (130, 320), puts the view at (30, 270).
			int mx = (int) (rawX - downRawX);
			int my = (int) (rawY - downRawY);
			menu.layoutParams.x = downViewX + mx;
			menu.layoutParams.y = downViewY + my;
			menu.dragging = 1;
			// below code updates the drag view
			menu.windowManager.updateViewLayout(menu.floatingView,
					menu.layoutParams);
			break;
		case MotionEvent.ACTION_UP:
			menu.savedX = menu.layoutParams.x;
			menu.savedY = menu.layoutParams.y;

			// Tap test with strict bounds on both sides: with downViewX 50, a saved X from 31 to
			// 69 passes, while 30 or 70 fails.
			if (downViewX - 20 < menu.savedX && downViewX + 20 > menu.savedX
					&& downViewY - 20 < menu.savedY
					&& downViewY + 20 > menu.savedY) {
				// execute menu
				if (menu.badge != null) {
					menu.badge.hide();
				}

				// The view moves to the home position before it is removed from the window.
				// RestoreOnDismissListener later adds it back at savedX and savedY.
				menu.layoutParams.x = menu.homeX;
				menu.layoutParams.y = menu.homeY;
				menu.windowManager.updateViewLayout(menu.floatingView,
						menu.layoutParams);
				menu.menuPopup = new PopupWindow(
						menu.menuView, menu.menuSize,
						menu.menuSize);
				menu.menuPopup.setOutsideTouchable(true);
				menu.menuPopup.setTouchable(true);
				menu.menuPopup.setBackgroundDrawable(new BitmapDrawable());
				menu.menuPopup.setTouchInterceptor(new OutsideTouchListener(this));
				menu.menuPopup.setContentView(menu.menuView);
				// Clamps startX and startY to the range -home to +home; for example, with homeX
				// 300, a startX of -500 becomes -300.
				if (Math.abs(menu.startX) > menu.homeX) {
					if(menu.startX > 0){
						menu.startX = menu.homeX;
					}else{
						menu.startX = -menu.homeX;
					}
				}
				if (Math.abs(menu.startY) > menu.homeY) {
					if(menu.startY > 0){
						menu.startY = menu.homeY;
					}else{
						menu.startY = -menu.homeY;
					}
				}
				int animationStyleId = menu.context.getResources().getIdentifier(
						"AnimationPreview", "style",
						menu.context.getPackageName());
				menu.menuPopup.setAnimationStyle(animationStyleId);
				menu.menuPopup.setFocusable(true);
				menu.menuPopup.update();
				if (menu.menuPopup != null)
					menu.menuPopup.showAtLocation(menu.menuView,
							Gravity.CENTER, 0, 0);
				menu.windowManager.removeView(menu.floatingView);

				// create new thread to monitor pop visibility
				if (menu.refreshTimer == null) {
					menu.refreshTimer = new Timer();
					menu.refreshTask = new VisibilityRefreshTask(menu);
					menu.refreshTimer.schedule(menu.refreshTask, 0, 100);
				}

				menu.menuPopup
						.setOnDismissListener(new RestoreOnDismissListener(this));
			} else {

				menu.dragging = 0;

				// A release in the top or bottom 200 pixels keeps the finger's horizontal position
				// and pins y to that edge; elsewhere x snaps to the nearer side. A release exactly
				// at mid-height matches neither branch and keeps the dragged position.
				if (rawY < menu.screenHeight / 2) {
					if (rawY < 200) {
						menu.layoutParams.x = (int) (rawX - menu.touchOffsetX);
						menu.layoutParams.y = 0;
					} else {
						if (rawX < menu.screenWidth / 2) {
							menu.layoutParams.x = 0;
						} else {
							menu.layoutParams.x = menu.screenWidth;
						}
						menu.layoutParams.y = (int) (rawY - menu.touchOffsetY);

					}

				} else if (rawY > menu.screenHeight / 2) {
					if (menu.screenHeight - rawY < 200) {
						menu.layoutParams.x = (int) (rawX - menu.touchOffsetX);
						menu.layoutParams.y = menu.screenHeight;
					} else {
						if (rawX < menu.screenWidth / 2) {
							menu.layoutParams.x = 0;
						} else {
							menu.layoutParams.x = menu.screenWidth;
						}
						menu.layoutParams.y = (int) (rawY - menu.touchOffsetY);
					}
				}

				menu.windowManager.updateViewLayout(menu.floatingView,
						menu.layoutParams);
			}
			if (menu.floatingView == null || menu.context == null
					|| menu.floatingView == null) {
				break;
			}
			if (menu.hideHandler != null) {
				menu.hideHandler.removeCallbacksAndMessages(null);
			}
			// A fresh Handler replaces the earlier one after its callbacks are removed, so only
			// the latest release's tuck runs.
			menu.hideHandler = new Handler();
			menu.hideHandler.postDelayed(new EdgeSnapTask(this, rawY,
					rawX), 5000);
			return true;
		}
		return true;
	}
	DragTouchListener(FloatingMenuView m) {
		this.menu = m;
	}
}
