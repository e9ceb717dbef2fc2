/*
 * Robolectric tests that drive the account screens through their views after an instant login has
 * filled the Preference file. They cover binding a guest to a phone and to Facebook, what
 * AccountManager shows, and how its logout behaves for a NAF guest. A last test changes the
 * password and then checks that recovery login accepts only the new one. The current Facebook
 * token is static, so it is cleared after each test.
 */
package com.dordetor.softstarsdk;

import static com.dordetor.softstarsdk.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.facebook.AccessToken;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Account screens: phone and Facebook bind, account manager, change password (jobs 14 to 17). */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	@After
	public void signOut() {
		AccessToken.setCurrentAccessToken(null);
	}

	/**
	 * Counts the logout broadcasts with LogOut set to Success that this test's application has
	 * recorded so far.
	 */
	private static long logouts() {
		return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(i -> "com.dordetorSDK.SDK_LOOUT".equals(i.getAction()) && "Success".equals(i.getStringExtra("LogOut")))
				.count();
	}

	/** AccountBind's phone button, a code sent to the phone, bind; returns the dialog's message. */
	private static String bindPhone(String phone) {
		// The phone button must start PhoneLogin with the Bind flag set. The verification code is
		// read from the test server for that phone, and the helper returns the message of the
		// dialog the bind click opens.
		AccountBind bind = open(AccountBind.class, new Intent());
		assertEquals(View.VISIBLE, view(bind, "btnPhonebind").getVisibility());
		click(bind, "btnPhonebind");
		assertTrue(shadowOf(bind).peekNextStartedActivity().getBooleanExtra("Bind", false));
		PhoneLogin phone1 = next(bind, PhoneLogin.class);
		sendCode(phone1, phone);
		type(phone1, "typeverification", Screens.server().phoneCode(phone));
		return dialogAfter(() -> click(phone1, "phonelogin"));
	}

	@Test
	public void phoneBindSavesTheBoundStateOnce() {
		Screens.instantLogin("NAS");
		// The number is the guest's uid with a 09 prefix.
		String phone = "09" + prefs().getString("Uid_0", "");
		assertEquals("手機門號綁定成功", bindPhone(phone));
		assertEquals("1", prefs().getString("AccWSGFlag", ""));
		assertEquals(phone, prefs().getString("SGAccID", ""));

		AccountManager manager = open(AccountManager.class, new Intent());
		// Once bound, the manager names the bind type and hides the bind and change-password
		// buttons, leaving only logout.
		assertEquals("已綁定(MobilePhone)", text(manager, "logintype"));
		assertEquals(View.INVISIBLE, view(manager, "bindaccount").getVisibility());
		assertEquals(View.INVISIBLE, view(manager, "changepwd").getVisibility());
		assertEquals(View.VISIBLE, view(manager, "logout").getVisibility());

		// A second bind from the same account, even with a different number, gets the
		// already-bound message.
		assertEquals("此帳號已綁定", bindPhone("08" + prefs().getString("Uid_0", "")));
	}

	@Test
	public void facebookBindCancelsThenBinds() {
		Screens.instantLogin("NAS");
		AccountBind bind = open(AccountBind.class, new Intent());
		// The first click runs with no current Facebook token and must end in the cancel dialog;
		// after a token is set, the second click binds.
		assertEquals("取消", dialogAfter(() -> click(bind, "btnFBbind")));

		String fbId = "fb" + prefs().getString("Uid_0", "");
		AccessToken.setCurrentAccessToken(new AccessToken("fb-token", fbId, fbId + "@mail.example"));
		assertEquals("Facebook綁定成功", dialogAfter(() -> click(bind, "btnFBbind")));
		assertEquals("1", prefs().getString("AccWSGFlag", ""));
		assertEquals(fbId, prefs().getString("SGAccID", ""));
		// The bind also stores the partner name alongside the bound flag and account id.
		assertEquals("FaceBook", prefs().getString("PartnerName", ""));
	}

	@Test
	public void accountManagerShowsTheAccountAndWarnsNafGuestsOnLogout() {
		// An NAF guest, whose logout shows a warning before anything is sent.
		Screens.instantLogin("NAF");
		AccountManager manager = open(AccountManager.class, new Intent());
		assertEquals(prefs().getString("Uid_0", "?"), text(manager, "UID"));
		assertEquals(prefs().getString("CreateDate_0", "?"), text(manager, "createdate"));
		assertEquals(prefs().getString("LastLogin_0", "?"), text(manager, "lastlogin"));
		assertEquals("未綁定", text(manager, "logintype"));
		assertEquals(View.VISIBLE, view(manager, "logout").getVisibility());
		// The manager is opened again before each click, so every click starts from a new manager
		// screen.
		click(manager, "bindaccount");
		next(manager, AccountBind.class);
		manager = open(AccountManager.class, new Intent());
		click(manager, "changepwd");
		next(manager, ChangePwd.class);

		manager = open(AccountManager.class, new Intent());
		click(manager, "logout");
		// The logout click only shows the warning; the count stays 0 until its negative button is
		// pressed.
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(manager.getString(manager.getResources().getIdentifier("logoutwarning", "string", manager.getPackageName())),
				String.valueOf(shadowOf(warning).getMessage()));
		assertEquals(0, logouts());
		warning.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Runs the main looper's pending work so that the button's effects, the broadcast
		// included, happen before the count is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, logouts());
		// The default of true makes a missing SDK_LOGIN key fail this check; logout must store
		// false and finish the manager.
		assertTrue(!prefs().getBoolean("SDK_LOGIN", true) && manager.isFinishing());
	}

	@Test
	public void changePasswordChecksThenTheRecoveryLoginTakesTheNewOne() {
		Screens.instantLogin("NAS");
		String uid = prefs().getString("Uid_0", ""), old = prefs().getString("RecoveryID_0", "");
		ChangePwd change = open(ChangePwd.class, new Intent());
		type(change, "oldPwd", old);
		// "abc" has 3 characters, under the 6 minimum, so only the toast appears and sendChange is
		// never reached.
		type(change, "newPwd", "abc");
		click(change, "confirm");
		assertEquals("請確認密碼長度正確", Screens.toast());
		type(change, "oldPwd", "wrong-pw");
		type(change, "newPwd", "newpass1");
		// A valid new password with a wrong old one reaches the server, whose desc text comes back
		// in the dialog.
		assertEquals("舊密碼錯誤", dialogAfter(() -> click(change, "confirm")));
		type(change, "oldPwd", old);
		assertEquals("密碼修改成功", dialogAfter(() -> click(change, "confirm")));

		prefs().edit().putBoolean("SDK_LOGIN", false).commit(); // logged out: no auto login
		sdk_login login = open(sdk_login.class, new Intent().putExtra("GAME_ID", "NAS"));
		click(login, "btnRecover");
		type(login, "typeAccount", uid);
		type(login, "typePwd", old);
		// Recovery login takes the uid as the account. The old password is refused now, and the
		// new one logs in.
		assertEquals("密碼錯誤", dialogAfter(() -> click(login, "findaccountlogin")));
		type(login, "typePwd", "newpass1");
		click(login, "findaccountlogin");
		// The login screen finishes itself when the login completes, and the stored LoginType is
		// then 6.
		await(login::isFinishing);
		assertEquals(6, prefs().getInt("LoginType", 0));
	}
}
