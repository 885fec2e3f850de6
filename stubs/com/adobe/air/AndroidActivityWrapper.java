// Stand-in of the Adobe AIR runtime (no registry serves it): only what this project calls.
package com.adobe.air;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import java.util.ArrayList;
import java.util.List;

/**
 * Knows the AIR app's activity (AppEntry) and hands its activity results, state changes and
 * configuration changes on to the listeners that extensions register.
 */
public class AndroidActivityWrapper
{
    public enum ActivityState
    {
        STARTED, RESTARTED, RESUMED, PAUSED, STOPPED, DESTROYED
    }

    private static final AndroidActivityWrapper instance = new AndroidActivityWrapper();

    private Activity _activity;
    private final List<ActivityResultCallback> _resultListeners = new ArrayList<ActivityResultCallback>();
    private final List<StateChangeCallback> _stateListeners = new ArrayList<StateChangeCallback>();

    public static AndroidActivityWrapper GetAndroidActivityWrapper()
    {
        return instance;
    }

    public Activity getActivity()
    {
        return _activity;
    }

    void setActivity( Activity activity )
    {
        _activity = activity;
    }

    public void addActivityResultListener( ActivityResultCallback listener )
    {
        if (!_resultListeners.contains( listener )) _resultListeners.add( listener );
    }

    public void removeActivityResultListener( ActivityResultCallback listener )
    {
        _resultListeners.remove( listener );
    }

    public void addActivityStateChangeListner( StateChangeCallback listener )
    {
        if (!_stateListeners.contains( listener )) _stateListeners.add( listener );
    }

    public void removeActivityStateChangeListner( StateChangeCallback listener )
    {
        _stateListeners.remove( listener );
    }

    void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        for (ActivityResultCallback listener : new ArrayList<ActivityResultCallback>( _resultListeners ))
        {
            listener.onActivityResult( requestCode, resultCode, data );
        }
    }

    void onActivityStateChanged( ActivityState state )
    {
        for (StateChangeCallback listener : new ArrayList<StateChangeCallback>( _stateListeners ))
        {
            listener.onActivityStateChanged( state );
        }
    }

    void onConfigurationChanged( Configuration config )
    {
        for (StateChangeCallback listener : new ArrayList<StateChangeCallback>( _stateListeners ))
        {
            listener.onConfigurationChanged( config );
        }
    }
}
