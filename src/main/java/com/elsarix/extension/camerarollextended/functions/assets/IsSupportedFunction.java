/*
 * Reports whether the asset controller is supported, as an FREObject boolean. When ctx.v is false
 * the controller is not consulted and false is returned. An exception is passed to
 * Errors.handleException with the context, and null is returned.
 */
package com.elsarix.extension.camerarollextended.functions.assets;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.camerarollextended.CameraRollExtendedContext;
import com.elsarix.extension.camerarollextended.utils.Errors;

public class IsSupportedFunction implements FREFunction
{
    @Override
    public FREObject call( FREContext context, FREObject[] args )
    {
        try
        {
            CameraRollExtendedContext ctx = (CameraRollExtendedContext) context;
            return FREObject.newObject( (ctx.v) ? (ctx.controller().assets().isSupported()) : false );
        }
        catch (Exception e)
        {
            Errors.handleException( context, e );
        }
        return null;
    }
}
