/*
 * Runs five seconds after a release and slides the floating icon half its size past the edge
 * chosen for it, leaving it tucked there. The edge comes from the release point, using the same
 * thresholds DragTouchListener uses for placement. Within 200 pixels of the top or bottom the icon
 * moves vertically; otherwise the left or right half of the screen sets the horizontal direction.
 * The badge gets the same animation, but only when it is shown.
 */
package com.dordetor.softstarsdk;

import android.view.animation.TranslateAnimation;

final class EdgeSnapTask implements Runnable {
	final DragTouchListener listener;
	final float rawY;
	final float rawX;
	@Override
	public void run() {
		// Example with a 1920-pixel screen height and a 100-pixel icon: rawY 150 is under 200, so
		// the icon slides 50 pixels up. With rawY 600 and rawX in the left half, it slides 50
		// pixels left instead.
		if (this.rawY < this.listener.menu.screenHeight / 2) {
			if (this.rawY < 200) {
				TranslateAnimation ta = new TranslateAnimation(0, 0, 0,
						0 - this.listener.menu.floatingIcon.getHeight() * 1 / 2);
				// setFillAfter holds the icon at the end offset. The clearAnimation calls in
				// DragTouchListener on the next touch return it to its layout position.
				ta.setFillAfter(true);
				ta.setDuration(1000);
				this.listener.menu.floatingIcon.startAnimation(ta);
				if(this.listener.menu.badge != null && this.listener.menu.badge.isShown())
					this.listener.menu.badge.startAnimation(ta);
			} else {
				if (this.rawX < this.listener.menu.screenWidth / 2) {
					TranslateAnimation ta = new TranslateAnimation(
							0,
							0 - this.listener.menu.floatingIcon.getWidth() * 1 / 2,
							0, 0);
					ta.setFillAfter(true);
					ta.setDuration(1000);
					this.listener.menu.floatingIcon.startAnimation(ta);
					if(this.listener.menu.badge != null && this.listener.menu.badge.isShown())
						this.listener.menu.badge.startAnimation(ta);
				} else {
					TranslateAnimation ta = new TranslateAnimation(
							0,
							this.listener.menu.floatingIcon.getWidth() * 1 / 2,
							0, 0);
					ta.setFillAfter(true);
					ta.setDuration(1000);
					this.listener.menu.floatingIcon.startAnimation(ta);
					if(this.listener.menu.badge != null && this.listener.menu.badge.isShown())
						this.listener.menu.badge.startAnimation(ta);
				}
			}

		} else if (this.rawY > this.listener.menu.screenHeight / 2) {
			if (this.listener.menu.screenHeight - this.rawY < 200) {
				TranslateAnimation ta = new TranslateAnimation(0, 0, 0,
						this.listener.menu.floatingIcon.getHeight() * 1 / 2);
				ta.setFillAfter(true);
				ta.setDuration(1000);
				this.listener.menu.floatingIcon.startAnimation(ta);
				if(this.listener.menu.badge != null && this.listener.menu.badge.isShown())
					this.listener.menu.badge.startAnimation(ta);
			} else {
				if (this.rawX < this.listener.menu.screenWidth / 2) {
					TranslateAnimation ta = new TranslateAnimation(
							0,
							0 - this.listener.menu.floatingIcon.getWidth() * 1 / 2,
							0, 0);
					ta.setFillAfter(true);
					ta.setDuration(1000);
					this.listener.menu.floatingIcon.startAnimation(ta);
					if(this.listener.menu.badge != null && this.listener.menu.badge.isShown())
						this.listener.menu.badge.startAnimation(ta);
				} else {
					TranslateAnimation ta = new TranslateAnimation(
							0,
							this.listener.menu.floatingIcon.getWidth() * 1 / 2,
							0, 0);
					ta.setFillAfter(true);
					ta.setDuration(1000);
					this.listener.menu.floatingIcon.startAnimation(ta);
					if(this.listener.menu.badge != null && this.listener.menu.badge.isShown())
						this.listener.menu.badge.startAnimation(ta);
				}
			}
		}
	}
	EdgeSnapTask(DragTouchListener l, float rawY, float rawX) {
		this.listener = l;
		this.rawY = rawY;
		this.rawX = rawX;
	}
}
