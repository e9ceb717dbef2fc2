/*
 * Defines the integer codes passed to onARError and maps each code to a readable message. Each
 * message is an upper-case label, a period and a short description. Codes with WARNING_ and ERROR_
 * prefixes share one numeric range, so only the name tells a warning from an error.
 */
package com.netease.insightar.ar;

public class InsightARError {
	/**
	 * The codes run from 0 to 23 with no gaps, and getErrorMessage has one case for each of them.
	 */
	public static final int SUCCESS = 0;
	public static final int ERROR_CAMERA_DEVICE = 1;
	public static final int ERROR_CAMERA_PERMISSION = 2;
	public static final int ERROR_CAMERA_TIMEOUT = 3;
	public static final int ERROR_CAMERA_DISABLE = 4;
	public static final int ERROR_CAMERA_UNKNOWN = 5;
	public static final int WARNING_IMU_ACCESS = 6;
	public static final int WARNING_ACCE_ACCESS = 7;
	public static final int WARNING_GYRO_ACCESS = 8;
	public static final int WARNING_GRAV_ACCESS = 9;
	public static final int ERROR_NO_IMU_DATA = 10;
	public static final int ERROR_CONFIGFILE_NOT_FOUND = 11;
	public static final int ERROR_CONFIGFILE_ERROR = 12;
	public static final int ERROR_AppKey_SECRET_ERROR = 13;
	public static final int WARNING_AR_RUNGING = 14;
	public static final int ERROR_DEVICE_UNSUPPORTED = 15;
	public static final int WARNING_INSUFFICIENT_FEATURES = 16;
	public static final int WARNING_TRACK_BAD = 17;
	public static final int WARNING_LOW_LIGHT = 18;
	public static final int WARNING_EXCESSIVE_MOTION = 19;
	public static final int ERROR_IMU_ACCESS = 20;
	public static final int ERROR_API_LEVEL = 21;
	public static final int ERROR_ARCORE_INIT_FAIL = 22;
	public static final int ERROR_ARCORE_RESUME_FAIL = 23;

	/**
	 * Starts from "SUCCESS" and overwrites it only in a matching case.
	 */
	public static String getErrorMessage(int error) {
		String rs = "SUCCESS";
		switch (error) {
		// Code 0 keeps the initial "SUCCESS".
		case SUCCESS:
			break;
		case ERROR_CAMERA_DEVICE:
			rs = "ERROR_CAMERA_DEVICE.Camera may be in use,or maybe permission is not granted";
			break;
		case ERROR_CAMERA_PERMISSION:
			rs = "ERROR_CAMERA_PERMISSION.Camera permission is not granted";
			break;
		case ERROR_CAMERA_TIMEOUT:
			rs = "ERROR_CAMERA_TIMEOUT.Opening camera is out of wait Time";
			break;
		case ERROR_CAMERA_DISABLE:
			rs = "ERROR_CAMERA_DISABLE.Camera is not available,or permission may be not granted";
			break;
		case ERROR_CAMERA_UNKNOWN:
			rs = "ERROR_CAMERA_UNKNOWN.Camera is not available with unknown reason";
			break;
		case WARNING_IMU_ACCESS:
			rs = "WARNING_IMU_ACCESS.This device's IMU sensor service is not available";
			break;
		case WARNING_ACCE_ACCESS:
			rs = "WARNING_ACCE_ACCESS.This device's accelerator sensor is not available";
			break;
		case WARNING_GYRO_ACCESS:
			rs = "WARNING_GYRO_ACCESS.This device's gyroscrope sensor is not available";
			break;
		case WARNING_GRAV_ACCESS:
			rs = "WARNING_GRAV_ACCESS.This device's gravity sensor is not available";
			break;
		case ERROR_NO_IMU_DATA:
			rs = "ERROR_NO_IMU_DATA.This type ARScene is running with IMU sensors which is not available";
			break;
		case ERROR_CONFIGFILE_NOT_FOUND:
			rs = "ERROR_CONFIGFILE_NOT_FOUND.InsightAR SDK config files is missing,please check the files configured in MR";
			break;
		case ERROR_CONFIGFILE_ERROR:
			rs = "ERROR_CONFIGFILE_ERROR.InsightAR SDK config files is Wrong,please check the files configured in MR";
			break;
		case ERROR_AppKey_SECRET_ERROR:
			rs = "ERROR_AppKey_SECRET_ERROR.Checking authentication work went wrong,plaese check the network, AppKey or AppSecret ";
			break;
		case WARNING_AR_RUNGING:
			rs = "WARNING_AR_RUNGING.Current ARScene is running";
			break;
		case ERROR_DEVICE_UNSUPPORTED:
			rs = "ERROR_DEVICE_UNSUPPORTED.Sorry this device is not support by InsightAR,maybe because OS version is too low,or performace is not satisfied";
			break;
		case WARNING_INSUFFICIENT_FEATURES:
			rs = "WARNING_INSUFFICIENT_FEATURES.This environment may be too simple and lack of features for AR-Tracking";
			break;

		case WARNING_TRACK_BAD:
			rs = "WARNING_TRACK_BAD.Sorry ,AR is working badly right now";
			break;
		case WARNING_LOW_LIGHT:
			rs = "WARNING_LOW_LIGHT.This environment may be too dark.Please move to somewhere brighter";
			break;
		case WARNING_EXCESSIVE_MOTION:
			rs = "WARNING_EXCESSIVEMOTION.Your movement was too fast";
			break;
		case ERROR_IMU_ACCESS:
			rs = "ERROR_IMU_ACCESS.Some problem occur when accessing sensors";
			break;
		// This code is separate from ERROR_DEVICE_UNSUPPORTED (15), which covers low OS version or
		// performance, and each has its own message.
		case ERROR_API_LEVEL:
			rs = "ERROR_API_LEVEL.This device's API level may be not in supported list";
			break;
		case ERROR_ARCORE_INIT_FAIL:
			rs = "ERROR_ARCORE_INIT_FAIL.Failed to init ARCore";
			break;
		case ERROR_ARCORE_RESUME_FAIL:
			rs = "ERROR_ARCORE_RESUME_FAIL.Failed to resume ARCore";
			break;
		// Any value outside 0 to 23, for example -1 or 24, lands here and returns "SUCCESS", the
		// same text as code 0. The text alone therefore cannot tell an unknown code from success,
		// so callers should check the code.
		default:
			break;
		}
		return rs;
	}

}
