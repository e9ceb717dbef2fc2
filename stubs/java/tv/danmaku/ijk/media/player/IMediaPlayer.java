// Stand-in for the ijk video player's IMediaPlayer: the listener interfaces CCPlayer implements.
package tv.danmaku.ijk.media.player;

import java.util.List;

/**
 * Only listeners here; ijkplayer's IMediaPlayer also declares the player's methods.
 */
public interface IMediaPlayer {
	interface onGetVbrListListener {
		void setVbrList(List<String> vbrList);
	}

	interface OnErrorListener {
		boolean onError(IMediaPlayer mp, int what, int extra);
	}

	interface OnRequestUpdateTexture {
		void onRequestUpdateTexture();
	}

	interface OnCompletionListener {
		void onCompletion(IMediaPlayer mp);
	}

	interface onReportStatics {
		void reportHttpStatics(String extra);
	}

	interface OnSeekCompleteListener {
		void onSeekComplete(IMediaPlayer mp);
	}

	interface onNotifyIsFreeStreamListener {
		void notifyIsFreeStream(int freeStream);
	}
}
