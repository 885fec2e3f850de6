/*
 * Reads the url property from the asset object in args[0] and asks the controller to clean up its
 * cache for that asset. The result is null in every path, whether the cleanup ran, was skipped
 * because v was false, or threw.
 */
package com.elsarix.extension.camerarollextended.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.camerarollextended.CameraRollExtendedContext;
import com.elsarix.extension.camerarollextended.utils.Errors;

public class CleanupCacheForAssetFunction implements FREFunction
{
	static public String TAG = CleanupCacheForAssetFunction.class.getSimpleName();
	
    @Override
    public FREObject call(FREContext context, FREObject[] args)
    {
        try
        {
        	CameraRollExtendedContext context2 = (CameraRollExtendedContext)context;
        	if (context2.v) {
        		// Only the url property is read; any other fields of the asset object are ignored.
        		String url = args[0].getProperty( "url" ).getAsString();
				context2.controller().cleanupCacheForAsset( url );
			}
        }
        catch (Exception e)
        {
        	Errors.handleException(e);
        }
        return null;
    }

}
