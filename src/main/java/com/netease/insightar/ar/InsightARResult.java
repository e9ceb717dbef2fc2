/*
 * One tracking result: state and reason codes, camera parameters, the frame buffer and the camera
 * pose. Each part is allocated at construction, so all of them start non-null.
 */
package com.netease.insightar.ar;

public class InsightARResult {
	public int state;
	public int reason;
	public InsightARCameraParam param = new InsightARCameraParam();
	public InsightARCameraBuffer videoBuffer = new InsightARCameraBuffer();
	public Camera camera = new Camera();

	/** Camera pose in OpenGL coordinates. */
	public static class Camera {
		public float quaternion_opengl[] = new float[4];
		public float center_opengl[] = new float[3];
	}
}
