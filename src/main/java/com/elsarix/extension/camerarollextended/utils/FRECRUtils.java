/*
 * Converts native property bags into AssetRequest and Asset instances for the native functions,
 * and resolves the application's display name from its ApplicationInfo.
 */
package com.elsarix.extension.camerarollextended.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.Uri;

import com.adobe.fre.FREObject;
import com.elsarix.extension.camerarollextended.assets.Asset;
import com.elsarix.extension.camerarollextended.assets.AssetRequest;

public class FRECRUtils
{

    /**
     * Reads autoOrient, resizeMethod, width and height in that order. The first property that is
     * missing or of the wrong type stops the reads: the exception is logged, and that field and
     * the ones after it keep their AssetRequest defaults. For example, a bad width leaves
     * autoOrient and resizeMethod set but width and height unset. A request is always returned,
     * never null.
     */
    public static AssetRequest requestFromFREObject( FREObject provider )
    {
        AssetRequest request = new AssetRequest();
        try
        {
            request.autoOrient = provider.getProperty( "autoOrient" ).getAsBool();
            request.resizeMethod = provider.getProperty( "resizeMethod" ).getAsString();
            request.width = provider.getProperty( "width" ).getAsInt();
            request.height = provider.getProperty( "height" ).getAsInt();
        }
        catch (Exception e)
        {
            Errors.handleException( e );
        }

        return request;
    }

    /**
     * Fills an Asset from nine properties in order, stopping at the first failure and logging it,
     * so later fields keep their defaults. The property read from "url" is parsed into the uri
     * field. Callers always receive a non-null Asset, even when reading fails.
     */
    public static Asset assetFromFREObject( FREObject provider )
    {
        Asset asset = new Asset();
        try
        {
            asset.filename = provider.getProperty( "filename" ).getAsString();
            asset.uri = Uri.parse( provider.getProperty( "url" ).getAsString() );
            asset.orientation = provider.getProperty( "orientation" ).getAsString();
            asset.mimetype = provider.getProperty( "mimetype" ).getAsString();
            asset.type = provider.getProperty( "type" ).getAsString();
            asset.representation = provider.getProperty( "representation" ).getAsString();
            asset.scale = provider.getProperty( "scale" ).getAsDouble();
            asset.width = provider.getProperty( "width" ).getAsInt();
            asset.height = provider.getProperty( "height" ).getAsInt();
        }
        catch (Exception e)
        {
            Errors.handleException( e );
        }

        return asset;
    }

    /**
     * Uses the label resource when one is set, so the name follows the current locale.
     */
    public static String getApplicationName( Context context )
    {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int             stringId        = applicationInfo.labelRes;
        // A labelRes of 0 means there is no string resource, so the plain label text is used
        // instead.
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString( stringId );
    }
}
