// Stand-in for the NeoX game engine's plug-in interface: the calls the engine makes on each plug-in.
package com.netease.neox;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

public interface IPlugin {
	String getName();

	void onCreate(Activity context, Bundle savedInstanceState);

	void onPause(Activity context);

	void onStop(Activity context);

	void onResume(Activity context);

	void onRestart(Activity context);

	void onActivityResult(Activity context, int requestCode, int resultCode, Intent data);

	void onWindowFocusChanged(Activity context, boolean hasFocus);

	void onConfigurationChanged(Activity context, Configuration config);

	void onNewIntent(Activity context, Intent intent);

	void onSaveInstanceState(Activity context, Bundle bundle);

	void onBackPressed(Activity context);
}
