/*
 * Runs an AR session through PluginInsight from a poster config the test writes. It checks the
 * tracking and anchor calls that reach NativeEngine, the one-session-at-a-time rule, the hit-test
 * array layout, the texture handle buffer and reset. iarStop sits in a finally, because a session
 * left running would make the last construction throw.
 */
package com.netease.neox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import com.netease.insightar.InsightARSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** Job 28: the engine drives an AR session through PluginInsight. */
@RunWith(RobolectricTestRunner.class)
public class PluginInsightTest {
	@Test
	public void sessionReportsToEngine() throws Exception {
		NativeEngine.takeCalls();
		Context context = RuntimeEnvironment.getApplication();
		File config = new File(context.getFilesDir(), "poster.json");
		FileOutputStream out = new FileOutputStream(config);
		out.write("{\"width\": 4, \"height\": 2}".getBytes("UTF-8"));
		out.close();

		PluginInsight plugin = new PluginInsight();
		assertEquals(1, plugin.iarSupport(context));
		plugin.onRegisterAppKey("appKey", "appSecret");
		plugin.onStartARsession(context, config.getPath());
		try {
			assertArrayEquals(new String[] {
					"nativeonTracking state=1 reason=0 width=4 height=2 bytes=32 quaternion=0,0,0,1 center=0,0,0",
					"nativeonAnchorAdded identifier=poster type=2 alignment=0 isValid=1"
							+ " transform=1,0,0,0,0,1,0,0,0,0,1,0,0,0,0,1 rotation=0,0,0,0 center=0,0,0,1 extent=1,0.5,0,0" },
					NativeEngine.takeCalls());
			try {
				new InsightARSession();
				fail("a second session while one runs");
			} catch (IllegalAccessError expected) {
			}

			// identifier chars (128), type, alignment, isValid, transform, center, rotation, extent
			int[] hit = plugin.iarGetLastHitTest(0.25f, 0.5f);
			// 128 identifier chars, plus 3 flags, plus 16 transform, plus 4 each for center,
			// rotation and extent gives 159. So the transform starts at 131 and the center at 147.
			assertEquals(159, hit.length);
			assertEquals("poster", new String(new char[] {(char) hit[0], (char) hit[1], (char) hit[2],
					(char) hit[3], (char) hit[4], (char) hit[5]}));
			assertEquals(0, hit[6]);
			assertEquals(0, hit[128]);
			assertEquals(1, hit[130]);
			// Floats come back multiplied by 1000: the transform's 1 is 1000, and its entries 12
			// and 13 carry the hit point 0.25, 0.5 as 250 and 500.
			assertEquals(1000, hit[131]);
			assertEquals(250, hit[131 + 12]);
			assertEquals(500, hit[131 + 13]);
			assertEquals(250, hit[147]);
			assertEquals(1000, hit[150]);

			// 32 bytes, matching bytes=32 in the tracking call.
			assertEquals(32, plugin.getVideoTextureHandles().remaining());
			plugin.iarReset("poster");
			assertArrayEquals(new String[] {
					"nativeonTracking state=0 reason=0 width=4 height=2 bytes=32 quaternion=0,0,0,1 center=0,0,0" },
					NativeEngine.takeCalls());
		} finally {
			plugin.iarStop();
		}
		new InsightARSession(); // allowed again once stopped
	}
}
