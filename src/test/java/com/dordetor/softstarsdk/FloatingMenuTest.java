/*
 * Drives the kit's floating menu under Robolectric. showMenu builds a game activity and a kit, has
 * the kit create its touch view, and reads the menu from the kit's private field so the tests can
 * reach the menu's views. Touches go straight to the icon's view, and each one is followed by
 * idling the main looper. One test taps through all seven grid buttons and checks which activity
 * each one starts. The other checks the badge, a touch outside the popup, and a drag that leaves
 * the icon at y 0 and animates it later.
 */
package com.dordetor.softstarsdk;

import static com.dordetor.softstarsdk.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The floating menu the kit shows on the game after a login (job 25). */
@RunWith(RobolectricTestRunner.class)
public class FloatingMenuTest {
	private Activity game;
	private dordetorCoreKit kit;
	private FloatingMenuView menu;

	private void showMenu() throws Exception {
		game = Robolectric.buildActivity(Activity.class).setup().get();
		kit = new dordetorCoreKit(game, "NAS_G");
		kit.createEasyTouchView();
		// The menu is read from dordetorCoreKit's private field "menu", so renaming that field
		// breaks both tests with NoSuchFieldException.
		Field f = dordetorCoreKit.class.getDeclaredField("menu");
		f.setAccessible(true);
		menu = (FloatingMenuView) f.get(kit);
	}

	/** The icon's windows (the popup's window is a PopupDecorView). */
	private List<View> icons() {
		List<View> icons = new ArrayList<View>();
		// The class must be exactly FrameLayout rather than any instanceof match, so subclasses
		// such as the popup's decor view are not counted as icons.
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(game.getWindowManager())).getViews())
			if (v.getClass() == FrameLayout.class)
				icons.add(v);
		return icons;
	}

	private void touch(View v, int action, float x, float y) {
		// The main looper is idled after every event, so any work the touch code posts has already
		// run when the caller asserts.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void tap() {
		// Down and up are 5 pixels apart, and the tests expect this to count as a tap: the popup
		// is open afterwards.
		touch(menu.floatingView, MotionEvent.ACTION_DOWN, 100, 200);
		touch(menu.floatingView, MotionEvent.ACTION_UP, 105, 200);
	}

	@Test
	public void tapOpensTheGridAndEachButtonItsScreen() throws Exception {
		Screens.server();
		Screens.game("NAS");
		phoneLogin("0912555025");
		showMenu();
		assertEquals(1, icons().size());
		assertNull(menu.badge);
		// Indexed by button id minus one, so ids 4 and 5 both open NewsPage; id 4 is the one that
		// carries the "fansflag" extra.
		Class<?>[] screens = {AccountManager.class, OrderRecords.class, sdk_service.class, NewsPage.class,
				NewsPage.class, RewardPage.class, HamiWebview.class};
		for (int id = 1; id <= 7; id++) {
			tap();
			assertTrue(menu.menuPopup.isShowing());
			// While the popup shows, the icon's window is removed from the window manager, and
			// button 8 stays invisible for this account.
			assertTrue(icons().isEmpty());
			assertEquals(View.INVISIBLE, menu.menuView.findViewById(8).getVisibility());
			assertEquals(View.VISIBLE, menu.menuView.findViewById(id).getVisibility());
			menu.menuView.findViewById(id).performClick();
			IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
			assertEquals(1, started.requestCode);
			assertEquals(screens[id - 1].getName(), started.intent.getComponent().getClassName());
			assertEquals(id == 4, started.intent.hasExtra("fansflag"));
			assertFalse(menu.menuPopup.isShowing());
			// After a button click the icon window is back but invisible; showEasyTouchView makes
			// it touchable again so the next round's tap reaches it.
			assertEquals(View.INVISIBLE, icons().get(0).getVisibility());
			kit.showEasyTouchView();
		}
	}

	@Test
	public void badgeOutsideTouchAndDragToAnEdge() throws Exception {
		Screens.instantLogin("NAS");
		// With "hasMessage" set before the menu is built, the badge exists and is visible; in the
		// first test no flag is set and the badge is null.
		prefs().edit().putBoolean("hasMessage", true).commit();
		showMenu();
		assertEquals(View.VISIBLE, menu.badge.getVisibility());
		tap();
		assertEquals(View.VISIBLE, menu.menuView.findViewById(6).getVisibility());
		assertEquals(View.INVISIBLE, menu.menuView.findViewById(7).getVisibility()); // Hami: phone accounts only

		touch(menu.menuView.getRootView(), MotionEvent.ACTION_OUTSIDE, 0, 0);
		assertFalse(menu.menuPopup.isShowing());
		assertEquals(1, icons().size());

		// Dragging from y 300 to y 50 and releasing leaves the window's y at 0, and no animation
		// starts right away.
		touch(menu.floatingView, MotionEvent.ACTION_DOWN, 100, 300);
		touch(menu.floatingView, MotionEvent.ACTION_MOVE, 100, 50);
		touch(menu.floatingView, MotionEvent.ACTION_UP, 100, 50);
		assertEquals(0, ((WindowManager.LayoutParams) menu.floatingView.getLayoutParams()).y);
		assertNull(menu.floatingIcon.getAnimation());
		// The icon's TranslateAnimation starts only after 5 seconds of looper time have passed
		// since the release.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(menu.floatingIcon.getAnimation() instanceof TranslateAnimation);
	}
}
