/*
 * Plugin named "insight" that exposes an AR session to native code; all its activity lifecycle
 * hooks do nothing. The session is created lazily by onStartARsession, onRegisterAppKey or
 * iarSupport, and iarReset, iarGetLastHitTest and getVideoTextureHandles use it directly, so one
 * of those calls must come first. The session's callback forwards tracking frames and newly added
 * anchors to static native methods, and hit tests come back as a flat int array.
 */
package com.netease.neox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.netease.insightar.InsightARSession;
import com.netease.insightar.ar.InsightARAnchorData;
import com.netease.insightar.ar.InsightARResult;
import com.netease.insightar.callback.OnInsightARCallback;

import java.nio.ByteBuffer;

public class PluginInsight implements IPlugin{
	
	private InsightARSession arSession = null;
    @Override
    public String getName() {
        return "insight";
    }

    @Override
    public void onCreate(Activity context, Bundle savedInstanceState) {
    }

    @Override
    public void onPause(Activity context) {
    }

    @Override
    public void onStop(Activity context) {
    }

    @Override
    public void onResume(Activity context) {
    }

    @Override
    public void onRestart(Activity context) {
    }

    @Override
    public void onActivityResult(Activity context, int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onWindowFocusChanged(Activity context, boolean hasFocus) {
    }

    @Override
    public void onConfigurationChanged(Activity context, Configuration config) {
    }

    @Override
    public void onNewIntent(Activity context, Intent intent) {
    }

    @Override
    public void onSaveInstanceState(Activity context, Bundle bundle) {
    }

    @Override
    public void onBackPressed(Activity context) {
    }	
    
	public void onStartARsession(Context context, String configFilePath) {
		if (arSession == null){
			arSession = new InsightARSession();
		}
		arSession.iarInit(context, configFilePath, mARCallback);
	}
	
	public void onRegisterAppKey(String aKey, String aValue) {
		if (arSession == null){
			arSession = new InsightARSession();
		}
		arSession.iarRegister(aKey, aValue);
				
	}
	public int iarSupport(Context context) {
		if (arSession == null) {
			arSession = new InsightARSession();
		}

		// The support check is a static call; the session is still created here.
		return InsightARSession.iarSupport(context);
	}
	
	public void iarStop() {
		if(arSession != null) {
			arSession.iarStop();
		}
	}
	
	public void iarReset(String sceneId) {
		arSession.iarReset(sceneId);		
	}
	
	public int[] iarGetLastHitTest(float x,float y) {
		InsightARAnchorData arAnchorData = arSession.iarGetLastHitTest(x, y);
        // identifier chars, type, alignment, isValid, transform, center, rotation, extent
        int data_length = 128 + 1 + 1 + 1 + 16 + 4 + 4 + 4;
        int[] data = new int[data_length];
        int data_index = 0;
        int identifier_length = 0;
        // A null identifier fills all 128 slots with zeros.
        if(arAnchorData.identifier == null)
        	identifier_length = 0;
        else
        	identifier_length = arAnchorData.identifier.length();
        // Identifier chars are stored as UTF-16 code units, cut at 128 and zero-padded; "ab" gives
        // 97, 98, then 126 zeros.
        for(int i = 0; i < 128; i++, data_index += 1) {
        	if(i < identifier_length) {
        		data[data_index] = arAnchorData.identifier.charAt(i);
        	}
        	else {
        		data[data_index] = 0;        		
        	}
        } 
        data[data_index] = arAnchorData.type;data_index++;
        data[data_index] = arAnchorData.alignment;data_index++;
        data[data_index] = arAnchorData.isValid;data_index++;
        for(int i = 0; i < 16; i++, data_index += 1) {
        	// Floats are scaled by 1000 and truncated toward zero, so 0.2567 becomes 256 and
        	// -0.0019 becomes -1.
        	data[data_index] = (int)(arAnchorData.transform[i]*1000);
        }
        for(int i = 0; i < 4; i++, data_index += 1) {
        	data[data_index] = (int)(arAnchorData.center[i]*1000);
        }
        // The rotation slot is always written as four zeros.
        for(int i = 0; i < 4; i++, data_index += 1) {
        	data[data_index] = 0;
        }
        for(int i = 0; i < 4; i++, data_index += 1) {
        	data[data_index] = (int)(arAnchorData.extent[i]*1000);
        }	     
        return data;
	}
	
	public ByteBuffer getVideoTextureHandles() {
		return arSession.iarGetVideoTextureHandles().rgbaData;
	}
	
	private OnInsightARCallback mARCallback = new OnInsightARCallback() {

		@Override
		public void onTracking(InsightARResult insightARResult) {
				byte[] rgbaData;
			// The frame is copied by absolute index from 0 to remaining(), leaving the buffer's
			// position unchanged.
			if(insightARResult.videoBuffer.rgbaData!=null)
			{
				int byte_length = insightARResult.videoBuffer.rgbaData.remaining();
				rgbaData = new byte[byte_length];
				for(int i=0; i< byte_length; i++)
				{
					rgbaData[i] = insightARResult.videoBuffer.rgbaData.get(i);
				}
			}else {
				// Without frame data a one-byte array is sent, so native code always gets a
				// non-null array.
				rgbaData = new byte[1];
			}
			nativeonTracking(insightARResult.state, insightARResult.reason,
					insightARResult.param.width, insightARResult.param.height,
					rgbaData,
					insightARResult.camera.quaternion_opengl,
					insightARResult.camera.center_opengl);
		}

		@Override
		public void onAnchorAdded(InsightARAnchorData insightARAnchorData) {
			// The rotation passed to native code is four zeros, as in the hit-test layout.
			float [] rotation = new float[4];
			for(int i = 0; i<4; i++)
			{
				rotation[i] = 0;
			}
			nativeonAnchorAdded(insightARAnchorData.identifier, insightARAnchorData.type,
					insightARAnchorData.alignment, insightARAnchorData.isValid,
					insightARAnchorData.transform, rotation,
					insightARAnchorData.center, insightARAnchorData.extent);

		}

		@Override
		public void onAnchorUpdated(InsightARAnchorData insightARAnchorData) {
		}

		@Override
		public void onAnchorRemoved(InsightARAnchorData insightARAnchorData) {
		}

		@Override
		public void onARError(int errorCode, String errorStr) {
		}

	};
    public static native void nativeonAnchorAdded(String identifier, int type,
			int alignment, int isValid, float[] transform, float[] rotation,
			float[]  center, float[]  extent);
    public static native void nativeonTracking(int state, int reason, int width, int height, byte[] rgbaData,
  			float[] quaternion, float[] center);
}
