/*
 * Static helpers that all the tests share. Screens are driven through Robolectric: open builds an
 * activity from an intent, next opens the activity another one started after checking its class,
 * and view, click, text and type find views by resource name in the screen's package. Ion delivers
 * server answers on the main looper, so await keeps running that looper until a condition holds,
 * and dialogAfter and awaitDialog are built on it. game, instantLogin, sendCode and phoneLogin set
 * up earlier state (kit settings, a logged-in account, a phone account) that later steps read from
 * the "Preference" shared preferences.
 */
package com.dordetor.softstarsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;


import com.dordetor.standin.PlatformServer;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.ion.Ion;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/** Test helpers: the server stand-in, the main looper, screens the SDK opens, its dialogs. */
public final class Screens {

	public static PlatformServer server() {
		// Every test calls this before it talks to the SDK, and phoneLogin calls it again to read
		// the sent code.
		return PlatformServer.start();
	}

	/**
	 * Runs the main looper until the condition holds (Ion answers there), 20 s at most on a clock that a time sync can't move.
	 * Each round also posts an empty task to Ion's network thread: its selector can sleep through a wakeup that comes
	 * just before it selects, and a queued step of a request (a resolved address, say) would then wait for the timeout.
	 */
	public static void await(BooleanSupplier done) {
		AsyncServer network = Ion.getDefault(RuntimeEnvironment.getApplication()).getServer();
		// 20 seconds written in nanoseconds, measured from the call.
		long end = System.nanoTime() + 20_000_000_000L;
		while (true) {
			// The empty task wakes Ion's network thread on every round, as the comment above
			// explains.
			network.post(() -> {});
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			// Subtracting instead of comparing the two values directly stays correct even if
			// nanoTime wraps around.
			if (System.nanoTime() - end > 0)
				throw new AssertionError("timed out; last dialog: " + (ShadowAlertDialog.getLatestAlertDialog() == null ? null : dialog()) + ", last toast: " + toast());
			try {
				// The 20 ms pause gives the network thread time to answer between rounds of the
				// looper.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	public static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("Preference", Context.MODE_PRIVATE);
	}

	public static <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Opens the screen that {@code from} started last, which must be {@code screen}. */
	public static <T extends Activity> T next(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// getNextStartedActivity takes the intent off the queue, so a screen can be followed only
		// once; a missing intent or a wrong class fails with both names in the message.
		if (intent == null || !screen.getName().equals(intent.getComponent().getClassName()))
			throw new AssertionError("expected " + screen.getSimpleName() + ", started " + intent);
		return open(screen, intent);
	}

	public static <T extends View> T view(Activity screen, String id) {
		// The cast to T is not checked here, so a wrong view type fails with a ClassCastException
		// in the caller.
		return screen.findViewById(screen.getResources().getIdentifier(id, "id", screen.getPackageName()));
	}

	public static void click(Activity screen, String id) {
		view(screen, id).performClick();
		// Idling the looper after the click lets handlers the click posted run before the caller
		// goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static String text(Activity screen, String id) {
		return ((TextView) view(screen, id)).getText().toString();
	}

	public static void type(Activity screen, String id, String text) {
		((EditText) view(screen, id)).setText(text);
	}

	/** The latest alert dialog's message. */
	public static String dialog() {
		// String.valueOf turns a null message into "null" instead of throwing.
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/** Runs the action and waits for the alert dialog it leads to (progress dialogs aside); returns its message. */
	public static String dialogAfter(Runnable action) {
		// The dialog shown before the action is remembered, so an old message is never returned;
		// ProgressDialog extends AlertDialog and is skipped.
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		action.run();
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return dialog();
	}

	/** Waits until the latest alert dialog shows this text (the answer may arrive while a screen opens). */
	public static void awaitDialog(String text) {
		await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && text.equals(dialog()));
	}

	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** A game with its kit settings, as SdkDordeTor's kit leaves them, and no first-run terms. */
	public static void game(String gameId) {
		// The kit is built only to store its settings; the activity is not kept.
		new dordetorCoreKit(Robolectric.buildActivity(Activity.class).setup().get(), gameId + "_G");
		prefs().edit().putBoolean("firstRun", false).commit();
	}

	/** A new instant-play account logged in through sdk_login and InstantLogin. */
	public static void instantLogin(String gameId) {
		server();
		game(gameId);
		Intent intent = new Intent().putExtra("GAME_ID", gameId);
		sdk_login login = open(sdk_login.class, intent);
		click(login, "btnSDKLogin");
		// Ends when InstantLogin was started for a new account or the login finished for a known
		// one. The check takes the started intent off the queue, so InstantLogin is not opened
		// here.
		await(() -> shadowOf(login).getNextStartedActivity() != null || login.isFinishing());
	}

	/** Sends a code to the phone and waits for the countdown to start. */
	public static void sendCode(PhoneLogin screen, String phone) {
		type(screen, "phonefield", phone);
		click(screen, "verify");
		// The button's label ends in "s" once the countdown has started, which shows the code was
		// sent.
		await(() -> ((Button) view(screen, "verify")).getText().toString().endsWith("s"));
	}

	/** A phone login on PhoneLogin as sdk_login opens it (kit settings already made). */
	public static void phoneLogin(String phone) {
		// The game id goes in the "GameID" extra here, not "GAME_ID", and it is always NAS,
		// whatever game() was called with.
		PhoneLogin screen = open(PhoneLogin.class, new Intent().putExtra("GameID", "NAS"));
		sendCode(screen, phone);
		type(screen, "typeverification", server().phoneCode(phone));
		click(screen, "phonelogin");
		// The screen finishes only when the login has succeeded.
		await(screen::isFinishing);
	}
}
