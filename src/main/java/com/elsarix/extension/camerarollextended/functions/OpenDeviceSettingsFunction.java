/*
 * Asks the controller to open device settings and returns its boolean result, ignoring any
 * arguments. When v is false it returns false without calling the controller, and an exception
 * leads to a null return.
 */
package com.elsarix.extension.camerarollextended.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.camerarollextended.CameraRollExtendedContext;
import com.elsarix.extension.camerarollextended.utils.Errors;

public class OpenDeviceSettingsFunction implements FREFunction
{
	@Override
	public FREObject call(FREContext context, FREObject[] args)
	{
		try
		{
			CameraRollExtendedContext context2 = (CameraRollExtendedContext)context;
			boolean result = false;
			if (context2.v) {
				result = context2.controller().openDeviceSettings();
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
