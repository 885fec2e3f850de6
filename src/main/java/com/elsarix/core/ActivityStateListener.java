package com.elsarix.core;

import android.content.Intent;
import android.content.res.Configuration;

/**
 * Receives the activity results and state changes of the AIR app's activity that an extension
 * context hands on. Each method does nothing until a subclass overrides it.
 */
public class ActivityStateListener
{

    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
    }

    public void onStart()
    {
    }

    public void onRestart()
    {
    }

    public void onResume()
    {
    }

    public void onPause()
    {
    }

    public void onStop()
    {
    }

    public void onDestroy()
    {
    }

    public void onConfigurationChanged( Configuration config )
    {
    }

}
