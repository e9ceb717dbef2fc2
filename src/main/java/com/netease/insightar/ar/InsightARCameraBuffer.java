/*
 * Holds one camera frame's RGBA bytes in a ByteBuffer.
 */
package com.netease.insightar.ar;

import java.nio.ByteBuffer;

public class InsightARCameraBuffer {
	public ByteBuffer rgbaData;
}
