/*
 * Acts as the single Android-side object that Unity calls into. It hands out one shared instance
 * and builds one ApplicationController on first use, registering that controller as an activity
 * state listener. It answers simple support queries and forwards device unique-id requests to the
 * controller. Events go back to Unity as a JSON string with code and data keys, sent through
 * UnityPlayer.UnitySendMessage. To get activity results it launches DispatchActivity with the real
 * intent wrapped inside, after making itself that activity's result handler. Each result that
 * reaches onActivityResult is passed to every registered listener in registration order.
 */
package com.elsarix.extension.application;

import android.app.Activity;
import android.content.Intent;

import com.elsarix.core.ActivityStateListener;
import com.elsarix.core.activities.DispatchActivity;
import com.elsarix.core.utils.IActivityResultExtensionContext;
import com.elsarix.core.utils.IActivityResultHandler;
import com.elsarix.extension.application.controller.ApplicationController;
import com.elsarix.extension.application.utils.Logger;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

import org.json.JSONObject;

public class ApplicationUnityPlugin implements IActivityResultExtensionContext, IActivityResultHandler
{
    public static final String TAG = ApplicationUnityPlugin.class.getSimpleName();

    /**
     * Held statically and created on the first instance() call, so every caller shares one plugin
     * and one listener list.
     */
    private static ApplicationUnityPlugin _instance = null;


    //
    //
    //  MEMBERS
    //
    //

    private ApplicationController       _controller  = null;
    /**
     * Receives forwarded activity results; register skips duplicates, so each listener is called
     * at most once per result.
     */
    private ArrayList<ActivityStateListener> _listeners   = new ArrayList<>() ;


    //
    //
    //  CONSTRUCTOR
    //
    //

    public static ApplicationUnityPlugin instance ()
    {
        if (_instance == null)
        {
            _instance = new ApplicationUnityPlugin();
        }
        return _instance;
    }


    //
    //
    //  CONTROLLER
    //
    //

    public ApplicationController controller ()
    {
        // Creation and registration happen together, so any result dispatched after the first
        // controller() call reaches the controller.
        if ( _controller == null )
        {
            _controller = new ApplicationController( this );
            registerActivityStateListener( _controller );
        }
        return _controller;
    }


    //
    //
    //  PUBLIC SUPPORT / API
    //
    //


    /**
     * Check if the Application extension is supported
     */
    public static boolean isSupported ()
    {
        Logger.d( TAG, "isSupported()"  );
        return true;
    }


    /**
     * Reports which implementation of the extension is supported on the current device.
     *
     * @return Platform
     */
    public String implementation ()
    {
        Logger.d( TAG, "implementation()" );
        return "Android";
    }


    /**
     * Returns the version of the currently loaded native library.
     *
     * @return 3
     */
    public String version ()
    {
        Logger.d( TAG, "version()" );
        return "3";
    }


    /**
     * device_uniqueId
     *
     * @return Application.device().uniqueId()
     */
    public String device_uniqueId (String separator, boolean uppercase, String prefix)
    {
        // Creates the controller on demand if needed, then passes the separator, case and prefix
        // options through unchanged.
        return controller().device().uniqueId( separator, uppercase, prefix );
    }


    @Override
    public void dispatchEvent (String type, String value)
    {
        try
        {
            JSONObject json = new JSONObject();
            // Null type or value become empty strings so both keys are always present;
            // dispatchEvent("x", null) sends code "x" with data "".
            json.put("code", (type == null ? "" : type));
            json.put("data", (value == null ? "" : value));
            // Delivers the JSON text to the Unity object named by Application.ID, calling its
            // Dispatch method.
            UnityPlayer.UnitySendMessage(Application.ID, "Dispatch", json.toString());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // IActivityResultExtensionContext
    @Override
    public Activity getActivity ()
    {
        return UnityPlayer.currentActivity;
    }

    @Override
    public void startActivityForResult (Intent intent, int requestCode)
    {
        try
        {
            // Set before launching because results come back through this static handler;
            // whichever caller set it last receives the next result.
            DispatchActivity.resultHandler = this;
            Intent dispatchIntent = new Intent( getActivity(), DispatchActivity.class );
            // The wrapped intent and request code travel as extras, and DispatchActivity is
            // started with plain startActivity, not for a result.
            dispatchIntent.putExtra( Intent.EXTRA_INTENT, intent );
            dispatchIntent.putExtra( "extraRequestCode", requestCode );
            getActivity().startActivity( dispatchIntent );
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void registerActivityStateListener (ActivityStateListener listener)
    {
        try
        {
            // Rejecting duplicates keeps a listener registered twice from receiving each result
            // twice.
            if (!_listeners.contains( listener ))
            {
                _listeners.add( listener );
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void unregisterActivityStateListener (ActivityStateListener listener)
    {
        try
        {
            if (_listeners.contains( listener ))
            {
                _listeners.remove( listener );
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // IActivityResultHandler
    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        Logger.d( TAG, "onActivityResult( %d, %d, ... )", requestCode, resultCode );
        // Every listener receives every result whatever its request code, so each must check
        // requestCode itself.
        for (ActivityStateListener listener : _listeners)
        {
            listener.onActivityResult( requestCode, resultCode, data );
        }
    }

}
