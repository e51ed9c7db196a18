/*
 * Connects one activity to the Pushwoosh push library. The constructor reads the app and sender
 * ids from the game.json asset, registers two broadcast receivers, starts the PushManager and
 * checks the launch intent. Launch intents, new intents, register broadcasts and push broadcasts
 * each lead to a toast describing the event. pause and resume remove and re-add the receivers. If
 * setup fails, getManager returns null and the tag senders do nothing.
 */
package com.dravaren.featurepack.pushwoosh;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.arellomobile.android.push.BasePushMessageReceiver;
import com.arellomobile.android.push.PushManager;
import com.arellomobile.android.push.utils.RegisterBroadcastReceiver;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Pushwoosh
{
	private final static String TAG = "Pushwoosh";
	
	private final Activity m_Activity;
	/**
	 * Null when game.json could not be read or the library failed to start; both sendTag overloads
	 * check it.
	 */
	private final PushManager m_Manager;

	public Pushwoosh(Activity activity, Bundle savedInstanceState)
	{
		m_Activity = activity;
		
		// NOTE: The Pushwoosh ids are read from the game.json asset
		String appId = null;
		String senderId = null;
		try
		{
			// Lines are joined without their line breaks, which JSON parsing does not need.
			BufferedReader streamReader = new BufferedReader(new InputStreamReader(activity.getAssets().open("game.json"), "UTF-8"));
			StringBuilder responseStrBuilder = new StringBuilder();
			String inputStr;

			while ((inputStr = streamReader.readLine()) != null)
				responseStrBuilder.append(inputStr);

			streamReader.close();

			JSONObject gameJson = new JSONObject(responseStrBuilder.toString());

			// getString throws when a key is missing, so a missing id ends in the catch below and
			// leaves the manager null.
			appId = gameJson.getString("PUSHWOOSH_APP_ID");
			senderId = gameJson.getString("PUSHWOOSH_SENDER_ID");
		}
		catch (Exception e)
		{
			Log.e(TAG, "Failed while reading game.json: " + e.getMessage());
			// The field is final, so it must be assigned on this early-return path too.
			m_Manager = null;
			return;
		}

		PushManager manager;
	    try
	    {
	    	registerReceivers();
	    	manager = new PushManager(activity, appId, senderId);
	    	manager.onStartup(activity);
	    	
	        checkMessage(activity.getIntent());
	    }
	    catch (Exception e)
	    {
			// Undoes the registration above when starting the manager or checking the intent
			// fails; unregisterReceivers tolerates receivers that were never registered.
			unregisterReceivers();
			
	    	String message = null;
	    	
	    	// The cause's message is preferred, with the exception's own message used when there
	    	// is no cause or it has no message.
	    	if (e.getCause() != null)
	    		message = e.getCause().getMessage();
	    		
			Log.e(TAG, "Failed to initialize PushManager: " + ((message == null) ? e.getMessage() : message));
	    	
	    	m_Manager = null;
	    	return;
	    }

	    // Reached only after startup and the launch-intent check both succeeded.
	    m_Manager = manager;
	}
	
    public void destroy()
    {
    }
    
    public void pause()
    {
        if (m_Activity != null)
		{
    		unregisterReceivers();
	    }
    }

    public void resume()
    {
    	if (m_Activity != null)
		{
    		registerReceivers();
	    }
    }
    
    public void onNewIntent(Intent intent)
    {
		if (m_Activity != null)
		{
	    	// NOTE: The intent is set only while it is being checked
	    	m_Activity.setIntent(intent);
	        checkMessage(intent);
	        // Afterwards an empty intent replaces it, so a later getIntent carries no event
	        // extras.
	        m_Activity.setIntent(new Intent());
		}
    }

    public void sendTag(String tag, String value)
    {
		if (m_Manager != null)
		{
        	Map<String, Object> values = new HashMap<String, Object>();
        	values.put(tag, value);
 	
    	    // The map holds exactly one tag; the shared static call sends it with a null third
    	    // argument.
    	    PushManager.sendTags(m_Activity, values, null);
    	}
    }

    public void sendTag(String tag, int value)
    {
		if (m_Manager != null)
		{
        	Map<String, Object> values = new HashMap<String, Object>();
        	values.put(tag, value);
 	
    	    PushManager.sendTags(m_Activity, values, null);
    	}
    }

    public void sendTagInc(String tag, int value)
    {
        // Goes through the String overload, so sendTagInc("level", 3) sends the string "#pwinc#3".
        sendTag(tag, "#pwinc#" + Integer.toString(value));
    }

	public PushManager getManager()
	{
		return m_Manager;
	}

	public void registerReceivers()
	{
		// NOTE: A receiver registered twice gets each broadcast twice, so what is held is dropped first
		unregisterReceivers();

		// Action names are prefixed with the package name, e.g. package a.b gives
		// "a.b.action.PUSH_MESSAGE_RECEIVE".
		IntentFilter intentFilter = new IntentFilter(m_Activity.getPackageName() + ".action.PUSH_MESSAGE_RECEIVE");

		m_Activity.registerReceiver(m_PushMessageReceiver, intentFilter);
		m_Activity.registerReceiver(m_RegisterReceiver, new IntentFilter(m_Activity.getPackageName()
				+ ".com.arellomobile.android.push.REGISTER_BROAD_CAST_ACTION"));
	}

	public void unregisterReceivers()
	{
		try
		{
			// unregisterReceiver throws for a receiver that is not registered; each catch swallows
			// that, so this method is safe to call in any state.
			m_Activity.unregisterReceiver(m_PushMessageReceiver);
		}
		catch (Exception e)
		{
			// pass.
		}

		try
		{
			m_Activity.unregisterReceiver(m_RegisterReceiver);
		}
		catch (Exception e)
		{
			// pass through
		}
	}
	
	private void checkMessage(Intent intent)
	{
		if (null != intent)
		{
			// Only the first matching extra in this order is shown, even if an intent carries
			// several.
			if (intent.hasExtra("PUSH_RECEIVE_EVENT"))
			{
				showMessage("push message is " + intent.getExtras().getString("PUSH_RECEIVE_EVENT"));
			}
			else if (intent.hasExtra("REGISTER_EVENT"))
			{
				showMessage("register");
			}
			else if (intent.hasExtra("UNREGISTER_EVENT"))
			{
				showMessage("unregister");
			}
			else if (intent.hasExtra("REGISTER_ERROR_EVENT"))
			{
				showMessage("register error");
			}
			else if (intent.hasExtra("UNREGISTER_ERROR_EVENT"))
			{
				showMessage("unregister error");
			}

			// This clears the activity's own intent, not the argument; they are the same object
			// only when onNewIntent set it first.
			resetIntentValues();
		}
	}

	/**
	 * Will check main Activity intent and if it contains any PushWoosh data, will clear it
	 */
	private void resetIntentValues()
	{
		Intent mainAppIntent = m_Activity.getIntent();

		// Like checkMessage, only the first extra found is removed, so an intent with two event
		// extras keeps the second.
		if (mainAppIntent.hasExtra("PUSH_RECEIVE_EVENT"))
		{
			mainAppIntent.removeExtra("PUSH_RECEIVE_EVENT");
		}
		else if (mainAppIntent.hasExtra("REGISTER_EVENT"))
		{
			mainAppIntent.removeExtra("REGISTER_EVENT");
		}
		else if (mainAppIntent.hasExtra("UNREGISTER_EVENT"))
		{
			mainAppIntent.removeExtra("UNREGISTER_EVENT");
		}
		else if (mainAppIntent.hasExtra("REGISTER_ERROR_EVENT"))
		{
			mainAppIntent.removeExtra("REGISTER_ERROR_EVENT");
		}
		else if (mainAppIntent.hasExtra("UNREGISTER_ERROR_EVENT"))
		{
			mainAppIntent.removeExtra("UNREGISTER_ERROR_EVENT");
		}

		m_Activity.setIntent(mainAppIntent);
	}

	private void showMessage(String message)
	{
		Toast.makeText(m_Activity, message, Toast.LENGTH_LONG).show();
	}

	BroadcastReceiver m_RegisterReceiver = new RegisterBroadcastReceiver()
	{
		@Override
		public void onRegisterActionReceive(Context context, Intent intent)
		{
			// Register broadcasts go through the same extra checks as launch and new intents.
			checkMessage(intent);
		}
	};

    private BroadcastReceiver m_PushMessageReceiver = new BasePushMessageReceiver()
    {
        @Override
        protected void onMessageReceive(Intent intent)
        {
            // The pw_data_json_string extra contains the JSON payload of the push notification.
            showMessage("push message is " + intent.getExtras().getString("pw_data_json_string"));
        }
    };
 }
