/*
 * Opens the news, fans, reward and Hami pages directly, with the extras the floating menu puts on
 * their intents, against the PlatformServer started before each test. Web pages are checked
 * through the URL that the shadow WebView loaded last. Each test also covers a failure path: an
 * offline server, a refused login or an empty server id. The reward test then logs in, switches
 * events in the spinner, claims a serial and copies it to the clipboard.
 */
package com.dordetor.softstarsdk;

import static com.dordetor.softstarsdk.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** News and fan pages, rewards, Hami page (jobs 20 to 22), opened with the floating menu's extras. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {

	@Before
	public void start() {
		Screens.server();
	}

	private static String loaded(Activity page, String webView) {
		WebView web = view(page, webView);
		// The URL is loaded only after the server answers, so this waits for a loaded URL before
		// returning it.
		await(() -> shadowOf(web).getLastLoadedUrl() != null);
		return shadowOf(web).getLastLoadedUrl();
	}

	@Test
	public void newsAndFansPagesLoadTheServersUrl() {
		Intent news = new Intent().putExtra("GAME_ID", "NAS");
		// Adding the "fansflag" extra switches NewsPage from the news path to the fans path for
		// the same game.
		assertTrue(loaded(open(NewsPage.class, news), "webViewpage").endsWith(".example/pages/news/NAS"));
		Intent fans = new Intent().putExtra("GAME_ID", "NAS").putExtra("fansflag", "fansflag");
		assertTrue(loaded(open(NewsPage.class, fans), "webViewpage").endsWith(".example/pages/fans/NAS"));

		// no answer: the loading dialog closes and the page says so
		Screens.server().setOffline(true);
		try {
			NewsPage down = open(NewsPage.class, news);
			await(() -> "讀取最新消息頁面失敗".equals(Screens.toast()));
			// A failed load shows a toast and also closes the page's progress dialog.
			assertFalse(down.progressDialog.isShowing());
			down = open(NewsPage.class, fans);
			await(() -> "讀取粉絲團頁面失敗".equals(Screens.toast()));
			assertFalse(down.progressDialog.isShowing());
		} finally {
			Screens.server().setOffline(false);
		}
	}

	@Test
	public void rewardsListSerialAndCopy() {
		Intent intent = new Intent().putExtra("GAME_ID", "NAS").putExtra("server_id", "s1");
		RewardPage refused = open(RewardPage.class, intent);
		// Without a login the server refuses, and the refusal dialog is shown.
		awaitDialog("帳號或登入憑證錯誤，請重新登入");
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		click(refused, "btnGetcode"); // no event to ask for: nothing happens
		// assertSame shows that clicking btnGetcode on the refused page opened no new dialog.
		assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());

		Screens.instantLogin("NAS");
		RewardPage page = open(RewardPage.class, intent);
		Spinner events = view(page, "rewardspinner");
		TextView memo = view(page, "Content");
		// Both the event list and the memo of the selected event come from server answers, so the
		// test waits for both.
		await(() -> events.getAdapter() != null && memo.length() > 0);
		assertEquals(2, events.getCount());
		assertEquals("新帳號限領一次，序號請於遊戲內兌換", memo.getText().toString());
		events.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("NAS 綁定禮包", events.getSelectedItem());
		assertEquals("綁定帳號後領取，每帳號一組序號", memo.getText().toString());

		TextView serial = view(page, "serialNumber");
		click(page, "btnGetcode");
		awaitDialog("領取成功，請於遊戲內輸入序號");
		// The serial is checked only by its form, three groups of four word characters joined by
		// hyphens.
		assertTrue(serial.getText().toString().matches("\\w{4}-\\w{4}-\\w{4}"));
		click(page, "btnCopycode");
		ClipboardManager clip = (ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(serial.getText().toString(), clip.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void hamiPageOfTheServerOrTheServersRefusal() {
		Intent intent = new Intent().putExtra("GAME_ID", "NAS").putExtra("server_id", "s1");
		assertTrue(loaded(open(HamiWebview.class, intent), "hamiWebView").endsWith(".example/pages/hami/NAS/s1"));
		// putExtra changes the same intent, so this opens the page with an empty server_id, which
		// gives a toast instead of a page.
		open(HamiWebview.class, intent.putExtra("server_id", ""));
		await(() -> "請先選擇伺服器".equals(Screens.toast()));
	}
}
