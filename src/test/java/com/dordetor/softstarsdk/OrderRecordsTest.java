/*
 * Checks the order records screen before and after one paid order. After an instant-play login,
 * opening the records first ends in a dialog saying there are none. Then a Google Play purchase is
 * preset on IabHelper, and IngamePayment is opened with the extras a game's purchase would carry.
 * Once its success dialog shows, the records list holds exactly one row for that order.
 */
package com.dordetor.softstarsdk;

import static com.dordetor.softstarsdk.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Order records (job 19). */
@RunWith(RobolectricTestRunner.class)
public class OrderRecordsTest {

	/**
	 * Looks up the view id by name in the row's own context package, because a list row is not an
	 * Activity and Screens.view cannot be used.
	 */
	private static String text(View row, String id) {
		return ((TextView) row.findViewById(row.getResources().getIdentifier(id, "id", row.getContext().getPackageName())))
				.getText().toString();
	}

	@Test
	public void noOrdersThenThePaidOrder() {
		Screens.instantLogin("NAS");
		Intent records = new Intent().putExtra("GAME_ID", "NAS");
		assertEquals("查無儲值紀錄", dialogAfter(() -> open(OrderRecords.class, records)));

		// as dordetorCoreKit.sdk_buy opens the payment
		IabHelper.setPurchase(new Purchase("GPA.19", "com.dordetor.softstarsdk", "nas.point60", "tok-19"), "NT$30", "TWD");
		assertTrue(dialogAfter(() -> open(IngamePayment.class, new Intent().putExtra("GAME_ID", "NAS")
				.putExtra("PayTag", "G").putExtra("server_id", "s9").putExtra("chaname", "Hero")
				.putExtra("item_id", "nas.point60"))).startsWith("儲值成功"));

		OrderRecords screen = open(OrderRecords.class, records);
		ListView list = view(screen, "orderList");
		// The adapter is set only after the server answers, so its presence marks the records as
		// loaded.
		await(() -> list.getAdapter() != null);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertTrue(text(row, "orderNumber").startsWith("NAS"));
		// The amount and server in the row match the nas.point60 item and the server_id "s9" sent
		// with the payment.
		assertEquals("60", text(row, "orderAmount"));
		assertEquals("s9", text(row, "orderServername"));
		assertTrue(!text(row, "orderDate").isEmpty());
	}
}
