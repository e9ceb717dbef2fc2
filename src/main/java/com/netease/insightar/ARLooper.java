/*
 * Drives a repeating tick into native code. A Handler bound to the Looper of the constructing
 * thread re-posts itself every 30 ms and calls onARLooperUpdate on each delivery, until
 * stopRepeating sets the stop flag.
 */
package com.netease.insightar;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

//Dynamic trigger!
public class ARLooper {
	private Handler handler;
	private final static int MESSAGE_UPDATE = 0;
	private boolean started = false;
	private boolean stopped = false;

	public ARLooper() {
		started = false;
		stopped = false;
		handler = new Handler(Looper.myLooper()) {
			@Override
			public void handleMessage(Message inputMessage) {
				// The next tick is queued before the native update runs. After stopRepeating, the
				// tick already queued is still delivered once and runs the update, but it posts no
				// further tick.
				if(stopped == false){
					ARLooper.this.handler.sendEmptyMessageDelayed(
							MESSAGE_UPDATE, 30);
				}
				Log.i("","looper");
				onARLooperUpdate();
			}
		};
	}

	public void startRepeating() {
		// Acts only if the looper was never started or has been stopped. Queued ticks are removed
		// first, so a restart leaves a single chain of ticks every 30 ms rather than two.
		if (!started || stopped) {
			started = true;
			stopped = false;
			handler.removeMessages(MESSAGE_UPDATE);
			handler.sendEmptyMessageDelayed(MESSAGE_UPDATE, 30);
		}
	}

	public void stopRepeating() {
		stopped = true;
	}

	private native void onARLooperUpdate();

}
