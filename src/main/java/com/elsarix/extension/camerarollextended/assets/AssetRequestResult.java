/*
 * Pairs an asset and the request it was processed for with the resulting bitmap, and records
 * whether that bitmap should be recycled when the result is removed.
 */
package com.elsarix.extension.camerarollextended.assets;

import android.graphics.Bitmap;

/**
 * Class to store asset result in processing.
 */
public class AssetRequestResult
{

    public AssetRequestResult( Asset asset, AssetRequest request, Bitmap image, boolean recycle )
    {
        this.asset = asset;
        this.request = request;
        this.image = image;
        this.shouldRecycle = recycle;
    }


    public Asset asset;
    public AssetRequest request;
    public Bitmap        image;
    public boolean       shouldRecycle;


}
