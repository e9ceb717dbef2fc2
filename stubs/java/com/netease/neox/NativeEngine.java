// Stand-in for the game engine's native side: loads libneox (stubs/native/neox.c), which receives the plug-ins' native calls.
package com.netease.neox;

public class NativeEngine {
	static {
		System.loadLibrary("neox");
	}

	/** The native calls received since the last take, one line each ("nativeOnVideoReady handle=7"); clears them. */
	public static native String[] takeCalls();
}
