/*
 * Wraps the controller's hasAuthorisation result in an FREObject boolean, short-circuiting to
 * false when ctx.v is false. Exceptions are reported through Errors.handleException without the
 * context, and null is then returned in place of a boolean.
 */
package com.elsarix.extension.camerarollextended.functions.auth;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.camerarollextended.CameraRollExtendedContext;
import com.elsarix.extension.camerarollextended.utils.Errors;

public class HasAuthorisationFunction implements FREFunction
{
    public static final String                              TAG                         = "HasAuthorisationFunction";
    
    
    @Override
    public FREObject call( final FREContext context, FREObject[] args )
    {
        try
        {
        	CameraRollExtendedContext ctx = (CameraRollExtendedContext) context;
        	// With ctx.v false the controller is never touched, so this check costs nothing.
        	return FREObject.newObject( (ctx.v) ? ctx.controller().hasAuthorisation() : false );
        }
        catch (Exception e)
        {
            Errors.handleException( e );
        }
        
        return null;
    }
    
}
