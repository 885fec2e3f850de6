/*
 * Returns CameraRollExtended.VERSION wrapped as an FREObject, reading no arguments and not
 * checking v. If newObject throws FREWrongThreadException, the context and exception go to the
 * error handler and null is returned.
 */
package com.elsarix.extension.camerarollextended.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;
import com.elsarix.extension.camerarollextended.CameraRollExtended;
import com.elsarix.extension.camerarollextended.utils.Errors;

public class VersionFunction implements FREFunction
{
	public static String	TAG = VersionFunction.class.getSimpleName();
	
    @Override
    public FREObject call(FREContext context, FREObject[] args)
    {
    	FREObject result = null;
    	
    	try
        {
    		result = FREObject.newObject( CameraRollExtended.VERSION );
        }
        catch (FREWrongThreadException e)
        {
        	Errors.handleException(context, e);
        }
        
        return result;
    }

}
