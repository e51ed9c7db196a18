/*
 * Launches SparkActivity through the app's launch intent and prints the title plus any alert
 * dialog and toast shown at startup, then shuts it down; it asserts nothing.
 */
package com.dravaren.spark;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the game in its host, Robolectric, as Android launches it: mvn -B test -Dtest=RunGame
 */
@RunWith(RobolectricTestRunner.class)
public class RunGame
{
	@Test
	public void run()
	{
		// Sends log output to the console alongside the printed results.
		ShadowLog.stream = System.out;

		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Each lifecycle step is driven separately, matching the pause, stop, destroy teardown at
		// the end.
		ActivityController<SparkActivity> controller = Robolectric.buildActivity(SparkActivity.class, launch).create().start().resume();
		// Runs work posted to the main looper during startup, so dialogs and toasts exist before
		// they are read.
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("Title: " + controller.get().getTitle());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null)
			System.out.println("Dialog: " + shadowOf(dialog).getMessage());
		if (ShadowToast.getLatestToast() != null)
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());

		controller.pause().stop().destroy();
	}
}
