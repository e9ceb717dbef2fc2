/*
 * Builds a red oval label with white bold text. If the target already has a ViewGroup parent, the
 * target is rewrapped in a FrameLayout that takes its slot, so the badge can sit over the target's
 * top right corner. The badge starts GONE; show and hide only toggle its visibility, and
 * setBadgeMargin moves it inward from that corner.
 */
package com.dordetor.softstarsdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

// A small red count badge at the top right corner of a target view. Hidden until show().
public class BadgeView extends TextView {

	private final FrameLayout.LayoutParams badgeParams;

	/**
	 * A target without a ViewGroup parent is left in place, and nothing here then adds the badge
	 * to any layout.
	 */
	public BadgeView(Context context, View target) {
		super(context);
		GradientDrawable round = new GradientDrawable();
		round.setShape(GradientDrawable.OVAL);
		round.setColor(Color.RED);
		setBackground(round);
		setTextColor(Color.WHITE);
		setTypeface(Typeface.DEFAULT_BOLD);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
		setGravity(Gravity.CENTER);
		// An 18 dp minimum square keeps one digit round; the 4 dp side padding widens it for
		// longer counts.
		setMinWidth(dip(18));
		setMinHeight(dip(18));
		setPadding(dip(4), 0, dip(4), 0);
		setVisibility(View.GONE);

		badgeParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
		setLayoutParams(badgeParams);

		// Put the target and the badge in a frame that takes the target's place in its parent.
		if (target.getParent() instanceof ViewGroup) {
			ViewGroup parent = (ViewGroup) target.getParent();
			// The frame goes in at the target's old index with the target's old layout params, so
			// siblings keep their order and the parent lays out the frame as it laid out the
			// target. The target then fills the frame.
			int index = parent.indexOfChild(target);
			ViewGroup.LayoutParams targetParams = target.getLayoutParams();
			// Removed first because a view can have only one parent.
			parent.removeView(target);
			FrameLayout frame = new FrameLayout(context);
			frame.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			frame.addView(this);
			parent.addView(frame, index, targetParams);
		}
	}

	/**
	 * Converts dp to pixels for this display and truncates the result: 18 dp at density 2.0 gives
	 * 36 px, and 4 dp at density 1.5 gives 6 px.
	 */
	private int dip(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
				getResources().getDisplayMetrics());
	}

	// Margin in dp from the target's top and right edges.
	public void setBadgeMargin(int margin) {
		// The same params object is changed and set again, so the new margins take effect on the
		// next layout.
		badgeParams.setMargins(0, dip(margin), dip(margin), 0);
		setLayoutParams(badgeParams);
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}
}
