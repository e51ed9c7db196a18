package com.dravaren.spark.kernel;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

/**
 * Puts a focusable view over the engine's text field so the soft keyboard opens, and hands its
 * typing to Kernel. m_Visible is volatile because isVisible may be read off the UI thread that
 * writes it.
 */
public class TextInput
{
	private final Activity m_Activity;
	private final InputView m_View;
	private volatile boolean m_Visible = false;

	public TextInput(Activity activity)
	{
		m_Activity = activity;
		m_View = new InputView(activity);
	}

	public boolean isVisible()
	{
		return m_Visible;
	}

	/**
	 * Off the UI thread this returns before the input shows, and m_Visible turns true only when
	 * the posted task runs.
	 */
	public void showTextInput(final int x, final int y, final int w, final int h)
	{
		// This should be run ONLY on the UI thread!
		m_Activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				doShowTextInput(x, y, w, h);
			}
		});
	}

	public void hideTextInput()
	{
		// This should be run ONLY on the UI thread!
		m_Activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				doHideTextInput();
			}
		});
	}

	private void doShowTextInput(int x, int y, int w, int h)
	{
		// NOTE: Place the input over the engine's text field, in pixels of the content view
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h);
		params.leftMargin = x;
		params.topMargin = y;

		// The view is added on the first show only, because adding a view that already has a
		// parent throws. A later show just moves it.
		if (m_View.getParent() == null)
			((ViewGroup)m_Activity.findViewById(android.R.id.content)).addView(m_View, params);
		else
			m_View.setLayoutParams(params);

		m_Visible = true;
		m_View.requestFocus();
		getInputMethodManager().showSoftInput(m_View, 0);
	}

	private void doHideTextInput()
	{
		// NOTE: Hidden first, so that the focus lost on removal does not reach the engine
		m_Visible = false;
		// The keyboard is hidden while the view is still attached, because its window token is
		// null once it is removed.
		getInputMethodManager().hideSoftInputFromWindow(m_View.getWindowToken(), 0);

		if (m_View.getParent() != null)
			((ViewGroup)m_View.getParent()).removeView(m_View);
	}

	/**
	 * This acts only while visible, so the engine hears of a loss once. The hide inside it clears
	 * m_Visible before the removal fires onFocusChanged again.
	 */
	private void onInputFocusLost()
	{
		if (m_Visible)
		{
			Kernel.onNativeKeyboardFocusLost();
			doHideTextInput();
		}
	}

	private InputMethodManager getInputMethodManager()
	{
		return (InputMethodManager)m_Activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	/**
	 * Holds no text of its own: the engine draws its field, so all typing is handed to it.
	 */
	private class InputView extends View
	{
		public InputView(Context context)
		{
			super(context);
			setFocusable(true);
			setFocusableInTouchMode(true);
		}

		@Override
		public boolean onCheckIsTextEditor()
		{
			return true;
		}

		@Override
		public InputConnection onCreateInputConnection(EditorInfo outAttrs)
		{
			// NO_EXTRACT_UI stops the IME from opening a fullscreen editor, for example in
			// landscape, which would cover the engine's field.
			outAttrs.inputType = EditorInfo.TYPE_CLASS_TEXT;
			outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI;

			// false marks this as no full editor. Text and composing text reach the engine only
			// through the overrides below.
			return new BaseInputConnection(this, false)
			{
				@Override
				public boolean commitText(CharSequence text, int newCursorPosition)
				{
					Kernel.nativeCommitText(text.toString(), newCursorPosition);
					return true;
				}

				@Override
				public boolean setComposingText(CharSequence text, int newCursorPosition)
				{
					Kernel.nativeSetComposingText(text.toString(), newCursorPosition);
					return true;
				}

				@Override
				public boolean sendKeyEvent(KeyEvent event)
				{
					// IME key events go through dispatchKeyEvent, so they reach onKeyDown and
					// onKeyUp below as hardware keys do.
					return dispatchKeyEvent(event);
				}
			};
		}

		/**
		 * Every key is consumed, so none reach the activity while the input has focus.
		 */
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event)
		{
			Kernel.onNativeKeyDown(keyCode);
			return true;
		}

		@Override
		public boolean onKeyUp(int keyCode, KeyEvent event)
		{
			Kernel.onNativeKeyUp(keyCode);
			return true;
		}

		@Override
		public boolean onKeyPreIme(int keyCode, KeyEvent event)
		{
			// NOTE: Back closes the soft keyboard, which ends the input as a focus loss does
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
				onInputFocusLost();

			// Back is not consumed here, so the IME still gets it and closes the keyboard.
			return super.onKeyPreIme(keyCode, event);
		}

		@Override
		protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect)
		{
			super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

			if (!gainFocus)
				onInputFocusLost();
		}
	}
}
