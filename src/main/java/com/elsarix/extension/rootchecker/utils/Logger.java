/*
 * Debug and info helpers that forward a message and its format arguments to LogUtil under
 * RootCheckerExtension.ID, so each line carries this extension's identifier.
 */
package com.elsarix.extension.rootchecker.utils;

import com.elsarix.core.utils.LogUtil;
import com.elsarix.extension.rootchecker.RootCheckerExtension;

public class Logger
{
    public static void d( final String tag, final String message, Object... args )
    {
        LogUtil.d( RootCheckerExtension.ID, tag, message, args );
    }


    public static void i( final String tag, final String message, Object... args )
    {
        LogUtil.i( RootCheckerExtension.ID, tag, message, args );
    }

}
