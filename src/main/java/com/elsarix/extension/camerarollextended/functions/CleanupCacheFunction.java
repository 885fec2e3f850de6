/*
 * Asks the controller to clean up its whole cache, ignoring any arguments. The call is skipped
 * when v is false and an exception goes to the error handler; in every path ActionScript receives
 * null, so it cannot tell these cases apart.
 */
package com.elsarix.extension.camerarollextended.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.camerarollextended.CameraRollExtendedContext;
import com.elsarix.extension.camerarollextended.utils.Errors;

public class CleanupCacheFunction implements FREFunction
{
	static public String TAG = CleanupCacheFunction.class.getSimpleName();
	
    @Override
    public FREObject call(FREContext context, FREObject[] args)
    {
        try
        {
        	CameraRollExtendedContext context2 = (CameraRollExtendedContext)context;
        	if (context2.v) {
				context2.controller().cleanupCache();
			}
        }
        catch (Exception e)
        {
        	Errors.handleException(e);
        }
        return null;
    }

}
