// Stand-in for the push service's SDK, which can't be had here: only the members that Pushwoosh
// calls. It registers with no server and sends no tags over the network; it logs them instead.
package com.arellomobile.android.push;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Map;
import java.util.UUID;

public class PushManager
{
	private final static String TAG = "PushManager";

	private final String m_AppId;
	private final String m_SenderId;

	public PushManager(Context context, String appId, String senderId)
	{
		m_AppId = appId;
		m_SenderId = senderId;
	}

	public void onStartup(Context context)
	{
		// NOTE: Report the registration the way the app listens for it
		String registrationId = UUID.randomUUID().toString();
		Log.i(TAG, "Registered app " + m_AppId + " with sender " + m_SenderId + " as " + registrationId);

		Intent intent = new Intent(context.getPackageName() + ".com.arellomobile.android.push.REGISTER_BROAD_CAST_ACTION");
		intent.putExtra("REGISTER_EVENT", registrationId);
		context.sendBroadcast(intent);
	}

	public static void sendTags(Context context, Map<String, Object> tags, Object callback)
	{
		for (Map.Entry<String, Object> tag : tags.entrySet())
		{
			Object value = tag.getValue();
			Log.i(TAG, "Tag " + tag.getKey() + " = " + value + " (" + value.getClass().getSimpleName() + ")");
		}
	}
}
