/*
 * Listener for an AR session: it receives tracking results, each anchor as it is added, updated
 * and removed, and errors as a code with a message.
 */
package com.netease.insightar.callback;

import com.netease.insightar.ar.InsightARAnchorData;
import com.netease.insightar.ar.InsightARResult;

public interface OnInsightARCallback {
	void onTracking(InsightARResult insightARResult);

	void onAnchorAdded(InsightARAnchorData insightARAnchorData);

	void onAnchorUpdated(InsightARAnchorData insightARAnchorData);

	void onAnchorRemoved(InsightARAnchorData insightARAnchorData);

	void onARError(int errorCode, String errorStr);
}
