/*
 * Drives the SdkDordeTor channel plug-in the way a game would: init, a failed login then a guest
 * login, logout, and two payments through IngamePayment. It also covers extendFunc, the lifecycle
 * calls that show and hide the floating menu, and the share package table. Each test gets a new
 * Activity and plug-in from initChannel, and results are read back from getReports, from prefs()
 * and from the order. The Screens helpers follow started screens with next and poll with await, so
 * every step that makes a server request is followed by an await.
 */
package com.netease.ntunisdk;

import static com.dordetor.softstarsdk.Screens.await;
import static com.dordetor.softstarsdk.Screens.click;
import static com.dordetor.softstarsdk.Screens.next;
import static com.dordetor.softstarsdk.Screens.prefs;
import static com.dordetor.softstarsdk.Screens.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.Purchase;
import com.dordetor.softstarsdk.AccountManager;
import com.dordetor.softstarsdk.AnalyticsApplication;
import com.dordetor.softstarsdk.InstantLogin;
import com.dordetor.softstarsdk.IngamePayment;
import com.dordetor.softstarsdk.Screens;
import com.dordetor.softstarsdk.sdk_login;
import com.netease.ntunisdk.base.OrderInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The channel plug-in as the game's UniSDK framework drives it (jobs 1 to 7). */
@RunWith(RobolectricTestRunner.class)
public class SdkDordeTorTest {
	private Activity game;
	private SdkDordeTor sdk;
	/**
	 * Holds the init callback's code, since a lambda cannot assign a local variable; -1 means the
	 * callback has not run yet.
	 */
	private final int[] initCode = {-1};

	@Before
	public void initChannel() {
		Screens.server();
		game = Robolectric.buildActivity(Activity.class).setup().get();
		sdk = new SdkDordeTor(game);
		// Set before init so that init sees debug mode, which initSetsDebugAndReportsDone checks.
		sdk.setPropInt("DEBUG_MODE", 1);
		sdk.init(code -> initCode[0] = code);
		prefs().edit().putBoolean("firstRun", false).commit();
	}

	/** The floating menu's windows (the screens' own windows are decor views). */
	private List<View> menus() {
		List<View> menus = new ArrayList<View>();
		// Compares the exact class rather than using instanceof, so FrameLayout subclasses among
		// the window manager's views are left out.
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(game.getWindowManager())).getViews())
			if (v.getClass() == FrameLayout.class)
				menus.add(v);
		return menus;
	}

	private void login() {
		sdk.login();
		sdk_login login = next(game, sdk_login.class);
		click(login, "btnSDKLogin");
		// InstantLogin is started asynchronously, so next is called only once the login screen has
		// started another activity.
		await(() -> shadowOf(login).peekNextStartedActivity() != null);
		InstantLogin shown = next(login, InstantLogin.class);
		click(shown, "btnSDKLogin");
		await(() -> sdk.hasLogin());
	}

	@Test
	public void initSetsDebugAndReportsDone() {
		assertEquals(0, initCode[0]);
		assertTrue(AnalyticsApplication.isDebug());
		assertEquals("NAS", prefs().getString("GameID", ""));
		assertEquals("G", prefs().getString("PayTag", ""));
	}

	@Test
	public void loginFailsThenSucceeds() {
		sdk.login();
		sdk_login login = next(game, sdk_login.class);
		// An account-recovery login with a wrong password is expected to report loginDone 2 and to
		// leave no session and no menu.
		click(login, "btnRecover");
		((EditText) view(login, "typeAccount")).setText("10000001");
		((EditText) view(login, "typePwd")).setText("wrong-pw");
		click(login, "findaccountlogin");
		await(() -> sdk.getReports().contains("loginDone 2"));
		assertEquals("not_login", sdk.getLoginSession());
		assertTrue(menus().isEmpty());

		login();
		assertTrue(sdk.getReports().contains("loginDone 0"));
		// The "?" default keeps a missing Guid_0 or Token_0 from matching anything.
		assertEquals(prefs().getString("Guid_0", "?"), sdk.getLoginUid());
		assertEquals(prefs().getString("Token_0", "?"), sdk.getLoginSession());
		assertEquals(1, menus().size());
	}

	@Test
	public void logoutFromAccountManager() {
		login();
		AccountManager manager = Screens.open(AccountManager.class, new android.content.Intent());
		click(manager, "logout");
		await(() -> sdk.getReports().contains("logoutDone 0"));
		// Logout clears the uid and takes the floating menu down.
		assertEquals("", sdk.getLoginUid());
		assertTrue(menus().isEmpty());
	}

	@Test
	public void payCancelledThenPaid() {
		login();
		OrderInfo order = new OrderInfo("game-order-1");
		order.setSdkPid("dordetor", "nas.point60");
		sdk.setPropStr("USERINFO_HOSTID", "s7");
		sdk.checkOrder(order);
		// checkOrder stores the host id set just before it as server_id, and the order id as
		// chaname.
		assertEquals("s7", prefs().getString("server_id", ""));
		assertEquals("game-order-1", prefs().getString("chaname", ""));
		next(game, IngamePayment.class);
		// No purchase has been set in IabHelper, so its purchase flow answers RESULT_CANCELED and
		// the order is expected to end at status 3.
		await(() -> order.getOrderStatus() == 3);
		assertTrue(sdk.getReports().contains("checkOrderDone game-order-1 3"));

		// Now the billing side owns nas.point60 at NT$30 in TWD, so the same order gets paid and
		// ends at status 2.
		IabHelper.setPurchase(new Purchase("GPA.1", game.getPackageName(), "nas.point60", "tok-1"), "NT$30", "TWD");
		sdk.checkOrder(order);
		next(game, IngamePayment.class);
		await(() -> order.getOrderStatus() == 2);
		assertTrue(sdk.getReports().contains("checkOrderDone game-order-1 2"));
	}

	@Test
	public void extendFuncStoresAndReplies() {
		sdk.extendFunc("{\"methodId\":\"setServerID\",\"serverID\":\"42\"}");
		sdk.extendFunc("{\"methodId\":\"setCharacterName\",\"characterName\":\"Hero\"}");
		// An unknown methodId is expected to add no report.
		sdk.extendFunc("{\"methodId\":\"unknown\"}");
		assertEquals("42", prefs().getString("server_id", ""));
		assertEquals("Hero", prefs().getString("chaname", ""));
		// Each report echoes the request JSON with result success added.
		assertEquals(Arrays.asList(
				"extendFuncCall {\"methodId\":\"setServerID\",\"serverID\":\"42\",\"result\":\"success\"}",
				"extendFuncCall {\"methodId\":\"setCharacterName\",\"characterName\":\"Hero\",\"result\":\"success\"}"),
				sdk.getReports());
	}

	@Test
	public void lifecycleShowsAndHidesTheMenu() {
		login();
		View menu = menus().get(0);
		sdk.sdkOnPause();
		sdk.sdkOnResume();
		assertEquals(View.VISIBLE, menu.getVisibility());
		sdk.sdkOnStop();
		assertEquals(View.INVISIBLE, menu.getVisibility());
		sdk.sdkOnResume();
		assertEquals(View.VISIBLE, menu.getVisibility());
		sdk.sdkOnStop();
		// Once stopped, the menu comes back on a cancelled result with request code 1, but stays
		// hidden on RESULT_OK with code 2.
		sdk.sdkOnActivityResult(1, Activity.RESULT_CANCELED, null);
		assertEquals(View.VISIBLE, menu.getVisibility());
		sdk.sdkOnStop();
		sdk.sdkOnActivityResult(2, Activity.RESULT_OK, null);
		assertEquals(View.INVISIBLE, menu.getVisibility());
		sdk.exit();
		// exit removes the menu window and every broadcast receiver the plug-in registered.
		assertTrue(menus().isEmpty());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
	}

	@Test
	public void shareTableReadsItsAsset() {
		// The table fills from its asset asynchronously, so the first lookup is awaited.
		await(() -> PackageTable.getPackageSet("facebook") != null);
		// Facebook by name is expected to give the same set as index 1; index 2 has no class name,
		// and an empty name gives no set.
		assertEquals(PackageTable.getPackageSet("Facebook"), PackageTable.getPackageSet(1));
		assertNotNull(PackageTable.getAppName(1));
		assertNotNull(PackageTable.getClassName(1));
		assertNull(PackageTable.getClassName(2));
		assertNull(PackageTable.getPackageSet(""));
	}
}
