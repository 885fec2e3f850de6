/*
 * Static logging helpers that pass each tag, message and parameter array to LogUtil, always under
 * CameraRollExtended.ID so output from this extension shares one identifier.
 */
package com.elsarix.extension.camerarollextended.utils;

import com.elsarix.core.utils.LogUtil;
import com.elsarix.extension.camerarollextended.CameraRollExtended;

/**
 * Logging utilities
 *
 */
public class Logger
{

    /**
     * messageParams are passed through unchanged to LogUtil.
     */
    public static void d( String tag, String msg, Object... messageParams )
    {
        LogUtil.d(CameraRollExtended.ID, tag, msg, messageParams);
    }

    public static void i( String tag, String msg, Object... messageParams )
    {
        LogUtil.d(CameraRollExtended.ID, tag, msg, messageParams);
    }

}
