/*
 * Wraps an IjkMediaPlayer for a native caller. The object registers itself as every player
 * listener and forwards each callback to a static native method along with m_handle, which the
 * native side sets through setHandle. The player is built lazily on the first playLive or playVOD,
 * and released by stop, destroy, onDestroy or a bitrate change in setVbr, so the next play call
 * builds a fresh one. Identity values from login, setUserInfo, setExtraInfo and enableFreeFlow are
 * read only when a live stream starts, so set them before playLive. Reads and writes of m_handle
 * are synchronized on the instance, and a zero handle suppresses every native notification.
 */
package com.netease.neox;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.List;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class CCPlayer implements IMediaPlayer.onGetVbrListListener,IMediaPlayer.OnErrorListener,IMediaPlayer.OnRequestUpdateTexture,IMediaPlayer.OnCompletionListener,IMediaPlayer.onReportStatics,
								 IMediaPlayer.OnSeekCompleteListener, IMediaPlayer.onNotifyIsFreeStreamListener{
	private Activity m_context = null;
	private IjkMediaPlayer m_player = null;
	private String m_src = null;
	private String m_urs = null;
	private int m_game_uid = 0;
	private String m_device_id = null;
	private String m_extra_info = "";
	private int m_width = 0;
	private int m_height = 0;	
	/**
	 * Bitrate name passed to StartPlay; empty until setVbr or setVbrList sets it.
	 */
	private String m_curVbr = "";
	/**
	 * Bitrates reported by the player; while null, setVbr accepts any value.
	 */
	private List<String> m_vbrList = null;
	private String m_url = null;
	/**
	 * Set by onRequestUpdateTexture and consumed by updateExternal, so each request leads to one
	 * texture upload.
	 */
	private boolean m_update_texture = false;
	/**
	 * Native-side receiver for callbacks; zero means every callback is dropped.
	 */
	private long m_handle = 0;
	/**
	 * Never reset, so nativeOnVideoReady fires at most once for the life of this object.
	 */
	private boolean m_is_video_ready = false;
	private boolean m_is_free_flow = false;

	public CCPlayer(Activity context) {
		this.m_context = context;
	}

	void destroy() {
		setHandle(0);
		if (m_player != null) {
			m_player.release();
			m_player = null;
		}
	}

	public int getTextureName() {
		return (m_player != null) ? m_player.getTextureName() : 0;
	}

	private void initPlayer() {
		if (m_player == null) {
			m_player = new IjkMediaPlayer();
			m_player.setDevMode(false);
			String decoder = IjkMediaPlayer.getPreferH264Decoder();
			// Hardware decoding is enabled only when a non-null, non-empty preferred H.264 decoder
			// name is reported.
			m_player.setMediaCodecEnabled(decoder != null && !decoder.isEmpty());
			m_player.setOnGetVbrListListener(this);
			m_player.setOnErrorListener(this);
			m_player.setOnReUpdateTextureListener(this);
			m_player.setOnCompletionListener(this);
			m_player.setOnReportStatics(this);
			m_player.setOnSeekCompleteListener(this);
			m_player.setNotifyIsFreeStreamListener(this);
		}
	}
	
	public void playLive(String url) {
		m_url = url;
		initPlayer();
		// If the player is already playing, the call only records the url.
		if (!m_player.isPlaying()) {
			// Defaults used when login or setUserInfo left the matching value null or empty.
			String actual_src = "xyq";
			String actual_urs = "user@mail.example";
			String actual_device_id = "whatever";
			
			if (m_src != null && !m_src.isEmpty()) {
				actual_src = m_src;
			}
			if (m_urs != null && !m_urs.isEmpty()) {
				actual_urs = m_urs;
			}
			if (m_device_id != null && !m_device_id.isEmpty()) {
				actual_device_id = m_device_id;
			}
			else {
				// No device id was set, so the telephony service is asked; a null answer keeps the
				// default.
				TelephonyManager mtm = (TelephonyManager) m_context.getSystemService(Context.TELEPHONY_SERVICE);
				String v = mtm.getDeviceId();
				if (v != null) {
					actual_device_id = v;
				}
			}
			
			// Any nonzero return counts as failure and is reported through nativeOnError.
			int ret = m_player.StartPlay(url, actual_src, actual_urs, m_game_uid, actual_device_id, m_curVbr, m_extra_info, m_is_free_flow);
			if (ret != 0) {
				synchronized (CCPlayer.this) {
					if (m_handle != 0) {
						nativeOnError(m_handle);
					}
				}
			}
		}
	}

	public void enableFreeFlow(boolean enable) {
		m_is_free_flow = enable;
	}

	public boolean isFreeFlowEnabled() {
		return m_is_free_flow;
	}
	
	public void playVOD(String url) {
		m_url = url;
		initPlayer();
		if (!m_player.isPlaying()) {
			int result = m_player.StartPlay(url);
			if (result != 0) {
				synchronized (CCPlayer.this) {
					if (m_handle != 0) {
						nativeOnError(m_handle);
					}
				}			
			}
		}
	}
	
	public void login(String src, String urs, String password) {
		m_src = src;
		m_urs = urs;
	}
	
	public void setUserInfo(int game_uid, String device_id) {
		m_game_uid = game_uid;
		m_device_id = device_id;
	}
	
	public void setExtraInfo(String info) {
		if (info == null) {
			m_extra_info = "";
		}
		else {
			m_extra_info = info;
		}						
	}
	
	public void stop() {
		if (m_player != null)	{
			// Listeners are cleared before stop and release, so the stopping player has none of
			// this object's callbacks to call.
			m_player.setOnGetVbrListListener(null);
			m_player.setOnErrorListener(null);
			m_player.setOnReUpdateTextureListener(null);
			m_player.setOnCompletionListener(null);
			m_player.setOnReportStatics(null);
			m_player.setOnSeekCompleteListener(null);
			m_player.setNotifyIsFreeStreamListener(null);
			m_player.stop();
			m_player.release();
			m_player = null;
		}
	}
	
	public void setVolume(float volume) {
		if(null != m_player) {
			m_player.setVolume(volume,volume);
		}
	}
	
	public void setVbr(String vbr) {
		// Null or empty input is ignored.
		if (vbr == null || vbr.isEmpty()) {
			return;
		}

		boolean need_play = false;
		boolean clean_player = false;
		// Before a list is reported any value is taken; afterwards only a different, listed value
		// is. Example: list [a, b], current a: "b" switches, while "a" or "c" changes nothing.
		if (m_vbrList == null) {
			m_curVbr = vbr;
			clean_player = true;
			need_play = (m_player != null && m_player.isPlaying());
		}
		else if (!m_curVbr.equals(vbr) && m_vbrList.contains(vbr)) {
			m_curVbr = vbr;
			clean_player = true;
			need_play = (m_player != null && m_player.isPlaying());
		}
		
		// The bitrate reaches the player only through StartPlay, so the player is released and, if
		// it was playing, rebuilt by playLive with the stored url; otherwise the new value applies
		// on the next playLive.
		if (clean_player) {
			if (m_player != null) {
				m_player.release();
				m_player = null;
			}
		}
		
		if (need_play) {
			playLive(m_url);
		}
	}

	public int getWidth() {
		return m_width;
	}

	public int getHeight() {
		return m_height;
	}

	public void updateExternal() {
		synchronized (CCPlayer.this) {
			if (m_update_texture) {
				if (m_player != null) {
					// Clearing the flag before the upload, under the lock, means a request
					// arriving meanwhile waits and then sets it again for the next call.
					m_update_texture = false;
					m_player.updateTextureContent();
				}
			}			
		}
	}

	public void setHandle(long handle) {
		synchronized (CCPlayer.this) {
			m_handle = handle;	
		}
	}

	public long getDuration() {
		return (m_player != null) ? m_player.getDuration() : 0;
	}

	public long getCurrentPosition() {
		return (m_player != null) ? m_player.getCurrentPosition() : 0;
	}

	public void pause() {
		if (m_player != null) {
			try {
				// An IllegalStateException is reported to native code instead of propagating;
				// resume and seekTo do the same.
				m_player.pause();
			}
			catch (IllegalStateException e) {
				e.printStackTrace();
				synchronized (CCPlayer.this) {
					if (m_handle != 0) {
						nativeOnError(m_handle);
					}
				}
			}
		}
	}

	public void resume() {
		if (m_player != null) {
			try {
				m_player.start();
			}
			catch (IllegalStateException e) {
				e.printStackTrace();
				synchronized (CCPlayer.this) {
					if (m_handle != 0) {
						nativeOnError(m_handle);
					}
				}
			}
		}
	}

	public void seekTo(long msec) {
		if (m_player != null) {
			try {
				m_player.seekTo(msec);
			}
			catch (IllegalStateException e) {
				e.printStackTrace();
				synchronized (CCPlayer.this) {
					if (m_handle != 0) {
						nativeOnError(m_handle);
					}
				}
			}
		}
	}

	public void onResume() {
		if (m_player != null) {
			m_player.resumeVideoDisplay();
			// setMuted takes an int: 0 unmutes here and onPause passes 1, pairing sound with video
			// display.
			m_player.setMuted(0);
		}
	}

	public void onPause() {
		if (m_player != null) {
			m_player.pauseVideoDisplay();
			m_player.setMuted(1);
		}
	}

	public void onDestroy() {
		setHandle(0);
		if (m_player != null) {
			m_player.release();
			m_player = null;
		}
	}

	@Override
	public void setVbrList(List<String> vbrList) {
		m_vbrList = vbrList;
		if (m_player != null) {
			// The player's current bitrate replaces any value chosen through setVbr.
			m_curVbr = m_player.getCurrentPlayVbr();
				synchronized (CCPlayer.this) {
					if (m_handle != 0) {
						// A presized array makes toArray return a String[] for the native call.
						String[] temp = new String[vbrList.size()];
						nativeOnGetVbrList(m_handle, m_curVbr, vbrList.toArray(temp));
				}
			}
		}
	}

	// IMediaPlayer.OnErrorListener
	@Override
	public boolean onError(IMediaPlayer mp, int framework_err, int impl_err) {
		Log.e("NeoXCCPlayer", "Error: " + framework_err + "," + impl_err);
		synchronized (CCPlayer.this) {
			if (m_handle != 0) {
				nativeOnError(m_handle);
			}
		}
		// Returning true marks the error as handled by this listener.
		return true;
	}

	// OnRequestUpdateTexture
	@Override
	public void onRequestUpdateTexture() {
		synchronized (CCPlayer.this) {
			if (m_player != null) {
				// Dimensions are refreshed on every request so getWidth and getHeight follow the
				// current video.
				m_width = m_player.getVideoWidth();
				m_height = m_player.getVideoHeight();
			}

			m_update_texture = true;
			if (!m_is_video_ready && m_player != null && m_handle != 0) {
				m_is_video_ready = true;
				nativeOnVideoReady(m_handle);
			}
		}
	}

	// media player completion listener
	@Override
	public void onCompletion(IMediaPlayer mp) {
		synchronized (CCPlayer.this) {
			if (m_player != null && m_handle != 0) {
				// Marking ready here stops a later texture request from sending
				// nativeOnVideoReady.
				m_is_video_ready = true; // if complete, ready
				nativeOnVideoComplete(m_handle);
			}
		}
	}

	@Override
	public void reportHttpStatics(String extra) {
		synchronized (CCPlayer.this) {
			if (m_handle != 0) {
				nativeOnReportStat(m_handle, extra);
			}
		}
	}

	@Override
	public void onSeekComplete(IMediaPlayer mp) {
		synchronized (CCPlayer.this) {
			if (m_player != null && m_handle != 0) {
				nativeOnSeekComplete(m_handle);
			}
		}
	}

	@Override
	public void notifyIsFreeStream(int freeStream) {
		synchronized (CCPlayer.this) {
			if (m_player != null && m_handle != 0) {
				// Native code hears only when free flow was on before. Example: old true,
				// freeStream 0 sends false; old false, any value updates the field silently.
				boolean is_old_free_flow = m_is_free_flow;
				m_is_free_flow = freeStream != 0;
				if(is_old_free_flow) {
					nativeOnFreeFlow(m_handle, m_is_free_flow);
				}
			}
		}
	}

	public static native void nativeOnError(long handle);
	public static native void nativeOnVideoReady(long handle);
	public static native void nativeOnVideoComplete(long handle);
	public static native void nativeOnSeekComplete(long handle);

	public static native void nativeOnGetVbrList(long handle, String curVbr, String[] vbrList);

	public static native void nativeOnReportStat(long handle, String extra);
	public static native void nativeOnFreeFlow(long handle, boolean free_flow);
}
