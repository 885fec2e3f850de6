/*
 * Serializes an asset together with the request that produced it into event payload JSON, either
 * with the resulting width and height or with an error message. Serialization failures are printed
 * and replaced by "{}".
 */
package com.elsarix.extension.camerarollextended.events;

import com.elsarix.extension.camerarollextended.assets.Asset;
import com.elsarix.extension.camerarollextended.assets.AssetRequest;

import org.json.JSONObject;

public class AssetEvent 
{	
	public static final String ASSET_LOADED 			= "asset:loaded";
	public static final String ASSET_ERROR				= "asset:error";
	
	
	
	public static String formatForEvent( Asset asset, AssetRequest request, int width, int height )
	{
		try 
		{
			JSONObject assetObject = new JSONObject();			
			// Uses CameraRollExtendedEvent.assetToObject, so a null asset becomes an empty object
			// here as well.
			assetObject.put("asset", 		CameraRollExtendedEvent.assetToObject(asset) );		
			assetObject.put("request", 		assetRequestToObject(request) );
			assetObject.put("height", 		height );	
			assetObject.put("width", 		width );
            		
			return assetObject.toString();
		}
		catch(Exception e) 
		{
			e.printStackTrace();
		}
		
		return "{}";
	}
	
	
	
	public static String formatForErrorEvent( Asset asset, AssetRequest request, String message )
	{
		try 
		{
			JSONObject assetObject = new JSONObject();			
			assetObject.put("asset", 		CameraRollExtendedEvent.assetToObject(asset) );		
			assetObject.put("request", 		assetRequestToObject(request) );
			assetObject.put("message", 		message );	
            		
			return assetObject.toString();
		}
		catch(Exception e) 
		{
			e.printStackTrace();
		}
		
		return "{}";
	}
	
	
	
	/**
	 * A null request gives an empty object rather than dropping the "request" key; any exception
	 * goes to the format methods' catch.
	 */
	public static JSONObject assetRequestToObject( AssetRequest request ) throws Exception
	{
		JSONObject rval = new JSONObject();
		if (request != null)
		{
			rval.put("width",			request.width);
			rval.put("height",			request.height);			
			rval.put("autoOrient",		request.autoOrient);
			rval.put("resizeMethod",	request.resizeMethod);
		}
		return rval;
	}
	
}
