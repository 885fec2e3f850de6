/*
 * Tracks the soft keyboard's on-screen rectangle on Android 11 and later by installing a window
 * insets animation callback on the activity's decor view. start installs the callback: onStart
 * decides whether an animation involves the IME, onProgress recomputes the bounds each frame and
 * reports them as changing, and onEnd reports the final bounds as changed. updateKeyboardBounds
 * derives the rectangle from the IME bottom inset and the decor's visible display frame, stores it
 * in _keyboardBounds, and the getters read it from there. close drops the listener and removes the
 * callback; below API 30, start, close and the update step do nothing, so the bounds stay empty.
 */
package com.elsarix.extension.application.keyboard;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;
import android.widget.PopupWindow;

import com.elsarix.core.utils.FREUtils;
import com.elsarix.extension.application.utils.Errors;
import com.elsarix.extension.application.utils.Logger;

import java.util.List;

public class KeyboardMonitorAPI30 extends PopupWindow
	implements KeyboardMonitor
{
	private static final String 		TAG = KeyboardMonitorAPI30.class.getSimpleName();
	private static final boolean		DEBUG = false;


	private Activity					_activity;
	private View						_parentView;
	private Handler						_handler;

	/**
	 * True only while the current insets animation includes the IME type; onProgress and onEnd do
	 * nothing while it is false.
	 */
	private boolean						_isKeyboardAnimating = false;
	private boolean						_isKeyboardShowing = false;
	private boolean						_isKeyboardHiding = false;
	/**
	 * IME insets from the previous onProgress frame, compared with the current frame to find the
	 * direction and reused by onEnd; null until the first frame and not reset between animations.
	 */
	private Insets						_lastImeInsets = null;
	/**
	 * Starts empty, so every getter returns 0 before the first update; each successful update
	 * replaces it with a new Rect, so a Rect already handed to the listener is not changed
	 * afterwards.
	 */
	private Rect						_keyboardBounds;
	private KeyboardSizeChangeListener	_listener;



	//
	//	Constructors
	//

	public KeyboardMonitorAPI30( Activity activity )
	{
		_activity = activity;
		_parentView = _activity.<View>findViewById(android.R.id.content);
		_keyboardBounds = new Rect(0,0,0,0);

		_handler = new Handler(Looper.getMainLooper());
	}



	//
	//	Keyboard Monitor
	//

	@Override
	public void start()
	{
		Logger.d(TAG, "start()");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
		{
			Window window = _activity.getWindow();
			View decor = window.getDecorView();
            // DISPATCH_MODE_CONTINUE_ON_SUBTREE lets the animation keep dispatching to child views
            // after this callback runs.
            decor.setWindowInsetsAnimationCallback(new WindowInsetsAnimation.Callback(WindowInsetsAnimation.Callback.DISPATCH_MODE_CONTINUE_ON_SUBTREE)
            {
                @Override
                public void onPrepare(WindowInsetsAnimation animation)
                {
                    Logger.d(TAG, "onPrepare()");
                }


                @Override
                public WindowInsetsAnimation.Bounds onStart(WindowInsetsAnimation animation, WindowInsetsAnimation.Bounds bounds)
                {
					// A non-zero AND with the IME type bit means the keyboard is part of this
					// animation; animations of other inset types leave the flag false and are
					// ignored.
					_isKeyboardAnimating = (animation.getTypeMask() & WindowInsets.Type.ime()) > 0;
					_isKeyboardShowing = false;
					_isKeyboardHiding = false;
					Logger.d(TAG, "WindowInsetsAnimation.Callback:onStart: %b", _isKeyboardAnimating);
                    return bounds;
                }


				@Override
				public WindowInsets onProgress(WindowInsets insets, List<WindowInsetsAnimation> runningAnimations)
				{
					Insets imeInsets = insets.getInsets(WindowInsets.Type.ime());
					// Non-keyboard frames are passed through unchanged, so the insets are never
					// consumed here.
					if (!_isKeyboardAnimating)
					{
						return insets;
					}
					Logger.d(TAG, "WindowInsetsAnimation.Callback:onProgress: %s", imeInsets.toString());

					// Direction comes from the bottom inset, e.g. 300 then 450 sets showing and
					// 450 then 300 sets hiding; equal values set neither, and the very first frame
					// is skipped because there is no previous value.
					if (_lastImeInsets != null)
					{
						if (_lastImeInsets.bottom < imeInsets.bottom) 				_isKeyboardShowing = true;
						else if (_lastImeInsets.bottom > imeInsets.bottom) 		_isKeyboardHiding = true;
					}
					updateKeyboardBounds(imeInsets);


					Configuration config = _activity.getResources().getConfiguration();
					int orientation = config.orientation;
					if (_listener != null) _listener.onKeyboardSizeChanging(_keyboardBounds, orientation);

					// Stored after the listener call, so the next frame compares against this one.
					_lastImeInsets = imeInsets;
					return insets;
				}


                @Override
                public void onEnd(WindowInsetsAnimation animation)
                {
                    Logger.d(TAG, "WindowInsetsAnimation.Callback:onEnd: %b", _isKeyboardAnimating);
					if (_isKeyboardAnimating)
					{
						// Reuses the last frame's insets; if no frame was ever seen it is null and
						// updateKeyboardBounds falls back to the root window insets.
						updateKeyboardBounds(_lastImeInsets);

						Configuration config = _activity.getResources().getConfiguration();
						int orientation = config.orientation;
						if (_listener != null) _listener.onKeyboardSizeChanged(_keyboardBounds, orientation);

						if (_isKeyboardShowing)
						{
							_isKeyboardShowing = false;
						}
						else if (_isKeyboardHiding)
						{
							_isKeyboardHiding = false;
						}
					}
                }
            });
		}
	}



	/**
	 *	Recalculate the keyboard bounds based on the current insets and the decor view bounds.
	 */
	private void updateKeyboardBounds(Insets imeInsets)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
		{
			Window window = _activity.getWindow();
			View decor = window.getDecorView();
			Rect decorFrame = new Rect();
			decor.getWindowVisibleDisplayFrame(decorFrame);

			// The surface view and the decor geometry below are only logged; the result uses
			// decorFrame and the decor width.
			View air = FREUtils.getAIRWindowSurfaceView(_activity);
			Rect airFrame = new Rect();
			air.getWindowVisibleDisplayFrame(airFrame);
			Logger.d(TAG, "AIR view: (%d,%d,%d,%d) [%dx%d]", air.getLeft(), air.getTop(), air.getRight(), air.getBottom(), air.getWidth(), air.getHeight());
			Logger.d(TAG, "AIR padding: %d,%d,%d,%d", air.getPaddingLeft(), air.getPaddingTop(), air.getPaddingRight(), air.getPaddingBottom());
			Logger.d(TAG, "AIR frame: %d,%d,%d,%d", airFrame.left, airFrame.top, airFrame.right, airFrame.bottom);

			Logger.d(TAG, "decor view: (%d,%d,%d,%d) [%dx%d]", decor.getLeft(), decor.getTop(), decor.getRight(), decor.getBottom(), decor.getWidth(), decor.getHeight());
			Logger.d(TAG, "decor padding: %d,%d,%d,%d", decor.getPaddingLeft(), decor.getPaddingTop(), decor.getPaddingRight(), decor.getPaddingBottom());
			Logger.d(TAG, "decor frame: %d,%d,%d,%d", decorFrame.left, decorFrame.top, decorFrame.right, decorFrame.bottom);

			try
			{
				// Top is the visible frame height and height is the IME bottom inset, e.g. frame
				// top 80 and bottom 1500 with inset 900 and width 1080 give Rect(0, 1420, 1080,
				// 2320). If anything throws, such as a null getRootWindowInsets on a detached
				// view, the previous bounds are kept.
				int keyboardHeight = (imeInsets == null ? decor.getRootWindowInsets().getInsets(WindowInsets.Type.ime()) : imeInsets).bottom;
				int keyboardTop = (decorFrame.bottom - decorFrame.top);
				_keyboardBounds = new Rect(0, keyboardTop, decor.getWidth(), keyboardTop + keyboardHeight);
			}
			catch (Exception e)
			{
				Errors.handleException(e);
			}
		}
	}



	@Override
	public void close()
	{
		Logger.d(TAG, "close()");

		// Cleared before the callback is removed, so no frame that still arrives can notify.
		_listener = null;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
		{
			Window window = _activity.getWindow();
			View decor = window.getDecorView();
			decor.setWindowInsetsAnimationCallback(null);
		}
	}



	/*
		Recalculates the keyboard bounds from the current root window insets.
	 */
	@Override
	public void updateSystemUiVisibility(int visibility)
	{
		// The visibility value is only logged; the listener is not notified, so callers must read
		// the new bounds through the getters.
		Logger.d(TAG, "updateSystemUiVisibility( %16s )", Integer.toBinaryString(visibility));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
		{
			updateKeyboardBounds(null);
		}
	}



	//
	//	Accessors / Listeners
	//

	@Override
	public void setKeyboardHeightListener( KeyboardSizeChangeListener listener )
	{
		_listener = listener;
	}


	@Override
	public int getKeyboardWidth()
	{
		return _keyboardBounds.width();
	}


	@Override
	public int getKeyboardHeight()
	{
		return _keyboardBounds.height();
	}


	@Override
	public int getKeyboardX()
	{
		return _keyboardBounds.left;
	}


	@Override
	public int getKeyboardY()
	{
		return _keyboardBounds.top;
	}


	/**
	 * Returns 0 when the device reports a permanent menu key or a back key, or when the dimen is
	 * not found; otherwise it reads the navigation bar height in portrait and its width in any
	 * other orientation.
	 */
	public int getNavBarHeight(Context c)
	{
		int result = 0;

		boolean hasMenuKey = ViewConfiguration.get(c).hasPermanentMenuKey();
		boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

		if ( !hasMenuKey && !hasBackKey )
		{
			//The device has a navigation bar
			Resources resources = c.getResources();

			int orientation = resources.getConfiguration().orientation;
			int resourceId = resources.getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_width", "dimen", "android");

			if (resourceId > 0)
			{
				result = resources.getDimensionPixelSize(resourceId);
			}
		}
		return result;
	}

}
