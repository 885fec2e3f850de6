/*
 * Fills a caller-supplied bitmap with an asset's image. The asset URL, the FREBitmapData target
 * and a representation name are passed to the controller, whose boolean result is returned. When v
 * is false, false is returned; an exception gives null.
 */
package com.elsarix.extension.camerarollextended.functions;

import com.adobe.fre.FREBitmapData;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.camerarollextended.CameraRollExtendedContext;
import com.elsarix.extension.camerarollextended.utils.Errors;

public class GetAssetBitmapDataFunction implements FREFunction
{
	static public String TAG = GetAssetBitmapDataFunction.class.getSimpleName();

	@Override
	public FREObject call(FREContext context, FREObject[] args)
	{
		try
		{
			CameraRollExtendedContext context2 = (CameraRollExtendedContext)context;
			boolean result = false;
			if (context2.v) {
				String url = args[0].getAsString();
				// The bitmap is handed on as FREBitmapData, not converted to an Android Bitmap;
				// the cast throws if args[1] is not bitmap data, ending in a null result.
				FREBitmapData data = (FREBitmapData) args[1];
				String representation = args[2].getAsString();

				result = context2.controller().getAssetBitmapData( url, data, representation );
			}
			return FREObject.newObject( result );
		}
		catch (Exception e)
		{
			Errors.handleException(context, e);
		}
		return null;
	}

}
