package com.elsarix.extension.camerarollextended.assets;

import android.content.Context;
import android.graphics.Bitmap;

import com.elsarix.extension.camerarollextended.utils.Logger;

import java.util.ArrayList;

/**
 * This class is used to manage Asset requests and caching of assets.
 * This can be used to return a reference to an asset request if already processed.
 *
 * Results are matched on a per-request basis: a stored result is only returned
 * for a request that equals the original request.
 */
public class AssetRequestStore
{
    public static final String TAG = AssetRequestStore.class.getSimpleName();

    private Context _context;

    public ArrayList< AssetRequestResult > results;


    public AssetRequestStore( Context context )
    {
        _context = context;
        results = new ArrayList<>();
    }

    public void dispose()
    {
        _context = null;
    }

    public void storeAssetRequestResult( Asset asset, AssetRequest request, Bitmap image, boolean shouldRecycle )
    {
        Logger.d(TAG, "storeAssetRequestResult( %s, %s, image )",asset.toString(), request.toString() );
        results.add( new AssetRequestResult(asset, request, image, shouldRecycle ));
    }

    public AssetRequestResult getAssetRequestResult( Asset asset, AssetRequest request )
    {
        Logger.d(TAG, "getAssetRequestResult( %s, %s )", asset.uri.toString(), request.toString() );

        for (AssetRequestResult result:results)
        {
            if (result.asset.uri.equals( asset.uri ))
            {
                Logger.d( TAG, "getAssetRequestResult(): Found asset match: %s", result.asset.toString() );
                if (result.request.equals( request ))
                {
                    return result;
                }
                else
                {
                    Logger.d( TAG, "getAssetRequestResult(): RESULT DOES NOT MATCH" );
                    Logger.d( TAG, "result: %s", result.request.toString() );
                    Logger.d( TAG, "request: %s", request.toString() );
                }
            }
        }
        return null;
    }


    public void removeResult( AssetRequestResult result )
    {
        try
        {
            results.remove( result );
            if (result.shouldRecycle)
            {
                result.image.recycle();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

}
