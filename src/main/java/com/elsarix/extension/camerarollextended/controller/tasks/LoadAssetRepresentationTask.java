/*
 * Loads a bitmap for an asset in one of three representations and reports it to the extension as a
 * loaded or error event. onPreExecute runs on the UI thread: it looks the asset up in the
 * AssetStore by URL and representation, or builds one from the URL, then checks free memory.
 * doInBackground decodes only if that check passed, writing the bitmap and its size into the
 * shared asset field. Failures are recorded in _error, and onPostExecute either stores the asset
 * and sends ASSET_LOADED or sends ASSET_ERROR with that text.
 */
package com.elsarix.extension.camerarollextended.controller.tasks;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;

import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.camerarollextended.assets.Asset;
import com.elsarix.extension.camerarollextended.assets.AssetRepresentation;
import com.elsarix.extension.camerarollextended.assets.AssetStore;
import com.elsarix.extension.camerarollextended.events.CameraRollExtendedEvent;
import com.elsarix.extension.camerarollextended.utils.ContentProviderUtils;
import com.elsarix.extension.camerarollextended.utils.Logger;

import java.io.FileInputStream;

public class LoadAssetRepresentationTask extends AsyncTask<Void, Void, Asset> 
{
	public static final String 	TAG = LoadAssetRepresentationTask.class.getSimpleName();

	private Context				_context;
	private	IExtensionContext 	_extensionContext;	
	
	private Asset				asset;
	/**
	 * Set in onPreExecute; it stays false if the lookup or the memory check throws, so
	 * doInBackground then skips decoding and returns null.
	 */
	private boolean 			memoryAvailable;
	
	/**
	 * Starts empty, so a failed memory check sends an error event whose message is the empty
	 * string.
	 */
	private String				_error 				= "";
	private AssetStore			_assetStore;
		
	private String				_representation;
	private String				_url;	

	
	public LoadAssetRepresentationTask( 
			IExtensionContext extensionContext, 
			Context context, 
			AssetStore assetStore, 
			String url, 
			String representation )
	{
		_extensionContext 	= extensionContext;
		_context 			= context;
		_assetStore 		= assetStore;
		_url 				= url;
		_representation 	= representation;
	}
	
	
	
	/**
	 * Check if there is enough memory to allocate the asset.
	 * 
	 * @param asset		The asset to test
	 * 
	 * @return	true if there is enough memory otherwise false
	 */
	private boolean isMemoryAvailableForAsset( Asset asset )
	{
		android.app.ActivityManager.MemoryInfo mi = new android.app.ActivityManager.MemoryInfo();
		android.app.ActivityManager activityManager =
			    (android.app.ActivityManager) _context.getSystemService(Context.ACTIVITY_SERVICE);
		
		activityManager.getMemoryInfo(mi);

		Logger.d( TAG, "isMemoryAvailableForAsset(): MemoryInfo.availMem = %d", mi.availMem );
		Logger.d( TAG, "isMemoryAvailableForAsset(): MemoryInfo.threshold = %d", mi.threshold );
		
		// The thumbnail sizes are fixed by the later extractThumbnail calls, so their estimate
		// does not depend on the asset's own dimensions.
		if ( AssetRepresentation.THUMBNAIL.equals(asset.representation) )
		{
			// 96 * 96 * 4
			return (36864L < mi.availMem);
		}
		else if ( AssetRepresentation.ASPECT_RATIO_THUMBNAIL.equals(asset.representation) )
		{
			// 512 * 384 * 4
			return (786432L < mi.availMem);
		}
		
		// 4 bytes per pixel
		long memoryRequired = asset.width * asset.height * 4L;
		// For a 4000x3000 full-resolution asset the estimate is 48,000,000 bytes; a value equal to
		// availMem counts as not enough.
		if ( memoryRequired < mi.availMem )
		{
			return true;
		}
		else 
		{
			return false;
		}		
	}
	
	
	
	@Override
	protected void onPreExecute() 
	{
		try 
		{
			// A stored asset is reused; otherwise a new one is filled from the URI by
			// Asset.populateAssetFromUri, and its width and height then feed the memory check.
			asset = _assetStore.getAssetByUrl( _url, _representation );
			
			if (asset == null)
			{
				asset = new Asset();
			    asset.uri = Uri.parse(_url);
			    asset.representation = _representation;
				
			    Asset.populateAssetFromUri( _context, asset );	
			}
			
			memoryAvailable = isMemoryAvailableForAsset( asset );
		}
		catch (Exception e) 
		{
			Logger.d( TAG, e.getLocalizedMessage() );
		}
	}
	
	
	
	@Override
	protected Asset doInBackground(Void... params) 
	{
		Logger.d( TAG, "doInBackground( %s, %s )", _url, _representation );
	
		try 
		{
			if (memoryAvailable)
			{
				// Sources are tried in this order: a file: URI is decoded from its path, then an
				// asset that AssetStore copies is read from app storage by filename, and otherwise
				// the asset's nativePath is decoded.
				if ("file".equals(asset.uri.getScheme()))
				{
					Logger.d( TAG, "TRY: file://" );
					if ( AssetRepresentation.THUMBNAIL.equals(asset.representation) )
					{
						Bitmap bitmap = android.graphics.BitmapFactory.decodeFile(asset.uri.getPath());
						
						// extractThumbnail scales and center-crops to exactly 96x96, so this
						// representation does not keep the source aspect ratio.
						asset.bitmap = ThumbnailUtils.extractThumbnail(bitmap, 96, 96);						
					}
					else if ( AssetRepresentation.ASPECT_RATIO_THUMBNAIL.equals(asset.representation) )
					{
						Bitmap bitmap = android.graphics.BitmapFactory.decodeFile(asset.uri.getPath());
						
						asset.bitmap = ThumbnailUtils.extractThumbnail(bitmap, 512, 384);						
					}
					else if (AssetRepresentation.FULL_RESOLUTION.equals( asset.representation ))
					{
						// Full resolution from a file: URI goes through
						// ContentProviderUtils.getBitmap instead of BitmapFactory.
						asset.bitmap = ContentProviderUtils.getBitmap(_context, asset.uri);
					}			
				}
				else if (AssetStore.shouldCopyAssetToApplication(asset))
				{
					Logger.d( TAG, "TRY: Load Copy" );
					
					String filename = AssetStore.filenameForAsset(asset);

					FileInputStream fis = _context.openFileInput(filename);
					
					if ( AssetRepresentation.THUMBNAIL.equals(asset.representation) )
					{
						Bitmap bitmap = BitmapFactory.decodeStream(fis);
						asset.bitmap = ThumbnailUtils.extractThumbnail(bitmap, 96, 96);						
					}
					else if ( AssetRepresentation.ASPECT_RATIO_THUMBNAIL.equals(asset.representation) )
					{
						Bitmap bitmap = BitmapFactory.decodeStream(fis);
						asset.bitmap = ThumbnailUtils.extractThumbnail(bitmap, 512, 384);						
					}
					else if (AssetRepresentation.FULL_RESOLUTION.equals( asset.representation ))
					{
						asset.bitmap = BitmapFactory.decodeStream(fis);	
					}				
					fis.close();
				}
				else
				{
					Logger.d( TAG, "TRY: nativePath: %s", asset.nativePath );
					if ( AssetRepresentation.THUMBNAIL.equals(asset.representation) )
					{
						Bitmap bitmap = android.graphics.BitmapFactory.decodeFile(asset.nativePath);
						
						asset.bitmap = ThumbnailUtils.extractThumbnail(bitmap, 96, 96);						
					}
					else if ( AssetRepresentation.ASPECT_RATIO_THUMBNAIL.equals(asset.representation) )
					{
						Bitmap bitmap = android.graphics.BitmapFactory.decodeFile(asset.nativePath);
						
						asset.bitmap = ThumbnailUtils.extractThumbnail(bitmap, 512, 384);						
					}
					else if (AssetRepresentation.FULL_RESOLUTION.equals( asset.representation ))
					{
						asset.bitmap = android.graphics.BitmapFactory.decodeFile(asset.nativePath);
					}					
				}
				
				// The reported size is the decoded bitmap's, so a THUMBNAIL asset ends up 96 by 96
				// whatever the source was. A null bitmap, from an undecodable file or an
				// unrecognised representation, becomes "InvalidAsset".
				if (asset.bitmap != null)
				{
					asset.height 	= asset.bitmap.getHeight();			
					asset.width 	= asset.bitmap.getWidth();
					
					return asset;
				}
				else
				{
					_error = "InvalidAsset";
				}
			}
		}
		catch ( Exception e )
		{
			Logger.d( TAG, e.getLocalizedMessage() );
			e.printStackTrace();
			
			_error = e.getLocalizedMessage();
		}
		catch (OutOfMemoryError e) 
		{
			Logger.d( TAG, "OutOfMemoryError" );
			e.printStackTrace();
			
			_error = "OutOfMemory";
		}

		return null;
	}
	
	
	
	@Override
	protected void onPostExecute(Asset asset) 
	{
		try
		{
			if (asset != null)
			{
				// Only assets that loaded successfully are added to the store.
				_assetStore.addAsset( asset );
				_extensionContext.dispatchEvent( 
						CameraRollExtendedEvent.ASSET_LOADED, 
						CameraRollExtendedEvent.formatAssetForEvent( asset ));
			}
			else
			{
				Logger.d( TAG, "ERROR::%s", _error );
				// assetToObject returns an empty object for null, so this payload holds an assets
				// array with one empty object plus the message.
				_extensionContext.dispatchEvent( 
						CameraRollExtendedEvent.ASSET_ERROR, 
						CameraRollExtendedEvent.formatAssetForEvent( null, _error ));
			}
		}
		catch(Exception e)
		{
			// Keeps a failing store call or dispatch from leaving the UI-thread callback.
			e.printStackTrace();
		}
	}	
}
