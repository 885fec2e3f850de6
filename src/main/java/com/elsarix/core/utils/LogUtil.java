/*
 * Each log line uses the extension id as the Android log tag and puts the caller's tag in front of
 * the message.
 */
package com.elsarix.core.utils;

import android.util.Log;

import java.util.Locale;

/**
 * Writes an extension's messages to the Android log, formatting each message with its params.
 */
public class LogUtil
{

    public static void d( String extensionId, String tag, String message, Object... params )
    {
        Log.d( extensionId, format( tag, message, params ) );
    }

    public static void i( String extensionId, String tag, String message, Object... params )
    {
        Log.i( extensionId, format( tag, message, params ) );
    }

    private static String format( String tag, String message, Object... params )
    {
        // Without params the message is written unchanged, so a literal % is not read as a format,
        // and a null message becomes "null". With params, ("ID %d", 7) gives "tag::ID 7".
        String text = (params == null || params.length == 0) ? String.valueOf( message ) : String.format( Locale.UK, message, params );
        return tag + "::" + text;
    }

}
