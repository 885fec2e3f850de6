/*
 * Serializes an asset with either its resolved file path or an error text into the payload JSON
 * for the asset-file events.
 */
package com.elsarix.extension.camerarollextended.events;

import com.elsarix.extension.camerarollextended.assets.Asset;

import org.json.JSONObject;

public class AssetFileEvent 
{
	public static final String 	FILE_FOR_ASSET_COMPLETE		= "assetfile:complete";
	public static final String	FILE_FOR_ASSET_ERROR		= "assetfile:error";		
		
	
	public static String formatForEvent( Asset asset, String nativePath )
	{
		try 
		{	
			JSONObject assetObject = new JSONObject();
	        assetObject.put("asset", CameraRollExtendedEvent.assetToObject(asset) );
	        assetObject.put("nativePath", nativePath );
	                 		
			return assetObject.toString();
		}
		catch(Exception e) 
		{			
		}
		
		// The exception is dropped without a trace and an empty string is returned, unlike the
		// "{}" fallback of the other event classes.
		return "";
	}
	
	
	public static String formatForErrorEvent( Asset asset, String error )
	{
		try 
		{	
			JSONObject assetObject = new JSONObject();
	        assetObject.put("asset", CameraRollExtendedEvent.assetToObject(asset) );
	        assetObject.put("error", error );
	                 		
			return assetObject.toString();
		}
		catch(Exception e) 
		{			
		}
		
		return "";
	}

}
