/*
 * Looks up a resource id by type and name in the app's own package; getIdentifier gives 0 when no
 * such resource exists.
 */
package com.dordetor.softstarsdk;

import android.content.Context;

public final class ResourceHelper {

	public static int getResourceId(Context context, String type, String name) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
