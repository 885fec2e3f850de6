/*
 * Resolves a filesystem path for an asset on a background thread and reports it through the
 * extension context as an event. doInBackground takes the first source that applies: the asset's
 * nativePath, a copy in the app's files directory, or the path of a file: URI. onPostExecute
 * treats null as failure and sends either a complete event carrying the path or an error event.
 */
package com.elsarix.extension.camerarollextended.controller.tasks;

import android.app.Activity;
import android.os.AsyncTask;

import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.camerarollextended.assets.Asset;
import com.elsarix.extension.camerarollextended.assets.AssetStore;
import com.elsarix.extension.camerarollextended.events.AssetFileEvent;

public class GetFileForAssetAsyncTask extends AsyncTask<Void, Void, String>
{
	private Activity 			_activity;
	private Asset 				_asset;
	private IExtensionContext 	_extContext;
	private AssetStore			_assetStore;
		
	public GetFileForAssetAsyncTask( IExtensionContext extContext, AssetStore assetStore, Asset asset )
	{
		_extContext = extContext;
		_activity = _extContext.getActivity();
		_assetStore = assetStore;
		_asset = asset;
	}
	
	@Override
	protected String doInBackground(Void... params)
	{
		try 
		{
			if (_asset != null)
			{
				if (_asset.nativePath != null && _asset.nativePath.length() > 0)
				{
					return _asset.nativePath;
				}
				else
				{
					// For assets that AssetStore copies into the app, the path is filesDir plus
					// AssetStore.filenameForAsset; whether that file exists is not checked.
					if (AssetStore.shouldCopyAssetToApplication(_asset))
					{
						String filename = AssetStore.filenameForAsset(_asset);
						return _activity.getFilesDir().getAbsolutePath()+"/"+filename;
					}
					else if (_asset.uri.getScheme().equals("file")) 
					{
						return _asset.uri.getPath();
					}
				}
				
			}		
		}
		catch (Exception e) 
		{
			e.printStackTrace();			
		}

		// Reached for a null asset, for a non-file URI that is not copied, or after any exception.
		return null;
	}

	
	@Override
	protected void onPostExecute(String nativePath) 
	{
		if (_asset != null)
		{
			if (nativePath != null)
			{
				String json = AssetFileEvent.formatForEvent( _asset, nativePath );	
				_extContext.dispatchEvent( AssetFileEvent.FILE_FOR_ASSET_COMPLETE, json );		
			}
			else
			{
				String json = AssetFileEvent.formatForErrorEvent( _asset, "Failed to get native path" );	
				_extContext.dispatchEvent( AssetFileEvent.FILE_FOR_ASSET_ERROR, json );	
			}
		}
		else
		{
			String json = AssetFileEvent.formatForErrorEvent( null, "Failed to find asset" );	
			_extContext.dispatchEvent( AssetFileEvent.FILE_FOR_ASSET_ERROR, json );	
		}
	}
}
