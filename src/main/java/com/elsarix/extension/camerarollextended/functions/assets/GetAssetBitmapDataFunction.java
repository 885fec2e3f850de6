/*
 * Bridges a native call that takes an asset, a request and an FREBitmapData target to the asset
 * controller's getAssetBitmapData and returns its boolean to the caller. When ctx.v is false, the
 * arguments are never read and false is returned. Any exception goes to Errors.handleException
 * with the context, and the caller then gets null.
 */
package com.elsarix.extension.camerarollextended.functions.assets;

import com.adobe.fre.FREBitmapData;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.camerarollextended.CameraRollExtendedContext;
import com.elsarix.extension.camerarollextended.assets.Asset;
import com.elsarix.extension.camerarollextended.assets.AssetRequest;
import com.elsarix.extension.camerarollextended.utils.Errors;
import com.elsarix.extension.camerarollextended.utils.FRECRUtils;

public class GetAssetBitmapDataFunction implements FREFunction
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
                // The converters catch their own read errors, so a malformed argument yields a
                // partly filled object rather than reaching this catch.
                Asset        asset   = FRECRUtils.assetFromFREObject( args[0] );
                AssetRequest request = FRECRUtils.requestFromFREObject( args[1] );
                // A non-bitmap third argument fails this cast and ends in the catch.
                FREBitmapData bitmapdata = (FREBitmapData) args[2];
                result = ctx.controller().assets().getAssetBitmapData( asset, request, bitmapdata );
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
