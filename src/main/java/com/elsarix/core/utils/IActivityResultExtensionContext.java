/*
 * Adds two things to the context contract: starting activities for a result, and registering
 * listeners for the activity's results and state changes.
 */
package com.elsarix.core.utils;

import android.content.Intent;

import com.elsarix.core.ActivityStateListener;

public interface IActivityResultExtensionContext extends IExtensionContext
{

    void startActivityForResult( Intent intent, int requestCode );

    void registerActivityStateListener( ActivityStateListener listener );

    void unregisterActivityStateListener( ActivityStateListener listener );

}
