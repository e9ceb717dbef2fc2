/*
 * Exercises sdk_login the way a game opens it through dordetorCoreKit.sdk_login. Before every test
 * a PlatformServer runs, a new game activity and kit are built, and the kit's login callbacks are
 * collected as strings. Each screen is followed with next, which opens whatever activity the
 * previous screen started, and server answers are waited for with await. The checks compare what
 * the SDK saved in the "Preference" shared preferences (LoginType, the Uid, Guid and Token keys
 * with their numeric suffix) against the recorded events.
 */
package com.dordetor.softstarsdk;

import static com.dordetor.softstarsdk.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** sdk_login as the kit opens it for the game (jobs 8 to 12). */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	Activity game;
	dordetorCoreKit kit;
	List<String> events;

	/** The kit's login events as the game receives them: "guid token" or "error desc". */
	static List<String> events(dordetorCoreKit kit) {
		// A success is recorded as guid and token joined by a space, and an error as "error " plus
		// its text, so a test can compare either kind against one string.
		final List<String> events = new ArrayList<String>();
		kit.setOnLoginEvent(new dordetorCoreKit.OnLoginEvent() {
			public void onSuccess(String guid, String token) {
				events.add(guid + " " + token);
			}

			public void onError(String s) {
				events.add("error " + s);
			}
		});
		return events;
	}

	@Before
	public void kit() {
		Screens.server();
		game = Robolectric.buildActivity(Activity.class).setup().get();
		kit = new dordetorCoreKit(game, "NAS_G");
		events = events(kit);
	}

	/** Opens the login screen as the game does, past the terms. */
	sdk_login login() {
		// Setting firstRun to false skips the terms, so the sdk_login started here is the login
		// screen itself.
		prefs().edit().putBoolean("firstRun", false).commit();
		kit.sdk_login();
		return next(game, sdk_login.class);
	}

	void awaitEvents(int n) {
		// Waits for exactly n events; if more arrive, the wait ends only with await's timeout.
		await(() -> events.size() == n);
	}

	String string(Activity screen, String name) {
		// Resolves the string resource by name in the screen's own package. An unknown name gives
		// id 0, and getString then throws.
		return screen.getString(screen.getResources().getIdentifier(name, "string", screen.getPackageName()));
	}

	@Test
	public void firstRunTermsThenLogin() {
		// No firstRun flag is written here, so the first sdk_login shows the terms, with the login
		// button disabled until agree is checked.
		kit.sdk_login();
		sdk_login terms = next(game, sdk_login.class);
		CheckBox agree = view(terms, "agree");
		assertFalse(view(terms, "login").isEnabled());
		agree.setChecked(true);
		assertTrue(view(terms, "login").isEnabled());

		click(terms, "memberrule");
		assertEquals(string(terms, "contract"), text(terms, "showcontent"));
		click(terms, "privacy");
		assertEquals(string(terms, "privacy"), text(terms, "showcontent"));
		click(terms, "regulation");
		assertEquals(string(terms, "user_regulations"), text(terms, "showcontent"));
		// Viewing the three documents and closing them keeps both the checkbox and the enabled
		// login button.
		click(terms, "close");
		assertTrue(((CheckBox) view(terms, "agree")).isChecked());
		assertTrue(view(terms, "login").isEnabled());

		// Accepting the terms stores firstRun as false, finishes the terms screen and starts a
		// second sdk_login, which is the login screen.
		click(terms, "login");
		assertFalse(prefs().getBoolean("firstRun", true));
		assertTrue(terms.isFinishing());
		sdk_login login = next(terms, sdk_login.class);
		assertTrue(view(login, "btnSDKLogin").isEnabled());
	}

	@Test
	public void instantPlayNewThenKnownAccount() {
		// The write permission and the Pictures directory let InstantLogin save its screenshot
		// under Pictures/Screenshots.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		new File(Environment.getExternalStorageDirectory(), "Pictures").mkdir(); // as on a phone
		sdk_login login = login();
		click(login, "btnSDKLogin");
		// Creating the account needs a server answer, so the test waits until InstantLogin has
		// been started.
		await(() -> shadowOf(login).peekNextStartedActivity() != null);
		InstantLogin shown = next(login, InstantLogin.class);
		// A new instant-play account is saved with LoginType 0 in the keys with suffix _0, and
		// these are the values the screen shows.
		assertEquals(0, prefs().getInt("LoginType", -1));
		assertEquals(prefs().getString("Uid_0", "?"), text(shown, "showUID"));
		assertEquals(prefs().getString("RecoveryID_0", "?"), text(shown, "showPwd"));
		String[] saved = new File(Environment.getExternalStorageDirectory(), "Pictures/Screenshots").list();
		assertTrue(saved.length == 1 && saved[0].startsWith("screenshot-"));
		assertEquals("帳號、密碼截圖已存至您的相簿", ShadowToast.getTextOfLatestToast());
		// No login event reaches the game until the player confirms on InstantLogin.
		assertTrue(events.isEmpty());
		click(shown, "btnSDKLogin");
		awaitEvents(1);
		String uid = prefs().getString("Uid_0", "?");
		String done = prefs().getString("Guid_0", "?") + " " + prefs().getString("Token_0", "?");
		assertTrue(done.startsWith("G."));
		assertEquals(done, events.get(0));

		// the known account logs in at once
		sdk_login again = login();
		click(again, "btnSDKLogin");
		awaitEvents(2);
		assertEquals(done, events.get(1));
		assertEquals(3, prefs().getInt("LoginType", -1));
		assertEquals(uid, prefs().getString("Uid_0", "?"));
		assertNull(shadowOf(again).getNextStartedActivity());
		assertTrue(again.isFinishing());
	}

	@Test
	public void recoveryLoginChecksPassword() {
		Screens.instantLogin("NAS");
		String uid = prefs().getString("Uid_0", "?"), pwd = prefs().getString("RecoveryID_0", "?");
		String token = prefs().getString("Token_0", "?");
		// Removing Uid_0 and Token_0 and clearing SDK_LOGIN makes the device look new, while the
		// test keeps uid, pwd and token to check the recovery.
		prefs().edit().remove("Uid_0").remove("Token_0").putBoolean("SDK_LOGIN", false).commit(); // a new phone
		sdk_login login = login();
		click(login, "btnRecover");
		((EditText) view(login, "typeAccount")).setText(uid);
		// A 5 character and a 13 character password are both refused with a toast, and no event is
		// sent.
		for (String shortOrLong : new String[] {"12345", "1234567890123"}) {
			// The toast is reset so that each round reads only its own toast.
			ShadowToast.reset();
			((EditText) view(login, "typePwd")).setText(shortOrLong);
			click(login, "findaccountlogin");
			assertEquals("請確認密碼長度正確", ShadowToast.getTextOfLatestToast());
		}
		((EditText) view(login, "typePwd")).setText(pwd + "x");
		click(login, "findaccountlogin");
		awaitEvents(1);
		assertEquals("error 密碼錯誤", events.get(0));
		assertEquals("密碼錯誤", dialog());

		((EditText) view(login, "typePwd")).setText(pwd);
		click(login, "findaccountlogin");
		awaitEvents(2);
		assertEquals(6, prefs().getInt("LoginType", -1));
		assertEquals(uid, prefs().getString("Uid_0", "?"));
		// A successful recovery sets LoginType 6 and restores the uid, and the event carries the
		// token that was saved before the removal.
		assertEquals(prefs().getString("Guid_0", "?") + " " + token, events.get(1));
	}

	@Test
	public void autoLoginOnResumeBySavedType() {
		Screens.instantLogin("NAS");
		// Because SDK_LOGIN is already true, opening the login screen logs in again without a
		// click, using the saved LoginType.
		assertTrue(prefs().getBoolean("SDK_LOGIN", false));
		login();
		awaitEvents(1);
		assertEquals(prefs().getString("Guid_0", "?") + " " + prefs().getString("Token_0", "?"), events.get(0));
		assertEquals(3, prefs().getInt("LoginType", -1));

		// After a phone login, the next automatic login uses LoginType 7 and the keys with suffix
		// _7, and it repeats the phone login's event.
		phoneLogin("0911222333");
		awaitEvents(2);
		login();
		awaitEvents(3);
		assertEquals(events.get(1), events.get(2));
		assertEquals(prefs().getString("Guid_7", "?") + " " + prefs().getString("Token_7", "?"), events.get(2));
		assertEquals(7, prefs().getInt("LoginType", -1));
	}

	@Test
	public void facebookCancelThenSuccess() {
		// With no current access token, the Facebook button ends in a cancel dialog, leaves the
		// button enabled and sends no event.
		AccessToken.setCurrentAccessToken(null);
		sdk_login login = login();
		click(login, "btnFBLogin");
		assertEquals("取消", dialog());
		assertTrue(view(login, "btnFBLogin").isEnabled());
		assertTrue(events.isEmpty());
		// The current AccessToken is static, so the finally block clears it and it cannot leak
		// into other tests.
		try {
			AccessToken.setCurrentAccessToken(new AccessToken("fb-token", "fb-4711", "p@example.com"));
			// signed out between the sign-in and the profile request: the profile request fails
			view(login, "btnFBLogin").performClick();
			// runOneTask runs only the first posted step, the sign-in. The token is then cleared
			// before idle runs the profile request, and that request fails with the dialog below.
			shadowOf(Looper.getMainLooper()).runOneTask();
			AccessToken.setCurrentAccessToken(null);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("錯誤:Error validating access token: the session is invalid", dialog());
			assertTrue(view(login, "btnFBLogin").isEnabled());

			AccessToken.setCurrentAccessToken(new AccessToken("fb-token", "fb-4711", "p@example.com"));
			click(login, "btnFBLogin");
			awaitEvents(1);
		} finally {
			AccessToken.setCurrentAccessToken(null);
		}
		// A Facebook login saves LoginType 4 and FBID, and keeps its Guid and Token under keys
		// with no numeric suffix.
		assertEquals(4, prefs().getInt("LoginType", -1));
		assertEquals("fb-4711", prefs().getString("FBID", ""));
		assertTrue(prefs().getBoolean("SDK_LOGIN", false));
		assertEquals(prefs().getString("Guid", "?") + " " + prefs().getString("Token", "?"), events.get(0));
		assertTrue(login.isFinishing());
	}
}
