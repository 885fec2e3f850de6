/*
 * Returns the controller's authorisation status string, or an empty string when ctx.v is false.
 * Unlike the asset functions, exceptions go to the single-argument Errors.handleException without
 * the context. In that case null is returned.
 */
package com.elsarix.extension.camerarollextended.functions.auth;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.camerarollextended.CameraRollExtendedContext;
import com.elsarix.extension.camerarollextended.utils.Errors;

public class AuthorisationStatusFunction implements FREFunction
{
    public static final String                              TAG                         = "AuthorisationStatusFunction";
    
    
    @Override
    public FREObject call( final FREContext context, FREObject[] args )
    {
        try
        {
        	CameraRollExtendedContext ctx = (CameraRollExtendedContext) context;
        	// Both branches of the conditional produce a String, so the caller always gets a
        	// string value unless an exception occurs.
        	return FREObject.newObject( (ctx.v) ? ctx.controller().authorisationStatus() : "" );
        }
        catch (Exception e)
        {
            Errors.handleException( e );
        }
        
        return null;
    }
    
}
