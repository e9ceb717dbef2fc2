/*
 * Checks on Robolectric's paused main looper that ARLooper calls the engine once every 30 ms and
 * that a second start adds no second chain. It also checks that a stop lets only the
 * already-queued update run, and that the looper repeats again after a restart.
 */
package com.netease.insightar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.netease.neox.NativeEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/** Job 29: ARLooper updates the engine every 30 ms until stopped. */
@RunWith(RobolectricTestRunner.class)
public class ARLooperTest {
	@Test
	public void updatesUntilStopped() {
		// Drains calls left over from earlier tests.
		NativeEngine.takeCalls();
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		ARLooper looper = new ARLooper();
		looper.startRepeating();
		looper.startRepeating(); // already repeating: no second chain
		// 29 ms stops one short of the first tick; 61 ms more makes 90 ms, with ticks at 30, 60
		// and 90.
		main.idleFor(Duration.ofMillis(29));
		assertEquals(0, NativeEngine.takeCalls().length);
		main.idleFor(Duration.ofMillis(61));
		assertEquals(3, NativeEngine.takeCalls().length);
		looper.stopRepeating();
		main.idleFor(Duration.ofMillis(300));
		// only the update already queued runs
		assertArrayEquals(new String[] {"onARLooperUpdate"}, NativeEngine.takeCalls());
		looper.startRepeating(); // a restart after a stop repeats again
		main.idleFor(Duration.ofMillis(90));
		assertEquals(3, NativeEngine.takeCalls().length);
	}
}
