/*
 * One AR anchor: its identifier, type, alignment and validity flag, plus transform, center and
 * extent arrays of 16, 4 and 4 floats allocated up front.
 */
package com.netease.insightar.ar;

public class InsightARAnchorData {
	public String identifier;
	public int type;
	public int alignment;
	public int isValid;
	public float transform[] = new float[16];
	public float center[] = new float[4];
	public float extent[] = new float[4];
}
