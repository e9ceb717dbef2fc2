/*
 * Runs dordetorCoreKit.sdk_buy for in-game Google payments and for the web store page. kit(payTag)
 * builds a game and a kit whose id ends in the pay tag, sets a server and a character name, and
 * collects every payment result string that reaches the game. result() waits for the next of these
 * and parses it as JSON. Purchases are preset on IabHelper before buying. A verified payment
 * reports auth "1", shows the server's desc in a dialog and leaves no matching row in
 * PaymentDbHelper; a cancelled one reports auth "0" and finishes its screen.
 */
package com.dordetor.softstarsdk;

import static com.dordetor.softstarsdk.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.Purchase;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** In-game payment and the web store (jobs 23, 24), opened by the kit's sdk_buy. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
	private Activity game;
	private dordetorCoreKit kit;
	/**
	 * Filled by the kit's buy callback in arrival order; result() removes from the front, so each
	 * call uses up exactly one result.
	 */
	private final List<String> results = new ArrayList<String>();

	@Before
	public void start() {
		Screens.server();
	}

	private void kit(String payTag) {
		game = Robolectric.buildActivity(Activity.class).setup().get();
		kit = new dordetorCoreKit(game, "NAS_" + payTag);
		kit.setServerID("s1");
		kit.setChaname("Hero");
		kit.setOnBuyEvent(results::add);
	}

	private <T extends Activity> T buy(String pid, Class<T> screen) {
		kit.sdk_buy(pid);
		// sdk_buy starts the payment screen from the game, and next fails unless that screen is of
		// the expected class.
		return Screens.next(game, screen);
	}

	/** The next SDK_PAYMENT_RESULT the kit hands the game. */
	private JSONObject result() throws Exception {
		await(() -> !results.isEmpty());
		return new JSONObject(results.remove(0));
	}

	/** Verified: the server's text is shown and no purchase is kept. */
	private void assertVerified(Activity screen) throws Exception {
		JSONObject r = result();
		assertEquals("1", r.getString("auth"));
		awaitDialog(r.getString("desc"));
		// A count of zero from queryPayment("payid") means the verified purchase was not kept for
		// another try.
		assertEquals(0, new PaymentDbHelper(screen).queryPayment("payid").getCount());
	}

	private static void purchase(String sku) {
		// The order id and token are built from the sku: nas.point90 gives "GPA.nas.point90" and
		// "tok-nas.point90", priced NT$30 in TWD.
		IabHelper.setPurchase(new Purchase("GPA." + sku, "com.dordetor.softstarsdk", sku, "tok-" + sku), "NT$30", "TWD");
	}

	@Test
	public void googlePurchaseCancelledThenVerified() throws Exception {
		Screens.instantLogin("NAS");
		kit("G");
		IngamePayment pay = buy("nas.point90", IngamePayment.class);
		// No purchase is preset for this first buy, so it reports auth "0" and the payment screen
		// finishes.
		assertEquals("0", result().getString("auth"));
		assertTrue(pay.isFinishing());

		purchase("nas.point90");
		assertVerified(buy("nas.point90", IngamePayment.class));
	}

	@Test
	public void keptPurchaseVerifiedOnNextPayment() throws Exception {
		Screens.instantLogin("NAS");
		kit("G");
		// paid earlier, its verification interrupted; the billing stand-in holds no purchase now
		new PaymentDbHelper(game).insertPayment(game.getPackageName(), "GPA.1", "tok-1", "nas.point150", "0");
		assertVerified(buy("nas.point150", IngamePayment.class));
	}

	@Test
	public void refusalShownThenTagAPaid() throws Exception {
		kit("A");
		// Pay tag A with no account logged in gets the server's refusal dialog; after logging in,
		// the same kit's buy succeeds.
		buy("nas.point30", IngamePayment.class);
		awaitDialog("查無此帳號");

		Screens.instantLogin("NAS");
		buy("nas.point30", IngamePayment.class);
		JSONObject r = result();
		assertEquals("1", r.getString("auth"));
		awaitDialog(r.getString("desc"));
	}

	/** The results the store page's buttons hand objResult.showResult, in page order. */
	private static List<String> buttons(WebView web) throws Exception {
		List<String> list = new ArrayList<String>();
		// Downloads the loaded page again and collects the argument of every showResult('...')
		// call, in page order; a page with none gives an empty list.
		try (InputStream in = new URL(shadowOf(web).getLastLoadedUrl()).openStream()) {
			Matcher m = Pattern.compile("showResult\\('([^']+)'\\)").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			while (m.find())
				list.add(m.group(1));
		}
		return list;
	}

	private static void press(dordetorPayment store, String button) {
		WebView web = Screens.view(store, "webView");
		((dordetorPayment.PayResultBridge) shadowOf(web).getJavascriptInterface("objResult")).showResult(button);
	}

	@Test
	public void storePageReportsThroughItsBridge() throws Exception {
		kit("G");
		// A null product id opens the dordetorPayment store page instead of IngamePayment.
		dordetorPayment store = buy(null, dordetorPayment.class);
		press(store, buttons(Screens.view(store, "webView")).get(0));
		awaitDialog("帳號或登入憑證錯誤，請重新登入");

		Screens.instantLogin("NAS");
		store = buy(null, dordetorPayment.class);
		WebView web = Screens.view(store, "webView");
		Uri url = Uri.parse(shadowOf(web).getLastLoadedUrl());
		assertTrue(url.getHost().endsWith("payment.example"));
		assertEquals("/mobile_main/index/", url.getPath());
		assertEquals(Screens.prefs().getString("Uid_0", "?"), url.getQueryParameter("Uid"));
		assertEquals("NAS", url.getQueryParameter("GameID"));
		// The store URL carries the saved uid, the game id and a 32 character sign.
		assertEquals(32, url.getQueryParameter("sign").length());
		List<String> products = buttons(web); // 60 and 300 points, each with its order
		assertEquals(2, products.size());
		// The first button's product has no preset purchase, so it reports auth "0" and the store
		// finishes.
		press(store, products.get(0));
		assertEquals("0", result().getString("auth"));
		assertTrue(store.isFinishing());

		purchase("nas.point300");
		store = buy(null, dordetorPayment.class);
		// The second button is pressed with nas.point300 preset, so that purchase is verified.
		press(store, buttons(Screens.view(store, "webView")).get(1));
		assertVerified(store);
	}
}
