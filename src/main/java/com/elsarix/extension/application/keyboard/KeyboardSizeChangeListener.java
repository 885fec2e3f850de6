/*
 * Receives keyboard bounds and orientation both during an animation and once it ends.
 */
package com.elsarix.extension.application.keyboard;

import android.graphics.Rect;

public interface KeyboardSizeChangeListener
{
	void onKeyboardSizeChanged(Rect bounds, int orientation);

	void onKeyboardSizeChanging(Rect bounds, int orientation);
}
