/*
 * Writes a caught exception and its stack trace to the debug log. When a context is given, it also
 * sends the message under ERROR_EVENT, with a null message sent as "null".
 */
package com.elsarix.extension.rootchecker.utils;

import com.adobe.fre.FREContext;

public class Errors
{
    public static final String TAG = "Errors";
    public static final String ERROR_EVENT = "extension:error";


    public static void handleException( Exception e )
    {
        Logger.d( TAG, "ERROR: %s", String.valueOf( e ) );
        e.printStackTrace();
    }


    /**
     * Also tells the app, through the context, with the extension's error event.
     */
    public static void handleException( FREContext context, Exception e )
    {
        handleException( e );
        if (context != null)
        {
            context.dispatchStatusEventAsync( ERROR_EVENT, String.valueOf( e.getMessage() ) );
        }
    }

}
