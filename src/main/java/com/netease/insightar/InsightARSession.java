/*
 * Wraps the native engine so that only one session runs at a time. iarInit registers a listener,
 * starts the engine and sets the static running flag. The private on... handlers cache results and
 * forward events to every registered OnInsightARCallback. The flag is shared by all instances, so
 * no new session can be built until iarStop clears it. iarStop also drops the cached result and
 * every listener. lastResult holds the latest tracking result and backs iarGetVideoTextureHandles.
 */
package com.netease.insightar;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.netease.insightar.ar.InsightARAnchorData;
import com.netease.insightar.ar.InsightARCameraBuffer;
import com.netease.insightar.ar.InsightARError;
import com.netease.insightar.ar.InsightARResult;
import com.netease.insightar.callback.OnInsightARCallback;
import com.netease.insightar.utils.LogUtil;

import java.nio.FloatBuffer;
import java.util.ArrayList;

public class InsightARSession {

	private static final String TAG = InsightARSession.class.getSimpleName();

	static {
		// Runs when the class initializes, so the native methods are bound before any instance or
		// static call.
		System.loadLibrary("AREngine");
	}

	private String faceResult;

	private String gestureResult;
	private InsightARResult lastResult = null;

	/**
	 * Static, so one flag covers all instances. It is set by iarInit after the native init and
	 * cleared only by iarStop.
	 */
	private static boolean running = false;

	private ArrayList<OnInsightARCallback> callbacks = new ArrayList<OnInsightARCallback>();

	public InsightARSession() {
		// Throws IllegalAccessError while any session is running, so iarStop must come before
		// creating another session.
		if (running) {
			LogUtil.e(TAG, "A InsightARSession is still running");
			throw new IllegalAccessError(
					"A InsightARSession is still running");
		}
	}

	/**
	 * Routes value to the listener method chosen by funcName, and unknown names do nothing. The
	 * catch wraps the whole loop, so a bad cast or a throwing listener also skips every listener
	 * after it.
	 */
	private void dispatchCallback(Object value, String funcName) {
		try {
			for (OnInsightARCallback callback : callbacks) {
				switch (funcName) {
				case "status":
					callback.onTracking((InsightARResult) value);
					break;
				case "onAnchorAdded":
					callback.onAnchorAdded((InsightARAnchorData) value);
					break;
				case "onAnchorUpdated":
					callback.onAnchorUpdated((InsightARAnchorData) value);
					break;
				case "onAnchorRemoved":
					callback.onAnchorRemoved((InsightARAnchorData) value);
					break;
				default:
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private native FloatBuffer getDisplayUVCoordsNative();

	public static int iarCheckAvailability(Context context, int type) {
		return iarCheckAvailabilityNative(context, type);
	}

	private static native int iarCheckAvailabilityNative(Context context,
			int type);

	private static native float iarCheckPerformance();

	private native int iarGetCurrentAREngineNative();

	private native InsightARAnchorData iarGetLastHitTestNative(float x, float y);

	private static native int iarGetVersion();

	private native void iarInitNative(Context context, String jsonConfig,
			boolean runInThread);

	private native void iarRegisterNative(String type, String fun);

	private native void iarResetNative(String sceneId);

	private native void iarStopNative();

	public static int iarSupport(Context context) {
		return iarSupportNative(context);
	}

	private static native int iarSupportNative(Context context);

	private native void iarUpdateOnGLThreadNative();

	private native int iarUpdateVideotextureNative();

	private void onARAnchorAdded(InsightARAnchorData anchor) {
		if (anchor != null) {
			// Only anchor types 2 and 0 are passed on, and any other type or null is dropped. Both
			// types dispatch the same way; type 2 is also logged with its identifier.
			if (anchor.type == 2) {
				LogUtil.i(TAG, "ob new marker recognized:" + anchor.identifier);
				// 监听器回调函数onAnchorAdded接口，此处回调具体Marker名字
				dispatchCallback(anchor, "onAnchorAdded");
			} else if (anchor.type == 0) {
				dispatchCallback(anchor, "onAnchorAdded");
			}
		}
	}

	private void onARAnchorRemoved(InsightARAnchorData anchor) {
		if (anchor != null)
			dispatchCallback(anchor, "onAnchorRemoved");
	}

	private void onARAnchorUpdated(InsightARAnchorData anchor) {
		if (anchor != null)
			dispatchCallback(anchor, "onAnchorUpdated");
	}

	private void onARBodyDetected(String arBodyResult) {

	}

	private void onARError(int error) {

		// This loop has no catch like dispatchCallback, so an exception from a listener reaches
		// the caller and the remaining listeners are skipped.
		for (OnInsightARCallback listener : callbacks) {
			listener.onARError(error, InsightARError.getErrorMessage(error));
		}
	}

	private void onARFaceDetected(String result) {
		faceResult = String.copyValueOf(result.toCharArray());
	}

	private void onARGestureDetected(String result) {
		gestureResult = String.copyValueOf(result.toCharArray());
	}

	private void onARUpdate(InsightARResult result) {
		// Null results are ignored, so lastResult keeps the previous result.
		if (result != null) {
			lastResult = result;
			dispatchCallback(lastResult, "status");
		}
	}

	private void onProductRecognized(String result) {

	}
	
	public FloatBuffer getDisplayUVCoords(){
		return getDisplayUVCoordsNative();
	}

	public String getFaceResult() {
		return faceResult;
	}

	public String getGestureResult() {
		return gestureResult;
	}

	public int iarGetCurrentAREngineType() {
		return iarGetCurrentAREngineNative();
	}

	public InsightARAnchorData iarGetLastHitTest(float x, float y) {
		InsightARAnchorData anchor = iarGetLastHitTestNative(x, y);
		// Returns null both when the native hit test finds nothing and when the anchor's isValid
		// is 0.
		if (anchor != null && anchor.isValid != 0) {
			return anchor;
		}
		return null;
	}

	public InsightARCameraBuffer iarGetVideoTextureHandles() {
		return lastResult == null ? null : lastResult.videoBuffer;
	}

	public void iarInit(Context context, String configFilePath,
			OnInsightARCallback cb) {

		// A second init while running only logs a warning, so the callback passed here is not
		// registered.
		if (running) {
			LogUtil.w(TAG, "--Insight AR is already Running");
			return;
		}

		// A null or empty path returns before any state changes, leaving running false.
		if (TextUtils.isEmpty(configFilePath)
				) {
			return;
		}
		Log.i(TAG, "-ar- iarInit configPath:" + configFilePath);
		if (lastResult == null)
			lastResult = new InsightARResult();
		// The state of a reused cached result is reset to 0 so it does not report the previous
		// run's state.
		lastResult.state = 0;
	   if (cb != null && !callbacks.contains(cb)) {
			callbacks.add(cb);
		}

	

		 iarInitNative(context, configFilePath, false);

		// Set only after native init returns, so an exception thrown there leaves the session not
		// running.
		running = true;
	}

	public void iarRegister(String type, String fun) {
		iarRegisterNative(type, fun);
	}

	public void iarReset(String sceneId) {
		Log.i(TAG, "-ar- iarReset:" + sceneId);
		iarResetNative(sceneId);
	}

	/**
	 * Does nothing unless running. Otherwise it stops the engine, drops the cached result and
	 * clears all listeners, so later events reach no listener until some are registered again.
	 */
	public synchronized void iarStop() {
		Log.i(TAG, "-ar- iarStop");
		if (running) {
			iarStopNative();
			lastResult = null;
			if (callbacks != null)
				callbacks.clear();
			running = false;
		}
	}

	public int iarUpdateBackgroundTexture() {
		return iarUpdateVideotextureNative();
	}

	public void iarUpdateOnGLThread() {
		iarUpdateOnGLThreadNative();
	}

	@Deprecated
	public void registerInsightARListener(OnInsightARCallback callback) {
		if (callback != null && !callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	@Deprecated
	public void unregiseterInsightARListener(OnInsightARCallback callback) {
		// Registration rejects duplicates, so remove finds at most one matching entry.
		if (callbacks != null && callbacks.contains(callback)) {
			callbacks.remove(callback);
		}
	}
}
