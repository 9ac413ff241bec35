package com.velverel.plugin;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * A plug-in of the game: it takes the engine's commands and the activity's lifecycle and results.
 */
public interface InterfacePlugin
{
	enum ActivityLifeCycle
	{
		Create
	}

	/** The bit mask of the funcs this plug-in serves: bit 1 << func. */
	int getPluginFunc();

	String getPluginInfo();

	void changeConfigs(JSONObject params);

	void sendCommand(int nRequestCode, int nFunc, JSONObject params);

	void onActivityResult(int requestCode, int resultCode, Intent intent);

	void onLifeCycle(ActivityLifeCycle lifeCycle, Bundle bundle);
}
