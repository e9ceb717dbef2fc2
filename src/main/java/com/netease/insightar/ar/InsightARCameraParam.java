/*
 * Holds camera parameters: a 16-float projection matrix, two-element fov and focal length arrays,
 * and width, height and orientation. makeCopy returns a deep copy with fresh arrays, and reset
 * zeroes the size, fov and focal values and sets orientation to 3.
 */
package com.netease.insightar.ar;

public class InsightARCameraParam {
	public float projectionMatrix[];
	public int width;
	public int height;
	public float fov[];
	public float focalLength[];
	public int orientation;

	public InsightARCameraParam() {

		projectionMatrix = new float[16];
		fov = new float[2];
		focalLength = new float[2];
	}

	public InsightARCameraParam makeCopy() {
		InsightARCameraParam param = new InsightARCameraParam();
		param.width = this.width;
		param.height = this.height;
		param.orientation = this.orientation;
		System.arraycopy(this.projectionMatrix, 0, param.projectionMatrix, 0, 16);

		param.fov[0] = this.fov[0];
		param.fov[1] = this.fov[1];
		param.focalLength[0] = this.focalLength[0];
		param.focalLength[1] = this.focalLength[1];

		return param;
	}

	/**
	 * The projection matrix is not cleared here and keeps its last values.
	 */
	public void reset() {
		this.width = 0;
		this.height = 0;

		this.fov[0] = this.focalLength[0] = 0.0f;
		this.fov[1] = this.focalLength[1] = 0.0f;
		this.orientation = 3;
	}
}
