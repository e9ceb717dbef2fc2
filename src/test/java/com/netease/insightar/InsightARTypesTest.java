/*
 * Checks InsightARError's message texts by code, and that InsightARCameraParam.makeCopy copies the
 * fields while reset clears only the original.
 */
package com.netease.insightar;

import static com.netease.insightar.ar.InsightARError.getErrorMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.netease.insightar.ar.InsightARCameraParam;
import com.netease.insightar.ar.InsightARError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 30: AR error texts; camera parameter copy and reset. */
@RunWith(RobolectricTestRunner.class)
public class InsightARTypesTest {
	@Test
	public void errorTexts() {
		assertEquals("SUCCESS", getErrorMessage(InsightARError.SUCCESS));
		assertEquals("ERROR_CONFIGFILE_NOT_FOUND.InsightAR SDK config files is missing,please check the files configured in MR",
				getErrorMessage(InsightARError.ERROR_CONFIGFILE_NOT_FOUND));
		for (int code = 1; code <= InsightARError.ERROR_ARCORE_RESUME_FAIL; code++) {
			// Every code from 1 to ERROR_ARCORE_RESUME_FAIL must read NAME.text; the code itself
			// becomes the failure message.
			assertTrue(code + "", getErrorMessage(code).matches("[A-Za-z_]+\\..+"));
		}
		assertEquals("SUCCESS", getErrorMessage(24));
	}

	@Test
	public void cameraParamCopyAndReset() {
		InsightARCameraParam param = new InsightARCameraParam();
		param.width = 640;
		param.height = 480;
		param.fov[1] = 45;
		param.focalLength[0] = 500;
		param.orientation = 1;
		param.projectionMatrix[15] = 1;
		// Scalars and one entry of each array are set first, so the copy can be checked against
		// them.
		InsightARCameraParam copy = param.makeCopy();
		assertEquals(1, copy.orientation);
		assertEquals(1f, copy.projectionMatrix[15], 0);
		assertEquals(640, copy.width);
		assertEquals(480, copy.height);
		assertEquals(45f, copy.fov[1], 0);
		assertEquals(500f, copy.focalLength[0], 0);

		param.reset();
		assertEquals(0, param.width);
		assertEquals(0, param.height);
		assertEquals(0f, param.fov[1], 0);
		assertEquals(0f, param.focalLength[0], 0);
		// reset sets orientation to 3, not 0, while sizes and array entries go to 0.
		assertEquals(3, param.orientation);
		// The copy still holds 640, so reset does not reach it.
		assertEquals(640, copy.width);
	}
}
