/*
 * Returns the permissionless picker's isSupported answer directly, with no ctx.v check. Any
 * exception is handed to Errors.handleException without the context, and null is returned.
 */
package com.elsarix.extension.camerarollextended.functions.picker;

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
            return FREObject.newObject( ctx.controller().permissionlessPicker().isSupported() );
        }
        catch (Exception e)
        {
            Errors.handleException( e );
        }
        return null;
    }
}
