// Stand-in of the Adobe AIR runtime (no registry serves it): the AIR app's launcher activity,
// which hands what happens to it on to the extensions through AndroidActivityWrapper.
package com.adobe.air;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

public class AppEntry extends Activity
{
    private AndroidActivityWrapper wrapper()
    {
        return AndroidActivityWrapper.GetAndroidActivityWrapper();
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        wrapper().setActivity( this );
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        super.onActivityResult( requestCode, resultCode, data );
        wrapper().onActivityResult( requestCode, resultCode, data );
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        wrapper().onActivityStateChanged( AndroidActivityWrapper.ActivityState.STARTED );
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        wrapper().onActivityStateChanged( AndroidActivityWrapper.ActivityState.RESTARTED );
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        wrapper().onActivityStateChanged( AndroidActivityWrapper.ActivityState.RESUMED );
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        wrapper().onActivityStateChanged( AndroidActivityWrapper.ActivityState.PAUSED );
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        wrapper().onActivityStateChanged( AndroidActivityWrapper.ActivityState.STOPPED );
    }

    @Override
    protected void onDestroy()
    {
        wrapper().onActivityStateChanged( AndroidActivityWrapper.ActivityState.DESTROYED );
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged( Configuration config )
    {
        super.onConfigurationChanged( config );
        wrapper().onConfigurationChanged( config );
    }
}
