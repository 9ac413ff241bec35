package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Joins the plug-ins to the main activity and to the engine: commands in, results out.
 */
public class PluginUtils
{
	/** The engine's side: it hears each plug-in result. */
	public interface PluginResultListener
	{
		void onPluginResult(int requestCode, int status, String data);
	}

	private static final PluginUtils instance = new PluginUtils();
	private Activity mainActivity;
	private final List<InterfacePlugin> plugins = new ArrayList<InterfacePlugin>();
	private final Map<Integer, InterfacePlugin> requestCodes = new HashMap<Integer, InterfacePlugin>();
	private PluginResultListener listener;

	public static PluginUtils getInstance()
	{
		return instance;
	}

	public Activity getMainActivity()
	{
		return mainActivity;
	}

	/** Plug-ins belong to the activity they were made with, so a new main activity starts with none. */
	public void setMainActivity(Activity activity)
	{
		mainActivity = activity;
		plugins.clear();
		requestCodes.clear();
	}

	public void addPlugin(InterfacePlugin plugin)
	{
		plugins.add(plugin);
	}

	public void setListener(PluginResultListener resultListener)
	{
		listener = resultListener;
	}

	/** Reserves an activity request code for a plug-in: the code asked for, or the next one that no other plug-in holds. */
	public int registerRequestCode(InterfacePlugin plugin, int code)
	{
		while (requestCodes.containsKey(code) && requestCodes.get(code) != plugin)
			code++;
		requestCodes.put(code, plugin);
		return code;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		for (InterfacePlugin plugin : plugins)
			plugin.onActivityResult(requestCode, resultCode, data);
	}

	public void onLifeCycle(InterfacePlugin.ActivityLifeCycle lifeCycle, Bundle bundle)
	{
		for (InterfacePlugin plugin : plugins)
			plugin.onLifeCycle(lifeCycle, bundle);
	}

	/** Hands an engine command to the first plug-in whose func mask has bit 1 << nFunc. */
	public void sendCommand(int nRequestCode, int nFunc, JSONObject params)
	{
		for (InterfacePlugin plugin : plugins)
		{
			if ((plugin.getPluginFunc() & (1 << nFunc)) != 0)
			{
				plugin.sendCommand(nRequestCode, nFunc, params);
				return;
			}
		}
	}

	/** Hands a result to the engine's side later on the main thread, never inside the caller. */
	public static void onPluginResultAsync(final int requestCode, final int status, final String data)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				if (instance.listener != null)
					instance.listener.onPluginResult(requestCode, status, data);
			}
		});
	}
}
