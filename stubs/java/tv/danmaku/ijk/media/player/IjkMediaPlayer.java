// Stand-in for the ijk video player's IjkMediaPlayer (a renderer): a plain player that plays what its url describes.
package tv.danmaku.ijk.media.player;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The url's query describes the stream: width, height, duration (ms, on-demand only) and, for live
 * play, vbr (comma-separated bit-rate names; without it the list is the requested vbr alone) and
 * free (1: the stream is free flow). Schemes other than http, https, rtmp and file fail with
 * onError. The player advances only when told: each updateTextureContent while playing shows the
 * next 40 ms frame; reaching the duration, by frames or by seekTo, completes.
 */
public class IjkMediaPlayer implements IMediaPlayer {
	private static final int FRAME_MS = 40;
	private static int textures = 0;

	private onGetVbrListListener vbrListener;
	private OnErrorListener errorListener;
	private OnRequestUpdateTexture textureListener;
	private OnCompletionListener completionListener;
	private onReportStatics staticsListener;
	private OnSeekCompleteListener seekListener;
	private onNotifyIsFreeStreamListener freeListener;

	private boolean prepared, playing, displayed = true;
	private String url, vbr = "";
	private int width, height, texture, muted;
	private long position, duration;
	private float leftVolume = 1, rightVolume = 1;

	public static String getPreferH264Decoder() {
		for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
			if (!info.isEncoder() && Arrays.asList(info.getSupportedTypes()).contains("video/avc")) {
				return info.getName();
			}
		}
		return null;
	}

	public void setDevMode(boolean on) { }
	public void setMediaCodecEnabled(boolean on) { }
	public void setOnGetVbrListListener(onGetVbrListListener l) { vbrListener = l; }
	public void setOnErrorListener(OnErrorListener l) { errorListener = l; }
	public void setOnReUpdateTextureListener(OnRequestUpdateTexture l) { textureListener = l; }
	public void setOnCompletionListener(OnCompletionListener l) { completionListener = l; }
	public void setOnReportStatics(onReportStatics l) { staticsListener = l; }
	public void setOnSeekCompleteListener(OnSeekCompleteListener l) { seekListener = l; }
	public void setNotifyIsFreeStreamListener(onNotifyIsFreeStreamListener l) { freeListener = l; }

	/** On-demand play; a null or empty url is refused with -1. */
	public int StartPlay(String url) {
		return start(url, false, "", false);
	}

	/** Live play. src, urs, uid, device id and extra go to the stream server, which this stand-in has not. */
	public int StartPlay(String url, String src, String urs, int uid, String deviceId, String vbr, String extra, boolean freeFlow) {
		return start(url, true, vbr, freeFlow);
	}

	private int start(String url, boolean live, String wantedVbr, boolean freeFlow) {
		if (url == null || url.isEmpty()) {
			return -1;
		}
		Uri uri = Uri.parse(url);
		if (!Arrays.asList("http", "https", "rtmp", "file").contains(uri.getScheme())) {
			if (errorListener != null) {
				errorListener.onError(this, 1, -1010); // MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_UNSUPPORTED
			}
			return 0;
		}
		this.url = url;
		width = number(uri, "width");
		height = number(uri, "height");
		duration = live ? 0 : number(uri, "duration");
		position = 0;
		prepared = playing = true;
		texture = ++textures;
		if (live) {
			String names = uri.getQueryParameter("vbr");
			List<String> list = new ArrayList<String>();
			if (names != null) {
				list.addAll(Arrays.asList(names.split(",")));
			} else if (wantedVbr != null && !wantedVbr.isEmpty()) {
				list.add(wantedVbr);
			}
			vbr = list.isEmpty() || list.contains(wantedVbr) ? wantedVbr : list.get(0);
			if (vbrListener != null) {
				vbrListener.setVbrList(list);
			}
			if (freeFlow && freeListener != null) {
				freeListener.notifyIsFreeStream("1".equals(uri.getQueryParameter("free")) ? 1 : 0);
			}
		}
		requestFrame();
		return 0;
	}

	private static int number(Uri uri, String name) {
		String v = uri.getQueryParameter(name);
		return v == null ? 0 : Integer.parseInt(v);
	}

	private void requestFrame() {
		if (playing && displayed && textureListener != null) {
			textureListener.onRequestUpdateTexture();
		}
	}

	private void complete() {
		position = duration;
		playing = false;
		if (completionListener != null) {
			completionListener.onCompletion(this);
		}
	}

	public void updateTextureContent() {
		if (playing) {
			position += FRAME_MS;
			if (duration > 0 && position >= duration) {
				complete();
			} else {
				requestFrame();
			}
		}
	}

	public boolean isPlaying() { return playing; }
	public int getTextureName() { return texture; }
	public int getVideoWidth() { return width; }
	public int getVideoHeight() { return height; }
	public long getDuration() { return duration; }
	public long getCurrentPosition() { return position; }
	public String getCurrentPlayVbr() { return vbr; }

	public void pause() {
		if (!prepared) {
			throw new IllegalStateException("not prepared");
		}
		playing = false;
	}

	public void start() {
		if (!prepared) {
			throw new IllegalStateException("not prepared");
		}
		if (duration > 0 && position >= duration) {
			position = 0;
		}
		playing = true;
		requestFrame();
	}

	public void seekTo(long msec) {
		if (!prepared) {
			throw new IllegalStateException("not prepared");
		}
		position = duration > 0 ? Math.min(Math.max(0, msec), duration) : Math.max(0, msec);
		if (seekListener != null) {
			seekListener.onSeekComplete(this);
		}
		if (duration > 0 && position >= duration) {
			complete();
		}
	}

	public void setVolume(float left, float right) {
		leftVolume = left;
		rightVolume = right;
	}

	public void setMuted(int mute) { muted = mute; }

	public void pauseVideoDisplay() { displayed = false; }

	public void resumeVideoDisplay() {
		displayed = true;
		requestFrame();
	}

	/** A played stream reports its statistics when stopped. */
	public void stop() {
		if (prepared && staticsListener != null) {
			staticsListener.reportHttpStatics(url + " vbr=" + vbr + " position=" + position);
		}
		prepared = playing = false;
	}

	public void release() {
		stop();
		vbrListener = null;
		errorListener = null;
		textureListener = null;
		completionListener = null;
		staticsListener = null;
		seekListener = null;
		freeListener = null;
	}
}
