/*
 * Lets helper classes send events to the app and reach its activity.
 */
package com.elsarix.core.utils;

import android.app.Activity;

public interface IExtensionContext
{

    void dispatchEvent( String code, String data );

    Activity getActivity();

}
