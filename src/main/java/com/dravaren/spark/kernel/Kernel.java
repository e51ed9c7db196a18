package com.dravaren.spark.kernel;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Field;

public class Kernel
{
	/**
	 * Devices reporting less total memory than this get the warning dialog; 300 * 1024 * 1024 =
	 * 314572800 bytes.
	 */
	static private final long MEMORY_THRESHOLD = 300 * 1024 * 1024; // 300 MB

	private boolean m_WasOrientationLocked = false;
	
	private TextInput m_TextInput = null;
	private static Kernel m_Instance = null;
    private final Activity m_Activity;

	public Kernel(Activity activity)
	{
		// The static instance points at the newest Kernel and is cleared by destroy, so
		// getInstance returns null before construction and after destruction.
		m_Instance = this;
		
		// NOTE: Keep reference to our main activity
        m_Activity = activity;
        
        // NOTE: Store if the orientation is locked or not
        m_WasOrientationLocked = !isOrientationLocked();
        
        // NOTE: Along lock initiallization we also set the orientation stuff
        updateOrientationLock();
        
        // NOTE: initialize the text input handler
        m_TextInput = new TextInput(activity);
        
        // NOTE: show low memory warning if needed
        showLowMemoryWarningIfApplicable();
	}
	
    public void destroy()
    {
    	m_Instance = null;
    }

	public void start() {}
	public void stop() {}

	public void pause() {}
	public void resume() {}
	
	public static Kernel getInstance()
	{
		return m_Instance;
	}
	
	public void showTextInput(int x, int y, int w, int h)
    {
        m_TextInput.showTextInput(x, y, w, h);
    }
    
    public void hideTextInput()
    {
        m_TextInput.hideTextInput();
    }
    
    public boolean isKeyboardVisible()
    {
    	return m_TextInput.isVisible();
    }

	public void setKeepScreenOn(boolean set)
	{
		doSetKeepScreenOn(set);
	}
	
	private void doSetKeepScreenOn(final boolean set)
	{
		// This should be run ONLY on the UI thread!
		m_Activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Call keepScreenOn method on View (if available)
				Window window = m_Activity.getWindow();
				View mainView = null;
				
				if (window != null)
				    mainView = window.findViewById(android.R.id.content);
				    
				if (mainView != null)
				    mainView.setKeepScreenOn(set);
			
				// Add/Remove flags to the main activity window
				if (set)
					m_Activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				else
					m_Activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
	}
	
	public String getUniqueDeviceId()
	{
		return Security.getUniqueDeviceId(m_Activity);
	}
	
	/**
	 * The salted overload lets callers derive different ids from the same device.
	 */
	public String getUniqueDeviceId(String salt)
	{
		return Security.getUniqueDeviceId(m_Activity, salt);
	}
	
	private long getTotalMemorySizeFromProc()
	{
		long totalMemory = 0;
		
		try
		{
			String path = "/proc/meminfo";
			FileReader fileReader = new FileReader(path);
			BufferedReader bufferedReader = new BufferedReader(fileReader, 8192);
			String memoryLine = bufferedReader.readLine();
			String []memoryData = memoryLine.split("\\s+");
			
			// The first line holds the total memory in kB
			totalMemory = Integer.valueOf(memoryData[1]).intValue() * 1024L;
			
			bufferedReader.close();
		}
		catch (Exception e) { /* pass through */ }
		
		return totalMemory;
	}
	
	private long getTotalMemoryFromActivityManager()
	{
		long totalMemory = 0;
		
		// The totalMem field is read by reflection so the code still loads on platforms below API
		// 16, where this path just returns 0.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			try
			{
				ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
				ActivityManager activityManager = (ActivityManager)m_Activity.getSystemService(Context.ACTIVITY_SERVICE);
						
				activityManager.getMemoryInfo(memoryInfo);
				
				Field field = ActivityManager.MemoryInfo.class.getField("totalMem");
				
				totalMemory = field.getLong(memoryInfo);
			}
			catch (Exception e) { /* pass through */ }
		}
		
		return totalMemory;
	}
	
	public long getTotalMemorySize()
	{
		long totalMemory = getTotalMemoryFromActivityManager();
		
		// Zero means the memory manager gave no answer, so the proc file is tried next.
		if (0 == totalMemory)
		    totalMemory = getTotalMemorySizeFromProc();

		return totalMemory;
	}
	
	public boolean isLowMemoryDevice()
	{
		long totalMemory = getTotalMemorySize();
		
		// An unknown size of 0 is never treated as low memory.
		return (totalMemory > 0 && totalMemory < MEMORY_THRESHOLD);
	}
	
	public void showLowMemoryWarning()
	{
		m_Activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				doShowLowMemoryWarning();
			}
		});
	}
	
	private void doShowLowMemoryWarning()
	{
		// NOTE: Build an alert dialog which will notify the user that the game cannot run on this device
		String buttonLabel = m_Activity.getString(android.R.string.ok);
		String gameTitle = m_Activity.getString(R.string.app_name);
		String message = m_Activity.getString(R.string.low_memory_warning, gameTitle);
		
		AlertDialog ad = new AlertDialog.Builder(m_Activity).create();
		
		ad.setMessage(message);
		
		// Add a button
		DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener()
		{
	        public void onClick(DialogInterface dialog, int which)
	        {
	            // Both the button and any dismissal finish the activity, so the game cannot
	            // continue past the warning.
	            m_Activity.finish();
	        }
	    };
			
		ad.setButton(DialogInterface.BUTTON_POSITIVE, buttonLabel, buttonListener);
		
		// NOTE: Catch dialog dismiss event and make the activity to finish as soon as possible
		DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener()
		{
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				m_Activity.finish();
			}
		};
		
		ad.setOnDismissListener(dismissListener);
		
		ad.setCancelable(true);
		ad.setCanceledOnTouchOutside(true);
		ad.show();
	}
	
	public void showLowMemoryWarningIfApplicable()
	{
		if (isLowMemoryDevice())
		    showLowMemoryWarning();
	}
	
	private boolean isOrientationLocked()
	{
		// A missing setting defaults to 0, which counts as locked.
		return (Settings.System.getInt(m_Activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) != 1);
	}
	
	private void disableRotation()
	{
		switch (m_Activity.getResources().getConfiguration().orientation)
		{
			// Lock rotation to landscape state
			case Configuration.ORIENTATION_LANDSCAPE:
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
				{
					int rot = m_Activity.getWindowManager().getDefaultDisplay().getRotation();
					
					// Rotations 180 and 270 in landscape mean the device is held upside down, so
					// reverse landscape keeps the picture the way the user sees it.
					if (rot != Surface.ROTATION_0 && rot != Surface.ROTATION_90)
					{
						m_Activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
					}
					else
					{
						m_Activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					}
				}
				else
				{
					// NOTE: We have no chances on fine tuning the rotation to a proper flat state.
					m_Activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
				
				break;
			}

			// Lock rotation to portrait state
			case Configuration.ORIENTATION_PORTRAIT:
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
				{
					int rot = m_Activity.getWindowManager().getDefaultDisplay().getRotation();
					
					// In portrait, rotations 90 and 180 are treated as the reversed side.
					if (rot != Surface.ROTATION_90 && rot != Surface.ROTATION_180)
					{
						m_Activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					}
					else
					{
						m_Activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
					}
				}
				else
				{
					// NOTE: We have no chances on fine tuning the rotation to a proper flat state.
					m_Activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
				
				break;
			}

			// Classic auto rotation should be kept going on other configurations
			default: return;
		}
	}
	
	private void enableRotation()
	{
		// Unlocking returns to sensor landscape, not to the portrait request disableRotation may
		// have set.
		m_Activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
	}
	
	public void updateOrientationLock()
	{
		// Check if rotation lock was changed
		boolean orientationLock = isOrientationLocked();
		
		// If locking rotation (one going from unlocked to locked)
		if ((orientationLock == true) && (m_WasOrientationLocked == false))
		{
			// Only a transition triggers a request, so repeated calls in the same state do not
			// override the orientation.
			disableRotation();
		}
		else if ((orientationLock == false) && (m_WasOrientationLocked == true))
		{
			enableRotation();
		}
		
		// Update rotation lock state
		m_WasOrientationLocked = orientationLock;
	}
	
	public boolean isOrientationReversed()
	{
		// Without getRotation below API 8, orientation is always reported as not reversed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
		{
			int rot = m_Activity.getWindowManager().getDefaultDisplay().getRotation();
			
			if (rot == Surface.ROTATION_0 || rot == Surface.ROTATION_90)
			    return false;
			else
			    return true;
		}
		else
		{
			return false;
		}
	}
	
	public static native void onNativeKeyDown(int keycode);
	public static native void onNativeKeyUp(int keycode);
	public static native void onNativeKeyboardFocusLost();
	public static native void nativeCommitText(String text, int newCursorPosition);
    public static native void nativeSetComposingText(String text, int newCursorPosition);
}
