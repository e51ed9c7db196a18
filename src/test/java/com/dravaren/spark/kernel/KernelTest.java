/*
 * Exercises Kernel through a running SparkActivity under Robolectric: text input routing, device
 * ids, the low-memory warning, keep-screen-on and orientation locking. Engine natives land in
 * ShadowKernel, whose static fields the tests read. Settings that startup acts on, such as total
 * memory and auto-rotate, are written before launch.
 */
package com.dravaren.spark.kernel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.FrameLayout;

import com.dravaren.spark.SparkActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;

@RunWith(RobolectricTestRunner.class)
public class KernelTest
{
	private static final long MB = 1024 * 1024;

	private SparkActivity launch()
	{
		// setup() runs the whole start sequence up to a visible, resumed activity, after which
		// Kernel.getInstance() is set.
		return Robolectric.buildActivity(SparkActivity.class).setup().get();
	}

	@Test
	public void textInputHandsTypingAndKeysToTheEngine()
	{
		SparkActivity activity = launch();
		Kernel kernel = Kernel.getInstance();

		kernel.showTextInput(10, 20, 300, 40);
		assertTrue(kernel.isKeyboardVisible());
		// The focused view is the input view placed by showTextInput; its layout params carry the
		// requested rectangle.
		View view = activity.getWindow().getDecorView().findFocus();
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)view.getLayoutParams();
		assertEquals("10,20,300,40", params.leftMargin + "," + params.topMargin + "," + params.width + "," + params.height);

		// Text and keys typed into this connection go to the Kernel natives, which ShadowKernel
		// records.
		InputConnection connection = view.onCreateInputConnection(new EditorInfo());
		connection.setComposingText("wor", 1);
		assertEquals("wor", ShadowKernel.s_ComposingText);
		assertEquals(1, ShadowKernel.s_ComposingCursor);
		connection.commitText("word", 2);
		assertEquals("word", ShadowKernel.s_CommittedText);
		assertEquals(2, ShadowKernel.s_CommittedCursor);
		// Down and up are sent as separate events and reach the engine as separate key codes.
		connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
		connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
		assertEquals(KeyEvent.KEYCODE_DEL, ShadowKernel.s_KeyDown);
		assertEquals(KeyEvent.KEYCODE_DEL, ShadowKernel.s_KeyUp);

		kernel.hideTextInput();
		assertFalse(kernel.isKeyboardVisible());
		assertNull(view.getParent());
		// An explicit hide removes the view without reporting a focus loss to the engine.
		assertFalse(ShadowKernel.s_FocusLost);
	}

	@Test
	public void textInputLosingFocusTellsTheEngine()
	{
		SparkActivity activity = launch();
		Kernel kernel = Kernel.getInstance();

		kernel.showTextInput(0, 0, 100, 30);
		// Clearing focus drives the view's onFocusChanged with gainFocus false.
		activity.getWindow().getDecorView().findFocus().clearFocus();
		assertTrue(ShadowKernel.s_FocusLost);
		assertFalse(kernel.isKeyboardVisible());

		// NOTE: Back closing the soft keyboard counts as a focus loss too
		ShadowKernel.s_FocusLost = false;
		kernel.showTextInput(0, 0, 100, 30);
		// Only an ACTION_UP of Back is acted on before the IME.
		activity.getWindow().getDecorView().findFocus().dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(ShadowKernel.s_FocusLost);
		assertFalse(kernel.isKeyboardVisible());
	}

	@Test
	public void deviceIdIsStablePerDeviceAndSalt()
	{
		ContentResolver resolver = launch().getContentResolver();
		Kernel kernel = Kernel.getInstance();

		// The Robolectric settings store lets the test choose ANDROID_ID directly.
		Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "device-a");
		String id = kernel.getUniqueDeviceId();
		assertEquals(id, kernel.getUniqueDeviceId());
		String salted = kernel.getUniqueDeviceId("save");
		assertEquals(salted, kernel.getUniqueDeviceId("save"));
		// Same device and salt give the same id; any change of salt gives a different one.
		assertNotEquals(id, salted);
		assertNotEquals(salted, kernel.getUniqueDeviceId("score"));

		Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "device-b");
		// The id follows the current ANDROID_ID rather than a value captured at startup.
		assertNotEquals(id, kernel.getUniqueDeviceId());
	}

	/**
	 * Fakes the device's total memory through the shadow ActivityManager; callers do this before
	 * launch() since the check runs at startup.
	 */
	private void setTotalMemory(long bytes)
	{
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		memoryInfo.totalMem = bytes;
		ActivityManager activityManager = (ActivityManager)RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(activityManager).setMemoryInfo(memoryInfo);
	}

	@Test
	public void lowMemoryDeviceGetsWarningWhoseButtonFinishes()
	{
		// 256 MB counts as low memory here, while the next test's 1024 MB does not.
		setTotalMemory(256 * MB);
		SparkActivity activity = launch();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The warning text is the low_memory_warning string formatted with the app name.
		assertEquals(activity.getString(R.string.low_memory_warning, activity.getString(R.string.app_name)),
				shadowOf(dialog).getMessage().toString());
		assertTrue(Kernel.getInstance().isLowMemoryDevice());
		assertEquals(256 * MB, Kernel.getInstance().getTotalMemorySize());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The click's effects are posted, so the looper is idled before checking finish().
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void deviceWithEnoughMemoryGetsNoWarning()
	{
		setTotalMemory(1024 * MB);
		SparkActivity activity = launch();

		// No dialog at all, since Robolectric clears recorded dialogs between tests.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(Kernel.getInstance().isLowMemoryDevice());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void keepScreenOnSetsAndClearsTheWindowFlag()
	{
		SparkActivity activity = launch();

		Kernel.getInstance().setKeepScreenOn(true);
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		Kernel.getInstance().setKeepScreenOn(false);
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Test
	public void orientationIsHeldUntilAutoRotateIsTurnedOn()
	{
		// Auto-rotate off before launch makes startup hold the current portrait orientation.
		Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
		SparkActivity activity = launch();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

		Settings.System.putInt(activity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
		// Changing the setting has no effect until updateOrientationLock() is called again.
		Kernel.getInstance().updateOrientationLock();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
	}

	@Test
	@Config(qualifiers = "land")
	public void upsideDownLandscapeIsHeldReversed()
	{
		// With a landscape configuration and the display turned 180 degrees, startup holds reverse
		// landscape.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_180);
		SparkActivity activity = launch();

		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, activity.getRequestedOrientation());
		assertTrue(Kernel.getInstance().isOrientationReversed());
	}
}
