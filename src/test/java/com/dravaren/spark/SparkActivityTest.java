/*
 * Checks that startup leaves a Kernel singleton and a Pushwoosh helper holding a push manager, and
 * that full teardown clears the Kernel singleton again.
 */
package com.dravaren.spark;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.dravaren.featurepack.pushwoosh.Pushwoosh;
import com.dravaren.spark.kernel.Kernel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SparkActivityTest
{
	@Test
	public void startCreatesKernelAndPushAndDestroyClearsKernel()
	{
		ActivityController<SparkActivity> controller = Robolectric.buildActivity(SparkActivity.class).setup();

		assertNotNull(Kernel.getInstance());
		// m_Pushwoosh is private in SparkActivity, so reflection reads it.
		Pushwoosh pushwoosh = ReflectionHelpers.getField(controller.get(), "m_Pushwoosh");
		assertNotNull(pushwoosh.getManager());

		controller.pause().stop().destroy();
		// getInstance turning null shows the destroy path reached Kernel.
		assertNull(Kernel.getInstance());
	}
}
