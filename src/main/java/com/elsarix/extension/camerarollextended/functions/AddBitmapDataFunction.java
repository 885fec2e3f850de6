/*
 * Bridges an ActionScript call that saves bitmap data as an asset. It converts the FREBitmapData
 * in args[0] to an Android Bitmap, reads the URL, quality and format arguments, and passes them to
 * the controller's assets object, returning that call's boolean result. When v is false nothing is
 * read and false is returned; any exception leads to a null return.
 */
package com.elsarix.extension.camerarollextended.functions;

import android.graphics.Bitmap;

import com.adobe.fre.FREBitmapData;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.camerarollextended.utils.FREImageUtils;
import com.elsarix.extension.camerarollextended.CameraRollExtendedContext;
import com.elsarix.extension.camerarollextended.utils.Errors;

public class AddBitmapDataFunction implements FREFunction
{

	@Override
	public FREObject call( FREContext context, FREObject[] args )
	{
		try
		{
			CameraRollExtendedContext context2 = (CameraRollExtendedContext) context;
			boolean result = false;
			if (context2.v) {
				Bitmap data = FREImageUtils.getFREObjectAsBitmap(
					(FREBitmapData)args[0]
				);

				String url = args[1].getAsString();
				// Quality arrives as a fraction and becomes an integer percent clamped to 0..100,
				// e.g. 0.856 gives floor(85.6) = 85, 1.5 gives 150 then 100, and -0.2 gives -20
				// then 0.
				int quality = Math.max(0, Math.min(100, (int)Math.floor(args[2].getAsDouble() * 100)));
				String format = args[3].getAsString();

				// The parameter order here (data, format, quality, url) differs from the argument
				// order in args (data, url, quality, format).
				result = context2.controller().assets().addBitmapData( data, format, quality, url );
			}

			return FREObject.newObject( result );
		}
		catch (Exception e)
		{
			Errors.handleException( e );
		}

		return null;
	}

}
