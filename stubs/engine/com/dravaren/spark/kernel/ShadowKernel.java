// Stand-in for the engine's native library, which is not in this project: a Robolectric shadow of
// Kernel's five natives that only records what the engine received.
package com.dravaren.spark.kernel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(Kernel.class)
public class ShadowKernel
{
	public static String s_CommittedText = null;
	public static int s_CommittedCursor = 0;
	public static String s_ComposingText = null;
	public static int s_ComposingCursor = 0;
	public static int s_KeyDown = 0;
	public static int s_KeyUp = 0;
	public static boolean s_FocusLost = false;

	@Implementation
	protected static void onNativeKeyDown(int keycode)
	{
		s_KeyDown = keycode;
	}

	@Implementation
	protected static void onNativeKeyUp(int keycode)
	{
		s_KeyUp = keycode;
	}

	@Implementation
	protected static void onNativeKeyboardFocusLost()
	{
		s_FocusLost = true;
	}

	@Implementation
	protected static void nativeCommitText(String text, int newCursorPosition)
	{
		s_CommittedText = text;
		s_CommittedCursor = newCursorPosition;
	}

	@Implementation
	protected static void nativeSetComposingText(String text, int newCursorPosition)
	{
		s_ComposingText = text;
		s_ComposingCursor = newCursorPosition;
	}

	@Resetter
	public static void reset()
	{
		s_CommittedText = null;
		s_CommittedCursor = 0;
		s_ComposingText = null;
		s_ComposingCursor = 0;
		s_KeyDown = 0;
		s_KeyUp = 0;
		s_FocusLost = false;
	}
}
