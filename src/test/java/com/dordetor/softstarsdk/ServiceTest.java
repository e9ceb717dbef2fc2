/*
 * Runs the customer-service screen through Robolectric for a player who logged in as a guest and
 * then by phone. It waits for the empty-history text, fails a send while the server is offline,
 * and resends. It then opens the history list, expands the new entry and replies to it. Each step
 * waits with await, because every screen request finishes asynchronously.
 */
package com.dordetor.softstarsdk;

import static com.dordetor.softstarsdk.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Customer service (job 18). */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
	/**
	 * A phone-login player who also played as a guest on this device: every call, the reply
	 * included, must sign with the phone account's keys (LoginType 7).
	 */
	@Test
	public void reportListExpandAndReplyAsPhonePlayer() {
		Screens.instantLogin("NAS");
		// The number is the stored guest Uid_0 with 07 in front, so an eight-digit Uid_0 such as
		// 10000001 gives 0710000001.
		String phone = "07" + prefs().getString("Uid_0", "");
		phoneLogin(phone);
		assertEquals(7, prefs().getInt("LoginType", 0));

		sdk_service service = open(sdk_service.class, new Intent().putExtra("GAME_ID", "NAS").putExtra("server_id", "s1"));
		TextView none = view(service, "noHistory");
		await(() -> none.getVisibility() == View.VISIBLE);
		assertEquals("您尚未回報任何問題", none.getText().toString());

		((EditText) view(service, "edTitle")).setText("儲值未到帳");
		((EditText) view(service, "edContent")).setText("點數沒有入帳");
		// While offline the server closes connections unanswered. The finally brings it back
		// online even if the assertion fails, because the later steps use the same server.
		Screens.server().setOffline(true);
		try {
			assertEquals("錯誤:送出回報出現錯誤", dialogAfter(() -> click(service, "btnSend")));
		} finally {
			Screens.server().setOffline(false);
		}
		assertEquals("儲值未到帳", text(service, "edTitle")); // kept for another try
		assertEquals("點數沒有入帳", text(service, "edContent"));
		// Only the start of the text is compared, because the success message goes on with the new
		// entry's number.
		assertTrue(dialogAfter(() -> click(service, "btnSend")).startsWith("問題已送出"));

		click(service, "btnHistory");
		ExpandableListView list = view(service, "laptop_list");
		// Exactly one group is expected, because the failed send created no entry.
		await(() -> service.adapter.getGroupCount() == 1);
		View group = service.adapter.getGroupView(0, false, null, list);
		assertEquals("儲值未到帳", ((TextView) inside(group, "laptop")).getText().toString());

		list.performItemClick(group, 0, 0);
		await(() -> service.adapter.getChildrenCount(0) == 1);
		View child = service.adapter.getChildView(0, 0, true, null, list);
		assertEquals("點數沒有入帳", ((TextView) inside(child, "laptop")).getText().toString());

		inside(child, "btnReply").performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText("仍未收到");
		assertEquals("回覆已送出", dialogAfter(() -> ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()));
	}

	/**
	 * Resolves the id by name at run time, so views inside adapter-built rows can be found by
	 * their resource name.
	 */
	private static <T extends View> T inside(View parent, String id) {
		return parent.findViewById(parent.getResources().getIdentifier(id, "id", parent.getContext().getPackageName()));
	}
}
