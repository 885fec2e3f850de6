/*
 * Writes a caught exception and its stack trace to the debug log. When a context is given, it also
 * sends the exception's message to the app as an error status event.
 */
package com.elsarix.extension.camerarollextended.utils;

import com.adobe.fre.FREContext;
import com.elsarix.extension.camerarollextended.events.ExtensionEvent;

public class Errors
{
    public static final String TAG = "Errors";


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
            // String.valueOf turns a null message into "null", so the event always has a level.
            context.dispatchStatusEventAsync( ExtensionEvent.ERROR, String.valueOf( e.getMessage() ) );
        }
    }

}
