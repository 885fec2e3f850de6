/*
 * Turns the first two native arguments into an Asset and an AssetRequest and passes them to the
 * asset controller's loadAsset. Its boolean result is returned to the caller. While ctx.v is false
 * nothing is converted and false is returned. Exceptions are reported with the context, and the
 * caller receives null.
 */
package com.elsarix.extension.camerarollextended.functions.assets;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.camerarollextended.CameraRollExtendedContext;
import com.elsarix.extension.camerarollextended.assets.Asset;
import com.elsarix.extension.camerarollextended.assets.AssetRequest;
import com.elsarix.extension.camerarollextended.utils.Errors;
import com.elsarix.extension.camerarollextended.utils.FRECRUtils;

public class LoadAssetFunction implements FREFunction
{
    @Override
    public FREObject call( FREContext context, FREObject[] args )
    {
        try
        {
            CameraRollExtendedContext ctx = (CameraRollExtendedContext) context;
            boolean              result = false;
            if (ctx.v)
            {
                // Read failures inside FRECRUtils are logged there and leave default fields, so
                // loadAsset may receive a partly filled asset.
                Asset        asset   = FRECRUtils.assetFromFREObject( args[0] );
                AssetRequest request = FRECRUtils.requestFromFREObject( args[1] );
                result = ctx.controller().assets().loadAsset( asset, request );
            }
            return FREObject.newObject( result );
        }
        catch (Exception e)
        {
            Errors.handleException( context, e );
        }
        return null;
    }
}
