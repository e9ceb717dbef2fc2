/*
 * Runs the whole host flow in one Robolectric test. It starts PlatformServer, builds a
 * GameActivity and attaches an SdkDordeTor channel to it, then clicks through the login screens
 * until the channel reports a login. It then cycles the Activity's lifecycle so the channel sees a
 * stop and a resume. Next it plays a fixed sequence of engine calls through CCPlayer,
 * PluginInsight and ARLooper, and prints every call NativeEngine handed back and the channel's
 * reports after exit. Each next(...) takes the Activity the previous screen started, so the
 * screens must be visited in the order they open.
 */
package com.dordetor.example;

import static com.dordetor.softstarsdk.Screens.await;
import static com.dordetor.softstarsdk.Screens.click;
import static com.dordetor.softstarsdk.Screens.next;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dordetor.softstarsdk.InstantLogin;
import com.dordetor.softstarsdk.Screens;
import com.dordetor.softstarsdk.sdk_login;
import com.dordetor.standin.PlatformServer;
import com.netease.insightar.ARLooper;
import com.netease.neox.CCPlayer;
import com.netease.neox.NativeEngine;
import com.netease.neox.PluginInsight;
import com.netease.ntunisdk.SdkDordeTor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part, as the game and its engine play it: the server stand-in, a game Activity with
 * the UniSDK channel SdkDordeTor (init in debug mode, login by instant play, lifecycle passed on),
 * then the engine's video player and AR plug-in. Prints what the SDK shows and what the framework
 * and the engine receive. Run: mvn -B test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

	/** The game's Activity: passes its lifecycle and results on to the channel. */
	public static class GameActivity extends Activity {
		/**
		 * Assigned by the test only after setup(), so it is null through the first create and
		 * resume; onResume and onStop check for that.
		 */
		SdkDordeTor sdk;

		@Override
		protected void onResume() {
			super.onResume();
			if (sdk != null)
				sdk.sdkOnResume();
		}

		@Override
		protected void onStop() {
			super.onStop();
			if (sdk != null)
				sdk.sdkOnStop();
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			sdk.sdkOnActivityResult(requestCode, resultCode, data);
		}
	}

	private static void say(String line) {
		System.out.println("[game] " + line);
	}

	/** The texts a screen shows. */
	private static List<String> shows(View view, List<String> texts) {
		// Adds a TextView's text only when the view is shown and the text is non-empty, so hidden
		// labels and blank fields stay out. Recurses depth-first through ViewGroups in child
		// order, appending everything to the one list passed down.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
			texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				shows(((ViewGroup) view).getChildAt(i), texts);
		return texts;
	}

	private static void screen(Activity screen) {
		// Starts from the window's decor view, so the whole window is walked and not just the
		// content layout.
		say(screen.getClass().getSimpleName() + " shows " + shows(screen.getWindow().getDecorView(), new ArrayList<String>()));
	}

	@Test
	public void run() throws Exception {
		PlatformServer.start();
		// setup() runs create, start and resume before the channel exists, so that first onResume
		// reaches no channel.
		ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup();
		GameActivity game = controller.get();
		final SdkDordeTor sdk = new SdkDordeTor(game);
		game.sdk = sdk;
		// Set before init, so init runs with the debug property already in place.
		sdk.setPropInt("DEBUG_MODE", 1);
		sdk.init(code -> say("finishInit " + code));

		sdk.login();
		// The first sdk_login is the terms screen: its agree box is checked before its login
		// button starts the second sdk_login screen.
		sdk_login terms = next(game, sdk_login.class);
		screen(terms);
		((CheckBox) Screens.view(terms, "agree")).setChecked(true);
		click(terms, "login");
		sdk_login login = next(terms, sdk_login.class);
		screen(login);
		click(login, "btnSDKLogin");
		// Waits until the login screen has recorded a started Activity, so that next() has
		// something to take.
		await(() -> shadowOf(login).peekNextStartedActivity() != null);
		InstantLogin account = next(login, InstantLogin.class);
		screen(account);
		click(account, "btnSDKLogin");
		// Polls until the channel reports a login; uid and session are read only after that.
		await(() -> sdk.hasLogin());
		say("logged in as " + sdk.getLoginUid() + ", session " + sdk.getLoginSession());

		// Pause and stop, then restart, start and resume, so the channel gets sdkOnStop and then
		// sdkOnResume through GameActivity.
		controller.pause().stop();
		controller.restart().start().resume();
		// The server id reaches the channel as a JSON method call whose methodId names the action.
		sdk.extendFunc("{\"methodId\":\"setServerID\",\"serverID\":\"1\"}");

		// the engine's part
		NativeEngine.takeCalls();
		// One player handle through its whole life: handle and user info, then a live URL whose
		// vbr query lists two rates, a switch to the low rate, a seek, an update, then stop and
		// destroy.
		CCPlayer player = new CCPlayer(game);
		player.setHandle(1);
		player.setUserInfo(1001, "device-1");
		player.playLive("rtmp://live.example/room?vbr=high,low&width=640&height=360");
		player.setVbr("low");
		player.seekTo(1000);
		player.updateExternal();
		player.stop();
		player.onDestroy();

		// The AR session reads its config from a file path, so a 4 by 2 config is written into the
		// app's files directory first.
		File config = new File(game.getFilesDir(), "poster.json");
		FileOutputStream out = new FileOutputStream(config);
		out.write("{\"width\": 4, \"height\": 2}".getBytes("UTF-8"));
		out.close();
		PluginInsight ar = new PluginInsight();
		say("AR support " + ar.iarSupport(game));
		ar.onRegisterAppKey("appKey", "appSecret");
		ar.onStartARsession(game, config.getPath());
		ARLooper looper = new ARLooper();
		looper.startRepeating();
		// The Robolectric main looper is paused, so its clock is moved on by 100 ms to let the
		// repeating looper run before it is stopped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		looper.stopRepeating();
		ar.iarStop();
		// Lists, one line each, the calls the engine received from the player and the AR plug-in.
		for (String call : NativeEngine.takeCalls())
			say("engine received " + call);

		sdk.exit();
		// Read after exit, so the reports cover the whole run, exit included.
		say("framework received " + sdk.getReports());
	}
}
