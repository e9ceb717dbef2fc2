/*
 * Follows a phone login from sdk_login's phone button to a finished PhoneLogin screen. It checks
 * that a two-digit number is rejected on the device, that the verify button counts down after a
 * code is sent, that a wrong code gives an error event and a dialog, and that the right code, read
 * back from PlatformServer, logs in with LoginType 7.
 */
package com.dordetor.softstarsdk;

import static com.dordetor.softstarsdk.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;

/** Phone login from sdk_login's phone button (job 13). */
@RunWith(RobolectricTestRunner.class)
public class PhoneLoginTest {
	@Test
	public void phoneLoginWithCode() {
		Screens.server();
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		dordetorCoreKit kit = new dordetorCoreKit(game, "NAS_G");
		final List<String> events = LoginTest.events(kit);
		prefs().edit().putBoolean("firstRun", false).commit();
		kit.sdk_login();
		sdk_login login = next(game, sdk_login.class);
		assertEquals(View.VISIBLE, view(login, "btnPhoneLogin").getVisibility());
		click(login, "btnPhoneLogin");
		PhoneLogin screen = next(login, PhoneLogin.class);

		type(screen, "phonefield", "12");
		click(screen, "verify");
		// A two-digit number is refused with a dialog; the test waits for it, since it may show up
		// after the click has returned.
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("請輸入正確的手機號碼", dialog());

		String phone = "0987654321";
		sendCode(screen, phone);
		Button verify = view(screen, "verify");
		// The countdown starts at "119s" with the button not clickable; after 10 seconds of looper
		// time it reads "109s", one step per second.
		assertEquals("119s", verify.getText().toString());
		assertFalse(verify.isClickable());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals("109s", verify.getText().toString());

		String code = Screens.server().phoneCode(phone);
		// Adding a digit to the real code makes it wrong, so the login fails.
		type(screen, "typeverification", code + "9");
		click(screen, "phonelogin");
		await(() -> events.size() == 1);
		assertEquals("error 驗證碼錯誤", events.get(0));
		assertEquals("驗證碼錯誤", dialog());

		type(screen, "typeverification", code);
		click(screen, "phonelogin");
		await(() -> events.size() == 2);
		assertEquals(7, prefs().getInt("LoginType", -1));
		// A phone account is saved under the keys with suffix _7, and its guid starts with "G.".
		assertTrue(prefs().getString("Guid_7", "").startsWith("G."));
		assertEquals(prefs().getString("Guid_7", "?") + " " + prefs().getString("Token_7", "?"), events.get(1));
		assertTrue(screen.isFinishing());
	}
}
