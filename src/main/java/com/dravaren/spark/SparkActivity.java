/*
 * Runs the game as one Android activity: onCreate builds a Kernel and a Pushwoosh helper, and the
 * lifecycle callbacks forward to them. Start and resume calls follow the superclass call, while
 * stop, pause and destroy calls precede it, with Pushwoosh paused and destroyed before the Kernel.
 */
package com.dravaren.spark;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dravaren.featurepack.pushwoosh.Pushwoosh;
import com.dravaren.spark.kernel.Kernel;

public class SparkActivity extends Activity
{
	private Kernel m_Kernel = null;
	private Pushwoosh m_Pushwoosh = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		m_Kernel = new Kernel(this);
		m_Pushwoosh = new Pushwoosh(this, savedInstanceState);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		m_Kernel.start();
	}

	@Override
	protected void onStop()
	{
		m_Kernel.stop();
		super.onStop();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		m_Kernel.resume();
		m_Pushwoosh.resume();
	}

	@Override
	protected void onPause()
	{
		m_Pushwoosh.pause();
		m_Kernel.pause();
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		m_Pushwoosh.destroy();
		m_Kernel.destroy();
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Intents sent after creation reach Pushwoosh only through this call.
		m_Pushwoosh.onNewIntent(intent);
	}
}
