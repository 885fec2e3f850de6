// Stand-in of the Adobe AIR runtime (no registry serves it): only what this project calls.
package com.adobe.fre;

import android.app.Activity;

import com.adobe.air.AndroidActivityWrapper;

import java.util.Map;

/**
 * An extension context: the functions it registers and the status events it sends to the app.
 * The host side listens to the events with setStatusEventListener.
 */
public abstract class FREContext
{
    /**
     * The host side of the status events: the app's ExtensionContext.
     */
    public interface StatusEventListener
    {
        void onStatusEvent( String code, String level );
    }

    private StatusEventListener _statusEventListener;

    public abstract Map<String, FREFunction> getFunctions();

    public abstract void dispose();

    /**
     * The AIR app's activity.
     */
    public Activity getActivity()
    {
        return AndroidActivityWrapper.GetAndroidActivityWrapper().getActivity();
    }

    public void setStatusEventListener( StatusEventListener listener )
    {
        _statusEventListener = listener;
    }

    public void dispatchStatusEventAsync( String code, String level )
    {
        StatusEventListener listener = _statusEventListener;
        if (listener != null)
        {
            listener.onStatusEvent( code, level );
        }
    }
}
