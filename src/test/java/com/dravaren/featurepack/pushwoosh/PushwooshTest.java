/*
 * Drives Pushwoosh through a running SparkActivity under Robolectric and checks only outside
 * effects: toasts for push and registration events, PushManager log lines for tags, and a null
 * manager when settings are missing.
 */
package com.dravaren.featurepack.pushwoosh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Looper;

import com.dravaren.spark.SparkActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PushwooshTest
{
	/**
	 * Joins each message logged under the PushManager tag, one per line, which is where
	 * PushManager.sendTags writes tags.
	 */
	private static String tagsSent()
	{
		StringBuilder tags = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PushManager"))
			tags.append(item.msg).append('\n');
		return tags.toString();
	}

	@Test
	public void notificationThatOpensTheGameIsShownAndCleared()
	{
		// The push extra rides on the launch intent itself, so it is handled during setup().
		Intent launch = new Intent(RuntimeEnvironment.getApplication(), SparkActivity.class).putExtra("PUSH_RECEIVE_EVENT", "hello");
		ActivityController<SparkActivity> controller = Robolectric.buildActivity(SparkActivity.class, launch).setup();

		assertTrue(ShadowToast.showedToast("push message is hello"));
		assertFalse(controller.get().getIntent().hasExtra("PUSH_RECEIVE_EVENT"));

		// newIntent goes through SparkActivity.onNewIntent, which hands the intent to Pushwoosh.
		controller.newIntent(new Intent().putExtra("REGISTER_ERROR_EVENT", "no network"));
		assertEquals("register error", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pushWhileRunningIsShownOnceAndNotWhilePaused()
	{
		ActivityController<SparkActivity> controller = Robolectric.buildActivity(SparkActivity.class).setup();
		Activity activity = controller.get();
		Intent push = new Intent(activity.getPackageName() + ".action.PUSH_MESSAGE_RECEIVE").putExtra("pw_data_json_string", "{\"m\":1}");
		// Counts relative to the toasts already shown during setup rather than from zero.
		int shown = ShadowToast.shownToastCount();

		activity.sendBroadcast(push);
		// sendBroadcast only queues delivery; idling the main looper runs the receiver.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(shown + 1, ShadowToast.shownToastCount());
		assertEquals("push message is {\"m\":1}", ShadowToast.getTextOfLatestToast());

		controller.pause();
		activity.sendBroadcast(push);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(shown + 1, ShadowToast.shownToastCount());

		controller.resume();
		activity.sendBroadcast(push);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(shown + 2, ShadowToast.shownToastCount());
	}

	@Test
	public void tagsAreHandedToThePushSdk()
	{
		// m_Pushwoosh is private, so it is read by reflection from a fully set-up activity.
		Pushwoosh pushwoosh = ReflectionHelpers.getField(Robolectric.buildActivity(SparkActivity.class).setup().get(), "m_Pushwoosh");

		pushwoosh.sendTagInc("level", 5);
		pushwoosh.sendTag("coins", 7);
		// Both lines must be adjacent and in call order; the increment arrives as a String and the
		// plain value keeps its Integer class.
		assertTrue(tagsSent().contains("Tag level = #pwinc#5 (String)\nTag coins = 7 (Integer)\n"));
	}

	public static class ActivityWithoutSettings extends Activity
	{
		@Override
		public AssetManager getAssets()
		{
			// Hands out a freshly constructed AssetManager instead of the app's own.
			return ReflectionHelpers.callConstructor(AssetManager.class);
		}
	}

	@Test
	public void missingSettingsLeavePushOff()
	{
		Pushwoosh pushwoosh = new Pushwoosh(Robolectric.buildActivity(ActivityWithoutSettings.class).setup().get(), null);

		assertNull(pushwoosh.getManager());
		pushwoosh.sendTag("coins", 7);
		// An empty log means no tag was sent, and no PushManager.onStartup ran either, as it logs
		// under the same tag.
		assertEquals("", tagsSent());
	}
}
