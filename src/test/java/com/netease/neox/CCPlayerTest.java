/*
 * Plays a live stream and then on-demand videos through CCPlayer, and checks which engine natives
 * each step fires for handle 7. The URLs' query fields set what the player reports: the rate list,
 * size, free flag and duration. expect drains NativeEngine's recorded calls, so each check sees
 * only the calls made since the previous one.
 */
package com.netease.neox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 27: the engine drives CCPlayer; player events reach the engine's natives by handle. */
@RunWith(RobolectricTestRunner.class)
public class CCPlayerTest {
	private static final String LIVE = "rtmp://live.example/room?vbr=high,low&width=640&height=360&free=1";

	private static void expect(String... calls) {
		assertArrayEquals(calls, NativeEngine.takeCalls());
	}

	@Test
	public void playsLiveAndOnDemand() {
		NativeEngine.takeCalls();
		CCPlayer player = new CCPlayer(Robolectric.buildActivity(Activity.class).get());
		player.setHandle(7);
		player.setUserInfo(1, "device-1");
		player.enableFreeFlow(true);
		player.playLive(LIVE);
		expect("nativeOnGetVbrList handle=7 cur=high list=high,low", "nativeOnFreeFlow handle=7 free=1",
				"nativeOnVideoReady handle=7");
		assertEquals(640, player.getWidth());
		assertEquals(360, player.getHeight());

		player.setVbr("low"); // restarts the live play at the new rate
		// Changing the rate reports stats for the old rate, high, then lists the rates again with
		// low as current.
		expect("nativeOnReportStat handle=7 extra=" + LIVE + " vbr=high position=0",
				"nativeOnGetVbrList handle=7 cur=low list=high,low", "nativeOnFreeFlow handle=7 free=1");
		player.pause();
		player.resume();
		player.seekTo(500);
		player.setVolume(0.5f);
		player.updateExternal();
		expect("nativeOnSeekComplete handle=7");
		// 540 is the 500 seek plus the 40 that one updateExternal is expected to add.
		assertEquals(540, player.getCurrentPosition());
		player.stop();
		assertEquals(0, player.getDuration());

		player.playVOD("");
		player.pause(); // the refused player was never prepared
		expect("nativeOnError handle=7", "nativeOnError handle=7");

		player.playVOD("http://vod.example/a.mp4?duration=80&width=320&height=240");
		player.updateExternal();
		assertEquals(40, player.getCurrentPosition());
		assertEquals(80, player.getDuration());
		player.updateExternal();
		// A second update reaches the 80 duration, so completion fires.
		expect("nativeOnVideoComplete handle=7");
		player.destroy();
		expect();
	}
}
