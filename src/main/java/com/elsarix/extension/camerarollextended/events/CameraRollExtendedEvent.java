/*
 * Builds the JSON strings used as extension event payloads and names the event types they go with.
 * Asset payloads wrap assets in an "assets" array, even when there is only one, using
 * assetToObject, which nests metadataToObject for EXIF and GPS data. Error payloads carry
 * errorCode, message and an optional identifier. Each format method catches failures, passes them
 * to Errors.handleException and returns "{}".
 */
package com.elsarix.extension.camerarollextended.events;

import android.media.ExifInterface;

import com.elsarix.extension.camerarollextended.assets.Asset;
import com.elsarix.extension.camerarollextended.utils.Errors;
import com.elsarix.extension.camerarollextended.utils.Logger;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CameraRollExtendedEvent 
{
	public static final String 	TAG = CameraRollExtendedEvent.class.getSimpleName();
	
	public static final String 	ADD_COMPLETE 		= "camerarollextended:add:complete";
	public static final String	ADD_ERROR			= "camerarollextended:add:error";	
	public static final String 	ADD_FILE_COMPLETE 	= "camerarollextended:addfile:complete";
	public static final String	ADD_FILE_ERROR		= "camerarollextended:addfile:error";	
	
	public static final String 	SELECT 				= "camerarollextended:select";
	public static final String 	LOADED 				= "camerarollextended:loaded";
	public static final String 	CANCEL 				= "camerarollextended:cancel";
	
	public static final String 	ASSET_LOADED 		= "camerarollextended:asset:loaded";
	public static final String	ASSET_ERROR			= "camerarollextended:asset:error";	
	
	
	
	
	/**
	 * A null list throws in the loop and, like any other failure, yields "{}".
	 */
	public static String formatAssetsForEvent( ArrayList<Asset> assets )
	{
		try 
		{
			JSONObject assetObject = new JSONObject();
			
            JSONArray assetsArray = new JSONArray();
            for (Asset asset : assets)
            {
		        JSONObject o = assetToObject(asset);
		        assetsArray.put( o );
            }
		    
	        assetObject.put("assets", assetsArray);
            		
			return assetObject.toString();
		}
		catch(Exception e) 
		{
            Errors.handleException( e );
		}
		
		return "{}";
	}
	
	
	
	
	/**
	 * Keeps the same {"assets":[...]} shape as the list form, so listeners can parse single and
	 * multiple results the same way.
	 */
	public static String formatAssetForEvent( Asset asset )
	{
		try 
		{
			JSONObject assetObject = new JSONObject();			
			JSONArray assetsArray = new JSONArray();
	        assetsArray.put( assetToObject(asset) );
		    	     		    
	        assetObject.put("assets", assetsArray);
            		
			return assetObject.toString();
		}
		catch(Exception e) 
		{
            Errors.handleException( e );
		}
		
		return "{}";
	}
	
	
	
	
	/**
	 * Same as the single-asset form plus a message key; a null asset yields one empty object in
	 * the array.
	 */
	public static String formatAssetForEvent( Asset asset, String message )
	{
		try 
		{
			JSONObject assetObject = new JSONObject();			
			JSONArray assetsArray = new JSONArray();
	        assetsArray.put( assetToObject(asset) );
		    
	        assetObject.put("assets", assetsArray);
	        assetObject.put("message", message);
            		
			return assetObject.toString();
		}
		catch(Exception e) 
		{
            Errors.handleException( e );
		}
		
		return "{}";
	}
	
	
	
	
	public static String formatForEvent( String identifier )
	{
		try 
		{
			JSONObject json = new JSONObject();
			// With a null identifier the result is "{}", the same text as the failure fallback.
			if (identifier != null)
			{
				json.put("identifier", identifier);
			}
            		
			return json.toString();
		}
		catch(Exception e) 
		{
            Errors.handleException( e );
		}
		
		return "{}";
	}
	
	
	
	public static String formatErrorForEvent( int errorCode, String message )
	{
		// Delegates with a null identifier, so no identifier key appears.
		return formatErrorForEvent( errorCode, message, null );
	}
	
	
	
	public static String formatErrorForEvent( int errorCode, String message, String identifier )
	{
		try 
		{
			JSONObject json = new JSONObject();
			if (identifier != null)
			{
				json.put("identifier", identifier);
			}
			json.put("errorCode", errorCode);
			// The org.json put removes the key when the value is null, so a null message is left
			// out.
			json.put("message", message);
            		
			return json.toString();
		}
		catch(Exception e) 
		{
            Errors.handleException( e );
		}
		
		return "{}";
	}

	
	
	/**
	 * A null asset gives an empty object. A non-null asset needs a non-null uri, or toString
	 * throws and the caller's format method fails. Null string fields such as filename are dropped
	 * by put.
	 */
	public static JSONObject assetToObject( Asset asset ) throws Exception
	{
		JSONObject o = new JSONObject();
		if (asset != null)
		{
	        o.put("filename",		asset.filename);
	        o.put("url",			asset.uri.toString());
	        o.put("scale",			asset.scale);
	        o.put("size",			asset.size);
	        o.put("orientation",	asset.orientation);
	        o.put("mimetype",		asset.mimetype);
	        o.put("type",			asset.type);
	        o.put("width",			asset.width);
	        o.put("height",			asset.height);
	        o.put("representation", asset.representation );
			
	        if (asset.metadata != null)
	        {
				o.put("metadata",	metadataToObject(asset.metadata) );
	        }
		}
        return o;
	}
	
	
	public static JSONObject metadataToObject( ExifInterface metadata ) throws Exception
	{
        JSONObject o = new JSONObject();
        
        if (metadata != null)
        {
        	Logger.d( TAG, metadata.toString() );
        	
	        // Exif        
	        JSONObject e = new JSONObject();
	        e.put("FNumber",			metadata.getAttribute(ExifInterface.TAG_F_NUMBER) );
	        e.put("DateTime",			metadata.getAttribute(ExifInterface.TAG_DATETIME) );
	        e.put("ExposureTime",		metadata.getAttribute(ExifInterface.TAG_EXPOSURE_TIME) );
	        // Integer tags use getAttributeInt with a default of 0, so a missing Flash,
	        // ImageLength, ImageWidth, Orientation or WhiteBalance reads 0; missing string tags
	        // come back null and are left out.
	        e.put("Flash",				metadata.getAttributeInt(ExifInterface.TAG_FLASH, 0) );
	        e.put("FocalLength",		metadata.getAttribute(ExifInterface.TAG_FOCAL_LENGTH) );
	        e.put("ImageLength",		metadata.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0) );
	        e.put("ImageWidth",			metadata.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0) );
	        e.put("ISOSpeedRatings",	metadata.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS) );
	        e.put("Make",				metadata.getAttribute(ExifInterface.TAG_MAKE) );
	        e.put("Model",				metadata.getAttribute(ExifInterface.TAG_MODEL) );
	        e.put("Orientation",		metadata.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0) );
	        e.put("WhiteBalance",		metadata.getAttributeInt(ExifInterface.TAG_WHITE_BALANCE, 0) );    
	        
	        o.put("Exif", e);
	        
	        // GPS
	        float latlong[] = new float[2];
	        // getLatLong fills latlong with latitude then longitude and returns false when the GPS
	        // tags are absent, in which case no GPS object is added.
	        if (metadata.getLatLong(latlong))
	        {
	        	JSONObject g = new JSONObject();
	        	// getAltitude(0) gives 0 when no altitude is recorded.
	        	g.put("Altitude",			metadata.getAltitude(0) );
	        	g.put("AltitudeRef",		metadata.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF) );
	        	g.put("Latitude",			latlong[0] );
	        	g.put("LatitudeRef",		metadata.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF) );
	        	g.put("Longitude",			latlong[1] );
	        	g.put("LongitudeRef",		metadata.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF) );
	        	g.put("DateStamp",			metadata.getAttribute(ExifInterface.TAG_GPS_DATESTAMP) );
	        	g.put("TimeStamp",			metadata.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP) );
	        	g.put("ProcessingMethod",	metadata.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD) );
	        	
		        o.put("GPS", g);	
	        }	        
        }       
    	        
		return o;
	}
}
