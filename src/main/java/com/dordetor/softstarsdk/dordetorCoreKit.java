/*
 * Entry point for the game. The two-argument constructor splits the game info into a game id and a
 * pay tag, saves both with the SDK version in the Preference file the screens read, and registers
 * a receiver on the game Activity. That receiver turns the screens' login, logout and payment
 * broadcasts into calls on the listeners the game has set. sdk_login and sdk_buy start screens
 * carrying the game id and the saved server id and character name. The floating menu is a
 * FloatingMenuView whose fields this class fills in before adding its view to the window and
 * removes again on close.
 */
package com.dordetor.softstarsdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;

/**
 * The SDK's entry point for the game: keeps the game's settings where the screens read them, opens
 * the login and payment screens, turns the screens' broadcasts into events, and owns the floating
 * menu (EasyTouch). Opened as an Activity (by a push notification) it only closes, leaving the
 * game in front.
 */
public class dordetorCoreKit extends Activity {

	public interface OnLoginEvent {
		void onSuccess(String guid, String token);

		void onError(String s);
	}

	public interface OnLogoutEvent {
		void onCompleted(String s);
	}

	public interface OnBuyEvent {
		void onCompleted(String s);
	}

	public interface OnVersionEvent {
		void onCompleted(String s);
	}

	public interface OnGetServerListEvent {
		void onCompleted(String s);
	}

	/**
	 * Broadcast actions the receiver matches exactly; a broadcast with any other action is
	 * ignored.
	 */
	static final String LOGIN_SUCCESS = "com.dordetorSDK.SDK_LOGIN_SUCCESS";
	static final String LOGIN_ERROR = "com.dordetorSDK.SDK_LOGIN_ERROR";
	static final String LOGOUT = "com.dordetorSDK.SDK_LOOUT";
	static final String PAYMENT_RESULT = "com.dordetorSDK.SDK_PAYMENT_RESULT";

	// "<label>:<number>_<build>": the screens send the number as SdkNo
	private static final String VERSION = "dordetorSDK:2.0.27_Android";

	private Activity activity;
	private SharedPreferences prefs;
	private String gameId;
	private String payTag;
	private FloatingMenuView menu;

	private OnLoginEvent loginEvent;
	private OnLogoutEvent logoutEvent;
	private OnBuyEvent buyEvent;
	private OnGetServerListEvent serverListEvent;

	/**
	 * Each action calls its listener only if one has been set, so broadcasts that arrive before
	 * the matching setter are dropped. It reads Guid and Token on success, desc on error, LogOut
	 * on logout and RESULT on payment.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (LOGIN_SUCCESS.equals(action)) {
				if (loginEvent != null)
					loginEvent.onSuccess(intent.getStringExtra("Guid"), intent.getStringExtra("Token"));
			} else if (LOGIN_ERROR.equals(action)) {
				if (loginEvent != null)
					loginEvent.onError(intent.getStringExtra("desc"));
			} else if (LOGOUT.equals(action)) {
				if (logoutEvent != null)
					logoutEvent.onCompleted(intent.getStringExtra("LogOut"));
			} else if (PAYMENT_RESULT.equals(action)) {
				if (buyEvent != null)
					buyEvent.onCompleted(intent.getStringExtra("RESULT"));
			}
		}
	};

	/**
	 * The form used when this class is opened as an Activity. activity, prefs and gameId stay
	 * null, so only the Activity callbacks work on an object built this way.
	 */
	public dordetorCoreKit() {
	}

	/**
	 * @param gameInfo the game id and the pay tag joined by "_", e.g. "NAS_G"
	 */
	public dordetorCoreKit(Activity activity, String gameInfo) {
		this.activity = activity;
		// Only the first two parts are used. "NAS_G" gives game id NAS and pay tag G, "NAS" alone
		// falls back to pay tag G, and "A_B_C" drops C. An empty string gives an empty game id.
		String[] parts = gameInfo.split("_");
		gameId = parts[0];
		payTag = parts.length > 1 ? parts[1] : "G";
		prefs = activity.getSharedPreferences("Preference", Context.MODE_PRIVATE);
		// commit writes synchronously, so these values are stored before any screen is started.
		prefs.edit().putString("GameID", gameId).putString("PayTag", payTag)
				.putString("Version", VERSION).commit();

		IntentFilter filter = new IntentFilter();
		filter.addAction(LOGIN_SUCCESS);
		filter.addAction(LOGIN_ERROR);
		filter.addAction(LOGOUT);
		filter.addAction(PAYMENT_RESULT);
		// Stays registered on the game Activity until unregisterReceiver is called.
		activity.registerReceiver(receiver, filter);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}

	public String sdk_version() {
		return VERSION;
	}

	public void setOnLoginEvent(OnLoginEvent event) {
		loginEvent = event;
	}

	public void setOnLogoutEvent(OnLogoutEvent event) {
		logoutEvent = event;
	}

	public void setOnBuyEvent(OnBuyEvent event) {
		buyEvent = event;
	}

	public void setOnVersionEvent(OnVersionEvent event) {
		// Calls back at once with the version string; the listener is not kept.
		event.onCompleted(VERSION);
	}

	public void setOnGetServerListEvent(OnGetServerListEvent event) {
		serverListEvent = event;
	}

	public void setServerID(String serverId) {
		// Stored, not sent. sdk_login and sdk_buy pass the latest stored value as an extra, or an
		// empty string if none was ever set.
		prefs.edit().putString("server_id", serverId).commit();
	}

	public void setChaname(String chaname) {
		prefs.edit().putString("chaname", chaname).commit();
	}

	public void unregisterReceiver() {
		activity.unregisterReceiver(receiver);
	}

	public void sdk_login() {
		Intent intent = new Intent(activity, sdk_login.class);
		intent.putExtra("GAME_ID", gameId);
		intent.putExtra("server_id", prefs.getString("server_id", ""));
		intent.putExtra("chaname", prefs.getString("chaname", ""));
		activity.startActivity(intent);
	}

	/**
	 * A product id opens the in-game payment for it; none opens the web store.
	 */
	public void sdk_buy(String pid) {
		// Any non-null pid, even an empty one, opens IngamePayment; null opens dordetorPayment.
		// The floating menu is hidden first, and request code 1 sends the result back to the game
		// Activity's onActivityResult.
		Intent intent = new Intent(activity, pid != null ? IngamePayment.class : dordetorPayment.class);
		intent.putExtra("GAME_ID", gameId);
		intent.putExtra("PayTag", payTag);
		intent.putExtra("server_id", prefs.getString("server_id", ""));
		intent.putExtra("chaname", prefs.getString("chaname", ""));
		intent.putExtra("item_id", pid);
		hideEasyTouchView();
		activity.startActivityForResult(intent, 1);
	}

	/**
	 * Sends one login event on this game's tracker. The cast needs the game's Application to be an
	 * AnalyticsApplication.
	 */
	public void doGameLog() {
		((AnalyticsApplication) activity.getApplication()).getTracker(gameId)
				.send(new HitBuilders.EventBuilder().setCategory("登入").setAction("遊戲登入").build());
	}

	public void createEasyTouchView() {
		// Any existing menu is removed first, so calling this twice leaves one menu on screen.
		closeEasyTouchView();
		menu = new FloatingMenuView(activity, null);
		menu.windowManager = activity.getWindowManager();
		DisplayMetrics metrics = new DisplayMetrics();
		menu.windowManager.getDefaultDisplay().getMetrics(metrics);
		menu.screenWidth = metrics.widthPixels;
		menu.screenHeight = metrics.heightPixels;
		// Home is the screen centre, and the menu size is two thirds of the shorter side: on 1080
		// by 1920 that gives home (540, 960) and size 720.
		menu.homeX = menu.screenWidth / 2;
		menu.homeY = menu.screenHeight / 2;
		menu.menuSize = Math.min(menu.screenWidth, menu.screenHeight) * 2 / 3;

		// An application window that neither takes focus nor catches touches outside its bounds,
		// so the game behind it keeps its input.
		menu.layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				PixelFormat.TRANSLUCENT);
		menu.layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		// Only y is set, so the icon starts at the left edge, halfway down the screen.
		menu.layoutParams.y = menu.homeY;

		FrameLayout frame = new FrameLayout(activity);
		menu.floatingIcon = new ImageView(activity);
		menu.floatingIcon.setBackgroundResource(activity.getResources().getIdentifier("box_n", "drawable",
				activity.getPackageName()));
		frame.addView(menu.floatingIcon);
		// Made after the icon is added to the frame, because BadgeView wraps only a target that
		// already has a parent.
		if (prefs.getBoolean("hasMessage", false)) {
			menu.badge = new BadgeView(activity, menu.floatingIcon);
			menu.badge.setText("1");
			menu.badge.show();
		}
		menu.floatingView = frame;
		menu.floatingView.setOnTouchListener(menu.dragListener);
		menu.buildMenu();
		// The window holds this view with these params until closeEasyTouchView removes the same
		// view.
		menu.windowManager.addView(menu.floatingView, menu.layoutParams);
	}

	public void showEasyTouchView() {
		// Does nothing when no menu exists; hideEasyTouchView likewise.
		if (menu != null)
			menu.floatingView.setVisibility(View.VISIBLE);
	}

	public void hideEasyTouchView() {
		if (menu != null)
			menu.floatingView.setVisibility(View.INVISIBLE);
	}

	public void closeEasyTouchView() {
		if (menu == null)
			return;
		// Timers, pending hide callbacks and an open popup are stopped before the view leaves the
		// window. Clearing menu afterwards makes a second close do nothing.
		menu.stopTimers();
		if (menu.hideHandler != null)
			menu.hideHandler.removeCallbacksAndMessages(null);
		if (menu.menuPopup != null && menu.menuPopup.isShowing())
			menu.menuPopup.dismiss();
		menu.windowManager.removeView(menu.floatingView);
		menu = null;
	}
}
