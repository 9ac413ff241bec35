package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The start: joins the plug-ins to this activity and hands them its lifecycle and results.
 */
public class MainActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		PluginUtils.getInstance().setMainActivity(this);
		PluginUtils.getInstance().addPlugin(new PluginFacebook());
		PluginUtils.getInstance().onLifeCycle(InterfacePlugin.ActivityLifeCycle.Create, savedInstanceState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		PluginUtils.getInstance().onActivityResult(requestCode, resultCode, data);
	}
}
