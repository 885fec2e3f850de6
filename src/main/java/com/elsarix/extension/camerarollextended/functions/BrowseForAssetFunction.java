/*
 * Starts an asset browse by copying seven named properties of the single options object in args[0]
 * into a fresh BrowseOptions and passing it to the controller, then returning the controller's
 * boolean. When v is false nothing is read and false is returned.
 */
package com.elsarix.extension.camerarollextended.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.camerarollextended.CameraRollExtendedContext;
import com.elsarix.extension.camerarollextended.controller.BrowseOptions;
import com.elsarix.extension.camerarollextended.utils.Errors;

public class BrowseForAssetFunction implements FREFunction
{
	static public String TAG = BrowseForAssetFunction.class.getSimpleName();
	
    @Override
    public FREObject call(FREContext context, FREObject[] args)
    {
        try
        {
        	CameraRollExtendedContext context2 = (CameraRollExtendedContext)context;
        	boolean success = false;
        	if (context2.v) {
				BrowseOptions options =  new BrowseOptions();

				// Each getAs call must match that property's ActionScript type (int, Boolean or
				// String), or it throws before the browse starts and the catch returns null.
				options.maximumCount = args[0].getProperty( "maximumCount" ).getAsInt();
				options.minimumCount = args[0].getProperty( "minimumCount" ).getAsInt();
				options.autoCloseOnCountReached = args[0].getProperty( "autoCloseOnCountReached" ).getAsBool();
				options.type = args[0].getProperty( "type" ).getAsString();

				options.autoLoadBitmapData = args[0].getProperty( "autoLoadBitmapData" ).getAsBool();
				options.autoLoadType = args[0].getProperty( "autoLoadType" ).getAsString();

				options.useNativePicker = args[0].getProperty( "useNativePicker" ).getAsBool();

				success = context2.controller().browseForAsset( options );
			}
            return FREObject.newObject( success );
        }
        catch (Exception e)
        {
        	// Here the context is handed to the error handler along with the exception.
        	Errors.handleException(context, e);
        }
        return null;
    }

}
