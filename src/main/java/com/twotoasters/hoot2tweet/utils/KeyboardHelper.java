/*
 * Shows or hides the soft keyboard through the input method service.
 */
package com.twotoasters.hoot2tweet.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardHelper {

	static final String TAG = "KeyboardHelper";

	public static void openKeyboard(Context context) {
		// toggleSoftInput flips the keyboard's state, so a call while it is already shown hides
		// it.
		getInputMethodManager(context).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	public static void closeKeyboard(Context context, View view) {
		// The view must be attached to a window, since hiding goes by its window token.
		getInputMethodManager(context).hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	private static InputMethodManager getInputMethodManager(Context context) {
		return (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
	}
}
