/*
 * Bridges a host command interface to the Facebook SDK for login, logout, friend lists, sharing
 * and app-event logging. sendCommand dispatches on nFunc, and completions report through
 * PluginUtils.onPluginResultAsync with status 0 on success, 2 on cancel or when busy, and 4 with
 * an error text. Only one command runs at a time: curRequestCode holds its code and each
 * completion resets it to -1. SDK flows that return through activity results use callbackManager,
 * which onLifeCycle(Create) must create first and onActivityResult feeds. Dialogs and SDK calls
 * are posted to the main activity's UI thread.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.velverel.lib.AlphaProgressDialog;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginFragment;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginFacebook implements InterfacePlugin
{
	private static final String LOG_TAG = "SocialFacebook";
	/**
	 * Created in PluginFacebookInit; the share and login callbacks are registered on it, and
	 * onActivityResult forwards results into it.
	 */
	private CallbackManager callbackManager;
	LoginFragment uiHelper;
	/**
	 * Set when a friend list is requested without a token, so that doAfterRequest fetches friends
	 * instead of the profile once login succeeds.
	 */
	private boolean isGetFriends;

	private boolean m_loginInited = false;

	/**
	 * Cancelling the loading spinner answers the pending request as cancelled at once and frees
	 * the slot; the Graph callback in doAfterRequest then sees a changed code and drops its late
	 * answer.
	 */
	private DialogInterface.OnCancelListener mCancelListener = new DialogInterface.OnCancelListener()
	{
		@Override
		public void onCancel(DialogInterface dialog)
		{
			PluginUtils.onPluginResultAsync(curRequestCode, 2, null);
			curRequestCode = -1;
			mSpinner = null;
		}
	};
	/**
	 * -1 means no command is in progress; sendCommand refuses new commands while this is 0 or
	 * more.
	 */
	private int curRequestCode = -1;
	private Activity mContext;
	private ProgressDialog mSpinner = null;
	/**
	 * Request code registered for the share dialog; onActivityResult uses it to recognise a share
	 * that came back without data.
	 */
	private int lastRequestCode;
	private String lastUid = null; // cache the uid for quick response
	private boolean m_bNeedPublish = false;

	/**
	 * Static, so the setting applies to every instance; LogE ignores it and always logs.
	 */
	protected static boolean bDebug = false;
	protected static void LogE(String msg, Exception e)
	{
		Log.e(LOG_TAG, msg, e);
		e.printStackTrace();
	}

	protected static void LogD(String msg)
	{
		if (bDebug)
			Log.d(LOG_TAG, msg);
	}

	public PluginFacebook()
	{
		super();
		// Captures the host's main activity, which every dialog and UI-thread post below uses.
		mContext = PluginUtils.getInstance().getMainActivity();
	}

	public void setDebugMode(boolean bDebugMode)
	{
		bDebug = bDebugMode;
	}

	private int curRequestType;

	/**
	 * Prefers a link share when "link" is present, otherwise decodes the "picture" file into a
	 * photo share. If the dialog cannot show that content and a "backLink" exists, it falls back
	 * to sharing that link. The result returns through callbackManager and is reported against
	 * curRequestCode.
	 */
	private void shareToFacebook(final Bundle requestInfos)
	{
		mContext.runOnUiThread(new Runnable()
		{
			public void run()
			{
				ShareContent content = null;

				if (requestInfos.getString("link") != null)
				{
					ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
					builder.setContentUrl(Uri.parse(requestInfos.getString("link")));

					content = builder.build();
				}

				else
				{
					Bitmap image = BitmapFactory.decodeFile(requestInfos.getString("picture"));
					SharePhotoContent.Builder builder = new SharePhotoContent.Builder();
					SharePhoto sharePhoto = new SharePhoto.Builder().setBitmap(image).build();
					builder.addPhoto(sharePhoto);

					content = builder.build();
				}

				ShareDialog newShareDialog = new ShareDialog(mContext);
				
				if (!newShareDialog.canShow(content) && requestInfos.getString("backLink") != null)
				{
					ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
					builder.setContentUrl(Uri.parse(requestInfos.getString("backLink")));

					content = builder.build();
				}
				
				// The registered code is what the share dialog uses for its activity result, and
				// it is kept for the cancel check in onActivityResult.
				lastRequestCode = PluginUtils.getInstance().registerRequestCode(PluginFacebook.this, 3001);
				newShareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>()
				{
					@Override
					public void onSuccess(Sharer.Result result)
					{
						PluginUtils.onPluginResultAsync(curRequestCode, 0, null);
						curRequestCode = -1;
					}

					@Override
					public void onCancel()
					{
						PluginUtils.onPluginResultAsync(curRequestCode, 2, null);
						curRequestCode = -1;
					}

					@Override
					public void onError(FacebookException exception)
					{
						LogE(exception.toString(), exception);
						PluginUtils.onPluginResultAsync(curRequestCode, 4, exception.toString());
						curRequestCode = -1;
					}

				}, lastRequestCode);
				
				newShareDialog.show(content);
			}
		});
	}

	private void showLoading()
	{
		// At most one spinner exists at a time; it is cancelable, so a back press reaches
		// mCancelListener.
		if (mSpinner == null)
		{
			mSpinner = new AlphaProgressDialog(mContext);
			mSpinner.show();
			mSpinner.setOnCancelListener(mCancelListener);
			mSpinner.setCancelable(true);
		}
	}

	private void closeLoading()
	{
		if (mSpinner != null)
		{
			mSpinner.dismiss();
			mSpinner = null;
		}
	}

	/**
	 * Runs once a token exists: either fetches friends, or asks the Graph API for the user's
	 * profile with the spinner shown until the answer arrives. A successful profile answer caches
	 * the id so a later login with a live token can reply at once.
	 */
	private void doAfterRequest()
	{
		if (isGetFriends)
		{
			PluginFacebookGetFriends();
		}
		else
		{
			showLoading();
			final AccessToken accesstoken = AccessToken.getCurrentAccessToken();
			// Captured so the callback can tell whether the request it belongs to is still the
			// pending one.
			final int requestCode = curRequestCode;

			GraphRequest request = GraphRequest.newMeRequest(accesstoken, new GraphRequest.GraphJSONObjectCallback()
			{
				@Override
				public void onCompleted(JSONObject me, GraphResponse response)
				{
					// A cancelled spinner has already answered this request.
					if (requestCode != curRequestCode)
						return;
					if (response.getError() != null)
					{
						Log.e("PluginFacebook", "loginToFacebook getError");
						PluginUtils.onPluginResultAsync(curRequestCode, 4, response.getError().toString());
					}
					else
					{
						Log.e("PluginFacebook", "loginToFacebook" + me.toString());
						lastUid = me.optString("id"); // cache id for quick
														// response
						PluginUtils.onPluginResultAsync(curRequestCode, 0, me.toString());

					}
					curRequestCode = -1;
					closeLoading();
				}
			});
			Bundle returnParams = request.getParameters();
			// Limits the Graph answer to these profile fields.
			returnParams.putString("fields", "id,name,email,picture");
			request.executeAsync();
		}
	}

	/**
	 * Three cases: no token starts the SDK login, whose success continues in doAfterRequest; a
	 * token with a cached uid replies at once with a JSON object holding only the id; a token
	 * without a cached uid fetches the profile.
	 */
	private void loginToFacebook()
	{
		mContext.runOnUiThread(new Runnable()
		{
			public void run()
			{

				List<String> permissionsList = new ArrayList<String>();
				permissionsList.add("public_profile");
				permissionsList.add("user_friends");
				permissionsList.add("email");

				Set<String> permissions = Collections.unmodifiableSet(new HashSet<String>(permissionsList));
				final AccessToken accesstoken = AccessToken.getCurrentAccessToken();
				Log.e("PluginFacebook", "loginToFacebook()");
				// The LoginManager callback is registered only on the first call; later logins
				// reuse that registration.
				if (!m_loginInited)
				{
					m_loginInited = true;
					LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>()
					{

						@Override
						public void onSuccess(LoginResult loginResult)
						{

							doAfterRequest();
						}

						@Override
						public void onCancel()
						{
							// Clearing the cached uid makes the next login with a token fetch the
							// profile again.
							lastUid = null;
							PluginUtils.onPluginResultAsync(curRequestCode, 2, null);
							curRequestCode = -1;
						}

						@Override
						public void onError(FacebookException exception)
						{
							LogE(exception.toString(), exception);
							lastUid = null;
							PluginUtils.onPluginResultAsync(curRequestCode, 4, exception.toString());
							curRequestCode = -1;
						}

					});
				}
				if (accesstoken == null)
				{
					// if not log in, log in with the latest permissions
					Log.e("PluginFacebook", "logInWithReadPermissions(mContext, permissions)");
					LoginManager.getInstance().logInWithReadPermissions(mContext, permissions);
				}
				else
				{
					// login already, use cached id to quick response
					if (lastUid != null)
					{
						PluginUtils.onPluginResultAsync(curRequestCode, 0, String.format("{\"id\":\"%s\"}", lastUid));
						curRequestCode = -1;
					}
					else
					{
						doAfterRequest();
					}
				}
			}
		});
	}

	private void logoutFacebook()
	{
		mContext.runOnUiThread(new Runnable()
		{
			public void run()
			{
				lastUid = null;

				// clean up cached tokens
				LoginManager.getInstance().logOut();
				// Logout is reported as success straight after the SDK call, with nothing awaited.
				PluginUtils.onPluginResultAsync(curRequestCode, 0, null);
				curRequestCode = -1;
			}
		});
	}

	@Override
	public int getPluginFunc()
	{
		return 26;
	}

	@Override
	public String getPluginInfo()
	{
		return "Brief:Android Facebook Plugin; PluginVersion:0.1; SDK Version:" + FacebookSdk.getSdkVersion() + "; Platform:Android; Programmer:jdoe";
	}

	@Override
	public void changeConfigs(JSONObject params)
	{
		// Only a present key changes the flag; otherwise the earlier value stays.
		if (params.has("needPublish"))
			m_bNeedPublish = params.optBoolean("needPublish");
	}

	@Override
	public void sendCommand(int nRequestCode, int nFunc, JSONObject params)
	{
		// A command arriving while another is pending is answered as cancelled, and the pending
		// one keeps its slot.
		if (curRequestCode >= 0)
		{
			PluginUtils.onPluginResultAsync(nRequestCode, 2, null);
			return;
		}
		Log.e("PluginFacebook", "PluginFacebook sendCommand ");
		curRequestCode = nRequestCode;
		if (nFunc == 1)// share page
		{
			final Bundle requestInfos = new Bundle();
			try
			{
				// "backUrl" is read only alongside "image", so a link-only share has no fallback
				// link.
				if (params.has("url"))
					requestInfos.putString("link", params.getString("url"));
				if (params.has("image"))
				{
					requestInfos.putString("picture", params.getString("image"));

					if (params.has("backUrl"))
					{
						requestInfos.putString("backLink", params.getString("backUrl"));
					}

				}
			}

			catch (JSONException e1)
			{
				e1.printStackTrace();
			}

			shareToFacebook(requestInfos);
		}

		else if (nFunc == 4)
		{
			curRequestType = 0;
			// Reset first so a plain login fetches the profile even if an earlier friends request
			// left the flag set.
			isGetFriends = false;
			if (params != null)
			{
				try
				{
					// Logout and getFriends each take over and skip the login below; a JSON error
					// in these checks falls through to a plain login.
					if (params.has("logout") && params.getBoolean("logout"))
					{
						Log.e("PluginFacebook", "logoutFacebook()");
						logoutFacebook();
						return;
					}

					if (params.has("getFriends") && params.getBoolean("getFriends"))
					{
						Log.e("PluginFacebook", "PluginFacebookGetFriends()");
						PluginFacebookGetFriends();
						return;
					}

					if (params.has("rtype"))
					{
						curRequestType = params.getInt("rtype");
					}
				}

				catch (JSONException e1)
				{
					e1.printStackTrace();
				}
			}
			loginToFacebook();
		}
		else if (nFunc == 3)
		{
			try
			{
				// Each known event name maps to an SDK event with one value taken from "params";
				// any other name is logged as given, with every key of the "params" object copied
				// as a string.
				String event = params.getString("event");
				AppEventsLogger logger = AppEventsLogger.newLogger(mContext);
				Bundle bparams = new Bundle();
				switch (event)
				{
				case "PreAchievement":
					bparams.putString("fb_description", params.optString("params"));
					logger.logEvent("fb_mobile_achievement_unlocked", bparams);
					break;
				case "PreRegister":
					bparams.putString("fb_registration_method", params.optString("params"));
					logger.logEvent("fb_mobile_complete_registration", bparams);
					break;
				case "PreTutorial":
					bparams.putString("fb_content_id", params.optString("params"));
					bparams.putInt("fb_success", 1);
					logger.logEvent("fb_mobile_tutorial_completion", bparams);
					break;
				case "PreUserLevel":
					bparams.putString("fb_level", params.optString("params"));
					logger.logEvent("fb_mobile_level_achieved", bparams);
					break;
				case "PrePurchase":
					JSONObject pparam = params.getJSONObject("params");
					bparams.putString("fb_content_id", pparam.optString("itemId"));
					// Currency.getInstance throws IllegalArgumentException for an unknown code,
					// and a missing price gives NaN, which BigDecimal.valueOf rejects with
					// NumberFormatException, a subclass; both reach the catch below.
					logger.logPurchase(BigDecimal.valueOf(pparam.optDouble("price")), Currency.getInstance(pparam.optString("currency")), bparams);
					break;
				case "PrePaymentInfo":
					bparams.putInt("fb_success", params.getInt("params"));
					logger.logEvent("fb_mobile_add_payment_info", bparams);
					break;
				default:
					JSONObject eparam = params.getJSONObject("params");
					Iterator<String> iter = eparam.keys();
					while (iter.hasNext())
					{
						String key = iter.next();
						bparams.putString(key, eparam.getString(key));
					}
					logger.logEvent(event, bparams);
					break;
				}
			}
			catch (JSONException | IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			// Reported as success even when parsing or logging failed above.
			PluginUtils.onPluginResultAsync(curRequestCode, 0, null);
			curRequestCode = -1;
		}
	}

	@Override
	public void onActivityResult(final int requestCode, int resultCode, Intent intent)
	{
		// Forwarded first so the SDK callbacks run before the cancel check below.
		callbackManager.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == lastRequestCode)
		{
			// A share result with no intent counts as a user cancel, reported only if a command is
			// still pending so it is not answered twice.
			if (intent == null)// cancel by user
			{
				if (curRequestCode >= 0)
				{
					PluginUtils.onPluginResultAsync(curRequestCode, 2, null);
					curRequestCode = -1;
				}
			}
		}
	}

	@Override
	public void onLifeCycle(ActivityLifeCycle lifeCycle, Bundle bundle)
	{
		switch (lifeCycle)
		{
		case Create:
			PluginFacebookInit();
			break;
		default:
			break;
		}
	}

	// Initialize the facebook sdk and session
	private void PluginFacebookInit()
	{
		// Must run before any command, since callbackManager is created here and the login and
		// share flows register on it.
		Log.e("PluginFacebook", "PluginFacebookInit()");
		FacebookSdk.sdkInitialize(mContext);
		AppEventsLogger.activateApp(mContext);
		callbackManager = CallbackManager.Factory.create();
	}

	// Get your friend list
	private void PluginFacebookGetFriends()
	{

		// With a token the friend list is requested directly; without one, isGetFriends marks the
		// request so a successful login ends by calling back here.
		AccessToken accesstoken = AccessToken.getCurrentAccessToken();
		if (accesstoken != null)
		{
			GraphRequest request = GraphRequest.newMyFriendsRequest(accesstoken, new GraphRequest.GraphJSONArrayCallback()
			{
				@Override
				public void onCompleted(JSONArray jsonArray, GraphResponse response)
				{
					if (response.getError() != null)
					{
						Log.e("PluginFacebook", "PluginFacebookGetFriends getError");
						PluginUtils.onPluginResultAsync(curRequestCode, 4, response.getError().toString());
					}
					else
					{
						Log.e("PluginFacebook", "PluginFacebookGetFriends success" + jsonArray.toString());
						PluginUtils.onPluginResultAsync(curRequestCode, 0, jsonArray.toString());

					}
					// Cleared so the next login fetches the profile instead of friends.
					isGetFriends = false;
					curRequestCode = -1;
				}
			});
			Bundle returnParams = request.getParameters();
			// Limits each friend entry to these fields.
			returnParams.putString("fields", "id,name,picture");
			request.executeAsync();
		}
		else
		{
			isGetFriends = true;
			loginToFacebook();
		}

	}

}
