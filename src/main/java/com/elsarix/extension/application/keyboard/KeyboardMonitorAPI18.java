/*
 * Measures the on-screen soft keyboard for an Activity and reports its bounds, with the current
 * orientation, to a KeyboardSizeChangeListener. Below API 19 it watches layout passes of the
 * content frame's first child and derives the keyboard from the surface view's visible frame. From
 * API 19 to 29 it shows a zero-width, full-height PopupWindow that resizes with the input method
 * and compares that window's visible frame with the surface view. From API 30 no popup view is
 * built, so handleOnGlobalLayout returns at once and the bounds stay empty. Call start() to show
 * the popup and schedule a delayed measurement, and close() to drop the listener and detach the
 * layout hook; the getters read the last cached bounds.
 */
package com.elsarix.extension.application.keyboard;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.elsarix.core.utils.FREUtils;
import com.elsarix.extension.application.R;
import com.elsarix.extension.application.utils.Logger;

public class KeyboardMonitorAPI18 extends PopupWindow implements KeyboardMonitor
{
    private static final String TAG   = KeyboardMonitorAPI18.class.getSimpleName();

    private static final boolean DEBUG = false;

    private View _parentView;
    private Activity _activity;
    private Handler _handler;

    /**
     * Last flags passed to updateSystemUiVisibility; calculateKeyboardBounds XORs them with the
     * popup view's current flags to find which bits differ.
     */
    private int _popupViewVisibility;

    private View _popupView;
    private KeyboardSizeChangeListener _listener;

    /**
     * Kept as one object so close() can remove exactly the listener the constructor added.
     */
    private ViewTreeObserver.OnGlobalLayoutListener _globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener()
    {
        @Override
        public void onGlobalLayout ()
        {
            handleOnGlobalLayout();
        }
    };
    /**
     * Starts empty and is replaced on each measurement, so the getters return zeros until the
     * first layout pass or delayed run.
     */
    private Rect _keyboardBounds;


    public KeyboardMonitorAPI18(Activity activity)
    {
        _activity = activity;
        _parentView = activity.findViewById( android.R.id.content );
        _keyboardBounds = new Rect(0,0,0,0);
        // Bound to the main looper so the delayed measurement posted by start() runs on the UI
        // thread.
        _handler = new Handler( Looper.getMainLooper() );

        if (Build.VERSION.SDK_INT < 19)
        {
            // Casts the content view to FrameLayout and uses its first child, so that child must
            // already exist when the monitor is built.
            FrameLayout content = (FrameLayout)_parentView;
            View mChildOfContent = content.getChildAt( 0 );
            mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener( _globalLayoutListener );
        }
        else if (Build.VERSION.SDK_INT < 30)
        {
            //  Create popupView to measure keyboard height
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            // Inflated with no parent because it becomes the popup's own content view below.
            _popupView = inflater.inflate( R.layout.elsarix_keyboardheight_popupwindow, null, false );

            _popupView.addOnLayoutChangeListener( new View.OnLayoutChangeListener()
            {
                @Override
                public void onLayoutChange (View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
                {
                    Logger.d( TAG, "onLayoutChange( ..., %d, %d, %d, %d )", left, top, right, bottom );
                }
            } );

            setContentView( _popupView );
            setBackgroundDrawable( new ColorDrawable( 0 ) );
            // ADJUST_RESIZE makes the popup window shrink when the keyboard opens, so its visible
            // frame ends where the keyboard begins.
            setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE );
            // INPUT_METHOD_NEEDED places the popup under the input method, which is what lets the
            // keyboard resize it instead of covering it.
            setInputMethodMode( INPUT_METHOD_NEEDED );
            setAnimationStyle( 0 );
            // Zero width keeps the popup invisible, while MATCH_PARENT height lets its frame span
            // the full space above the keyboard.
            setWidth( 0 );
            setHeight( WindowManager.LayoutParams.MATCH_PARENT );
            _popupView.getViewTreeObserver().addOnGlobalLayoutListener( _globalLayoutListener );
        }
    }



    ////////////////////////////////////////////////////////////////////
    //
    //  PUBLIC INTERFACE
    //

    /**
     * Needs to be called to start monitoring keyboard size changes
     */
    @Override
    public void start ()
    {
        Logger.d( TAG, "start()" );
        if (Build.VERSION.SDK_INT >= 19)
        {
            if (!isShowing())
            {
                // Before the activity's window is attached the token is null and showing would
                // fail, so the popup stays hidden until start() is called again.
                if (_parentView.getWindowToken() != null)
                {
                    showAtLocation( _parentView, Gravity.NO_GRAVITY, 0, 0 );
                }
            }
        }

        //  Attempt to kick off a call to the keyboard listener now the popup
        //  should be displayed (if the keyboard is showing)
        _handler.removeCallbacksAndMessages( null );
        _handler.postDelayed( new Runnable()
        {
            @Override
            public void run ()
            {
                handleOnGlobalLayout();
            }
        }, 400 );
    }


    /**
     * Close the keyboard monitoring code - needs to be closed to stop listeners
     */
    @Override
    public void close ()
    {
        Logger.d( TAG, "close()" );
        // Cleared first so a layout pass during teardown reports nothing.
        _listener = null;
        if (Build.VERSION.SDK_INT >= 19)
        {
            //  From API 30 no popup view is created (see the constructor)
            if (_popupView != null)
                _popupView.getViewTreeObserver().removeOnGlobalLayoutListener( _globalLayoutListener );
            dismiss();
        }
        else
        {
            // Same first child as in the constructor, so the listener removed is the one that was
            // added.
            FrameLayout content = (FrameLayout)_parentView;
            View mChildOfContent = content.getChildAt( 0 );
            mChildOfContent.getViewTreeObserver().removeOnGlobalLayoutListener( _globalLayoutListener );
        }
    }


    /**
     * Applies the given system UI visibility flags to the measuring popup view
     */
    @Override
    public void updateSystemUiVisibility (int visibility)
    {
        Logger.d( TAG, "updateSystemUiVisibility( %16s )",   Integer.toBinaryString( visibility ) );

        if (Build.VERSION.SDK_INT < 30)
        {
            if (Build.VERSION.SDK_INT >= 19)
            {
                _popupViewVisibility = visibility;
                // Only API 19 to 29 reach here, which is the range where the constructor created
                // _popupView.
                _popupView.setSystemUiVisibility( visibility );

                // Re-applies the popup's window layout so the new flags take effect while it is
                // showing.
                update();
            }
        }
    }


    /**
     * Sets listener to be notified when the keyboard height or size changes
     */
    @Override
    public void setKeyboardHeightListener (KeyboardSizeChangeListener listener)
    {
        _listener = listener;
    }



    /**
     * Helper method to retrieve the keyboards visible width
     */
    @Override
    public int getKeyboardWidth ()
    {
        return _keyboardBounds.width();
    }



    /**
     * Helper method to retrieve the keyboards visible height
     */
    @Override
    public int getKeyboardHeight ()
    {
        return _keyboardBounds.height();
    }



    /**
     * Helper method to retrieve the keyboards visible X position
     */
    @Override
    public int getKeyboardX ()
    {
        return _keyboardBounds.left;
    }



    /**
     * Helper method to retrieve the keyboards visible Y position
     */
    @Override
    public int getKeyboardY ()
    {
        return _keyboardBounds.top;
    }



    ////////////////////////////////////////////////////////////////////
    //
    //  INTERNAL
    //

    private Rect calculateKeyboardBoundsAPI18 ()
    {
        try
        {
            //Rectangular position of the visible window within the screen
            Rect screenRect = new Rect();
            _activity.getWindowManager().getDefaultDisplay().getRectSize(screenRect);

            //  Rectangular position of the content window within the screen
            View decorView = _activity.getWindow().getDecorView();
            Rect decorFrame = new Rect();
            decorView.getWindowVisibleDisplayFrame( decorFrame );

            //  Rectangular position of the AIR view within the screen
            View airView = FREUtils.getAIRWindowSurfaceView(_activity);
            Rect airFrame = new Rect();
            airView.getWindowVisibleDisplayFrame( airFrame );

            Logger.d( TAG, "API18:screen size: [%dx%d]", screenRect.width(), screenRect.height() );
            Logger.d( TAG, "API18:decor view: (%d,%d,%d,%d) [%dx%d]", decorView.getLeft(), decorView.getTop(), decorView.getRight(), decorView.getBottom(), decorView.getWidth(), decorView.getHeight() );
            Logger.d( TAG, "API18:decor padding: %d,%d,%d,%d", decorView.getPaddingLeft(), decorView.getPaddingTop(), decorView.getPaddingRight(), decorView.getPaddingBottom() );
            Logger.d( TAG, "API18:decor frame: %d,%d,%d,%d", decorFrame.left, decorFrame.top, decorFrame.right, decorFrame.bottom );
            Logger.d( TAG, "API18:AIR view: (%d,%d,%d,%d) [%dx%d]", airView.getLeft(), airView.getTop(), airView.getRight(), airView.getBottom(), airView.getWidth(), airView.getHeight() );
            Logger.d( TAG, "API18:AIR padding: %d,%d,%d,%d", airView.getPaddingLeft(), airView.getPaddingTop(), airView.getPaddingRight(), airView.getPaddingBottom() );
            Logger.d( TAG, "API18:AIR frame: %d,%d,%d,%d", airFrame.left, airFrame.top, airFrame.right, airFrame.bottom );

            View contentView = _activity.getWindow().findViewById( android.R.id.content );
            int contentViewTop = contentView.getTop();
            int contentViewBottom = contentView.getBottom();
            Logger.d( TAG, "API18:contentViewTop: %d", contentViewTop);
            Logger.d( TAG, "API18:contentViewBottom: %d", contentViewBottom);

            int orientation = _activity.getResources().getConfiguration().orientation;


            // The visible frame's height marks where the keyboard begins, e.g. a frame from 0 to
            // 1100 on a 1920-high view gives y 1100 and height 820, so the rect runs from 1100 to
            // 1920.
            int keyboardY = airFrame.bottom - airFrame.top;
            int keyboardHeight = airView.getHeight() - keyboardY;

            Logger.d( TAG, "API18:keyboard: y: %d height: %d", keyboardY, keyboardHeight );
            return new Rect( 0, keyboardY, decorView.getWidth(), keyboardHeight + keyboardY);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Any failure while reading the views yields an empty rect, so listeners see zero size
        // rather than an exception.
        return new Rect(0,0,0,0);
    }


    private Rect calculateKeyboardBounds ()
    {
        try
        {
            //Rectangular position of the visible window within the screen
            Rect screenRect = new Rect();
            _activity.getWindowManager().getDefaultDisplay().getRectSize(screenRect);

            //  Rectangular position of the content window within the screen
            View decorView = _activity.getWindow().getDecorView();
            Rect decorFrame = new Rect();
            decorView.getWindowVisibleDisplayFrame( decorFrame );

            //  Rectangular position of the AIR view within the screen
            View airView = FREUtils.getAIRWindowSurfaceView(_activity);
            Rect airFrame = new Rect();
            airView.getWindowVisibleDisplayFrame( airFrame );

            //  Rectangular position of the popup window within the screen
            Rect popupFrame = new Rect();
            // The popup's visible frame shrinks when the keyboard opens, so this frame drives the
            // result below.
            _popupView.getWindowVisibleDisplayFrame( popupFrame );

            Logger.d( TAG, "screen size: [%dx%d]", screenRect.width(), screenRect.height() );
            Logger.d( TAG, "decor view: (%d,%d,%d,%d) [%dx%d]", decorView.getLeft(), decorView.getTop(), decorView.getRight(), decorView.getBottom(), decorView.getWidth(), decorView.getHeight() );
            Logger.d( TAG, "decor padding: %d,%d,%d,%d", decorView.getPaddingLeft(), decorView.getPaddingTop(), decorView.getPaddingRight(), decorView.getPaddingBottom() );
            Logger.d( TAG, "decor frame: %d,%d,%d,%d", decorFrame.left, decorFrame.top, decorFrame.right, decorFrame.bottom );
            Logger.d( TAG, "AIR view: (%d,%d,%d,%d) [%dx%d]", airView.getLeft(), airView.getTop(), airView.getRight(), airView.getBottom(), airView.getWidth(), airView.getHeight() );
            Logger.d( TAG, "AIR padding: %d,%d,%d,%d", airView.getPaddingLeft(), airView.getPaddingTop(), airView.getPaddingRight(), airView.getPaddingBottom() );
            Logger.d( TAG, "AIR frame: %d,%d,%d,%d", airFrame.left, airFrame.top, airFrame.right, airFrame.bottom );
            Logger.d( TAG, "popup view: (%d,%d) [%dx%d]", _popupView.getLeft(), _popupView.getTop(), _popupView.getWidth(), _popupView.getHeight() );
            Logger.d( TAG, "popup padding: %d,%d,%d,%d", _popupView.getPaddingLeft(), _popupView.getPaddingTop(), _popupView.getPaddingRight(), _popupView.getPaddingBottom() );
            Logger.d( TAG, "popup frame: %d,%d,%d,%d", popupFrame.left, popupFrame.top, popupFrame.right, popupFrame.bottom );

            View contentView = _activity.getWindow().findViewById( android.R.id.content );
            Logger.d(TAG, "contentView view: (%d,%d) [%dx%d]", contentView.getLeft(), contentView.getTop(), contentView.getWidth(), contentView.getHeight());
            Logger.d(TAG, "contentView padding: %d,%d,%d,%d", contentView.getPaddingLeft(), contentView.getPaddingTop(), contentView.getPaddingRight(), contentView.getPaddingBottom());

            int contentViewTop = contentView.getTop();
            int contentViewBottom = contentView.getBottom();
            Logger.d( TAG, "contentViewTop: %d", contentViewTop);
            Logger.d( TAG, "contentViewBottom: %d", contentViewBottom);

            int orientation = _activity.getResources().getConfiguration().orientation;

            //  handle display cutouts
            int cut = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            {
                DisplayCutout cutout = _parentView.getRootWindowInsets().getDisplayCutout();
                if (cutout != null)
                {
                    Logger.d( TAG, "getDisplayCutout(): DisplayCutout: [%d, %d, %d, %d]", cutout.getSafeInsetTop(), cutout.getSafeInsetBottom(), cutout.getSafeInsetLeft(), cutout.getSafeInsetRight() );
                    // Top and bottom safe insets are summed, so a 60 px top notch with no bottom
                    // cutout gives cut 60.
                    cut = cutout.getSafeInsetTop() + cutout.getSafeInsetBottom();
                }
            }

            // E.g. popup frame 0 to 1100, cut 80 and a 1920-high surface view give y 1180 and
            // height 1920 - 1100 - 80 = 740; with no keyboard the frame spans the full height and
            // the height falls toward zero.
            int keyboardY = popupFrame.bottom - popupFrame.top + cut;
            int keyboardHeight = airView.getHeight() - popupFrame.height() - cut;

            // XOR leaves set only the bits where the flags last requested differ from the popup
            // view's current flags.
            int visChange = (_popupViewVisibility ^ _popupView.getSystemUiVisibility());
            Logger.d(TAG, "visibilityDiff: %16s", Integer.toBinaryString( visChange ));
            // Adjusts only when the single differing bit is the one with value 2, and only in
            // portrait.
            if (visChange == 2)
            {
                Logger.d( TAG, "ADD ADDITION FOR BOTTOM BAR? ");
                if (orientation == Configuration.ORIENTATION_PORTRAIT)
                {
                    int heightAdd = getNavBarHeight(_activity);
                    //  only when the remaining height is exactly the navigation bar
                    if (keyboardHeight - heightAdd == 0) {
                        keyboardY += heightAdd;
                        keyboardHeight = 0;
                    }
                }
            }

            Logger.d( TAG, "keyboard: y: %d height: %d", keyboardY, keyboardHeight );
            return new Rect( 0, keyboardY, decorView.getWidth(), keyboardHeight + keyboardY);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return new Rect(0,0,0,0);
    }



    /**
     * Returns the system navigation bar's size in pixels, its height in portrait and its width in
     * landscape. It returns 0 when the device has a permanent menu key or a back key, or when the
     * platform dimension cannot be found.
     */
    public int getNavBarHeight(Context c) {
        boolean hasMenuKey = ViewConfiguration.get(c).hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

        if(!hasMenuKey && !hasBackKey) {
            //The device has a navigation bar
            Resources resources = c.getResources();

            int orientation = resources.getConfiguration().orientation;
            int resourceId;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            }
            else {
                resourceId = resources.getIdentifier("navigation_bar_width", "dimen", "android");
            }

            // getIdentifier returns 0 for an unknown name, so a missing dimension falls through to
            // 0.
            if (resourceId > 0) {
                return resources.getDimensionPixelSize(resourceId);
            }
        }
        return 0;
    }



    private void handleOnGlobalLayout ()
    {
        if (Build.VERSION.SDK_INT >= 19)
        {
            // From API 30 no popup view exists, so the cached bounds stay as they are and the
            // listener is not called.
            if (_popupView == null)
            {
                return;
            }

            // A new Rect is built on each pass, so a listener may keep the reference it receives
            // without it changing later.
            _keyboardBounds = calculateKeyboardBounds();

            if (_listener != null)
            {
                int orientation = _activity.getResources().getConfiguration().orientation;
                // Orientation is read fresh on each pass, so a rotation between layouts is
                // reported along with the new bounds.
                _listener.onKeyboardSizeChanged( _keyboardBounds, orientation );
            }
        }
        else
        {
            // Below API 19 there is no popup, so bounds come from the surface view's own visible
            // frame.
            _keyboardBounds = calculateKeyboardBoundsAPI18();

            if (_listener != null)
            {
                int orientation = _activity.getResources().getConfiguration().orientation;
                _listener.onKeyboardSizeChanged( _keyboardBounds, orientation );
            }
        }
    }


}
