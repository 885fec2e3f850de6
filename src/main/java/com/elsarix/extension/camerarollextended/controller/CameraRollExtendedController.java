/*
 * Connects the extension context to Android's media pickers and to asset loading. browseForAsset
 * launches a picker chosen by useNativePicker and API level, and onActivityResult turns a
 * BROWSE_REQUEST_CODE result into stored Assets and a SELECT or CANCEL event. loadAssetByURL
 * either dispatches ASSET_LOADED for a bitmap the store already holds, or queues a
 * LoadAssetRepresentationTask. Queued tasks run one at a time, and each following task starts only
 * after cleanupCacheForAsset clears the in-progress flag. Permission names are chosen once in the
 * constructor and are shared by the authorisation methods.
 */
package com.elsarix.extension.camerarollextended.controller;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;

import com.adobe.fre.FREBitmapData;
import com.elsarix.core.ActivityStateListener;
import com.elsarix.core.auth.Authorisation;
import com.elsarix.core.utils.IActivityResultExtensionContext;
import com.elsarix.extension.camerarollextended.CameraRollExtended;
import com.elsarix.extension.camerarollextended.activities.MultiImagePickerActivity;
import com.elsarix.extension.camerarollextended.assets.Asset;
import com.elsarix.extension.camerarollextended.assets.AssetStore;
import com.elsarix.extension.camerarollextended.assets.AssetsController;
import com.elsarix.extension.camerarollextended.controller.tasks.GetFileForAssetAsyncTask;
import com.elsarix.extension.camerarollextended.controller.tasks.LoadAssetRepresentationTask;
import com.elsarix.extension.camerarollextended.events.CameraRollExtendedEvent;
import com.elsarix.extension.camerarollextended.picker.PermissionlessPicker;
import com.elsarix.extension.camerarollextended.utils.Errors;
import com.elsarix.extension.camerarollextended.utils.FREImageUtils;
import com.elsarix.extension.camerarollextended.utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

@SuppressWarnings("unused")
public class CameraRollExtendedController extends ActivityStateListener
{
	public static final String TAG = "CameraRollExtendedController";
	
	
	/**
	 * onActivityResult handles only results that carry this code.
	 */
	public static final int BROWSE_REQUEST_CODE = 500345;
	
	

	public CameraRollExtendedController( IActivityResultExtensionContext extContext )
	{
		this.extContext = extContext;

		_loadQueue = new ArrayList<LoadAssetRepresentationTask>();

		_auth = new Authorisation( this.extContext );

		// From API 33 the granular media read permissions apply; earlier versions use external
		// storage read and write. Both lists go in as the optional set with an empty required
		// list.
		if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
			_permissions = Authorisation.filterOptionalPermissionsFromManifest(
					extContext.getActivity(),
					Collections.<String>emptyList(),
					Arrays.asList(
							android.Manifest.permission.READ_MEDIA_VIDEO,
							android.Manifest.permission.READ_MEDIA_IMAGES));
			} else {
			_permissions = Authorisation.filterOptionalPermissionsFromManifest(
					extContext.getActivity(),
					Collections.<String>emptyList(),
					Arrays.asList(
							android.Manifest.permission.READ_EXTERNAL_STORAGE,
							android.Manifest.permission.WRITE_EXTERNAL_STORAGE));
		}
	}


	public void dispose( )
	{
		// Drops tasks not yet started; a task already executing is not touched here.
		_loadQueue.clear();

		if (_assetsController != null)
		{
			_assetsController.dispose();
			_assetsController = null;
		}
	}


	public Activity getActivity()
	{
		if (extContext != null)
		{
			return this.extContext.getActivity();
		}
		return null;
	}

	//
	// Properties
	//

	public String authorisationStatus()
	{
		// Checked in order: granted wins, then the explain case, otherwise "not_determined".
		Logger.d( TAG, "authorisationStatus(): ", Arrays.toString(_permissions) );
		if ( _auth.hasPermissions( _permissions ) )
		{
			return "authorised";
		}
		if ( _auth.shouldExplainPermissions( _permissions ) )
		{
			return "should_explain";
		}
		return "not_determined";
	}

	public boolean hasAuthorisation()
	{
		Logger.d( TAG, "hasAuthorisation()" );
		return _auth.hasPermissions( _permissions );
	}

	public boolean requestAuthorisation()
	{
		Logger.d( TAG, "requestAuthorisation()" );
		return _auth.requestPermissions( _permissions, CameraRollExtended.ID );
	}

	public boolean canOpenDeviceSettings()
	{
		return true;
	}


	//
	//	Load Assets
	//

	public boolean browseForAsset( BrowseOptions options )
	{
		Logger.d( TAG, "browseForAsset()" );

		// The native branch returns its result through onActivityResult; the custom activity is
		// only started and does not report back through this class.
		if ( options.useNativePicker )
		{
			
			// The API 33 photo picker selects a single item unless a maximum is given, so a
			// maximumCount of 0 or 1 yields single selection and 5 allows up to 5.
			if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU )
			{
				//
				// Use the new API photo picker
				//
				Logger.d( TAG, "using new photo picker");

				Intent i = new Intent();
				i.setAction( MediaStore.ACTION_PICK_IMAGES );

				this.setMimeType(i, options);

				if ( options.maximumCount > 1 ) {
					i.putExtra( MediaStore.EXTRA_PICK_IMAGES_MAX, options.maximumCount );
				}

				extContext.getActivity().startActivityForResult( Intent.createChooser( i, options.title ), BROWSE_REQUEST_CODE );
				
			}
			else if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT )
			{
				Intent i = new Intent();

				// On API 19 to 32, multiple selection uses ACTION_OPEN_DOCUMENT with
				// EXTRA_ALLOW_MULTIPLE, which is always true inside this branch; single selection
				// falls back to ACTION_PICK.
				if ( options.maximumCount > 1 )
				{
					i.setAction( Intent.ACTION_OPEN_DOCUMENT );
					i.addCategory(Intent.CATEGORY_OPENABLE);
					i.putExtra( Intent.EXTRA_ALLOW_MULTIPLE,  options.maximumCount > 1 );		
				}
				else
				{
					i.setAction( Intent.ACTION_PICK );
				}
				
				setMimeType( i, options );

				extContext.getActivity().startActivityForResult( Intent.createChooser( i, options.title ), BROWSE_REQUEST_CODE );
			}
			else
			{
				// Before API 19 only single selection via ACTION_PICK is offered, whatever
				// maximumCount says.
				Intent i = new Intent();
				i.setAction( Intent.ACTION_PICK );
				
				setMimeType( i, options );
				
				extContext.getActivity().startActivityForResult( Intent.createChooser( i, options.title ), BROWSE_REQUEST_CODE );
			}
		}
		else
		{
			// The static field must be set before the activity starts, because the activity gets
			// the context from there and not from the Intent.
			MultiImagePickerActivity.extContext = this.extContext; 
			
			Intent i = new Intent( extContext.getActivity().getApplicationContext(), MultiImagePickerActivity.class );
			i.putExtra("options", options );
			extContext.getActivity().startActivity( i );
		}
		
		// Returns true once an Intent is launched; exceptions from starting an activity are not
		// caught and propagate.
		return true;
	}
	

	private void setMimeType( Intent i, BrowseOptions options )
	{
		if ("video".equals( options.type ) )
		{
			i.setType("video/*");
		}
		else if ("image".equals( options.type ) )
		{
			i.setType("image/*");
		}
		else
		{
			i.setType("image/*|video/*");

			if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT )
			{
				String[] mimeTypes = {"image/*","video/*"};
				i.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
			}
		}
	}



	/**
	 * Sends user to the application details page
	 */
	public boolean openDeviceSettings( )
	{
		Logger.d( TAG, "openDeviceSettings()" );
		try
		{
			Intent intent = new Intent();
			intent.setAction( android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS );
			Uri uri = Uri.fromParts( "package", extContext.getActivity().getPackageName(), null );
			intent.setData( uri );
			extContext.getActivity().startActivity( intent );
			return true;
		}
		catch ( Exception e )
		{
			Errors.handleException( e );
		}
		return false;
	}




	//
	//	Load Asset Representations
	//

	/**
	 * Loads the representation into memory, or dispatches the loaded event
	 * if the asset bitmap is already available
	 */
	public boolean loadAssetByURL( final String url, final String type )
	{
		Logger.d( TAG, "loadAssetByURL( %s, %s )", url, type );

		{	
			Asset asset = assets().assetStore.getAssetByUrl( url, type );
			if ( (asset != null) && (asset.bitmap != null) )
			{
				// Handler() binds to the calling thread's Looper, so that thread must have one.
				// The 200 ms delay makes ASSET_LOADED arrive after this method has returned, as it
				// does on the queued path.
				Handler handler = new Handler();
				handler.postDelayed( new Runnable() {
					@Override
					public void run() {
						extContext.dispatchEvent( CameraRollExtendedEvent.ASSET_LOADED, CameraRollExtendedEvent.formatAssetForEvent(asset) );
					}
				}, 200 );
				
			}
			else
			{
				// The task is only queued here; checkLoadQueue starts it immediately only if no
				// other load is in progress.
				_loadQueue.add( new LoadAssetRepresentationTask( extContext, extContext.getActivity(), assets().assetStore, url, type ) );
				checkLoadQueue();
			}
		}


		return true;
	}



	/**
	 * Draws the loaded representation into an FREBitmapData and then cleans up the asset
	 */
	public boolean getAssetBitmapData( String url, FREBitmapData bd, String type )
	{
		Logger.d( TAG, "getAssetBitmapData( %s, bd, %s )", url, type );


		// The asset is cleaned up from the store whether or not it was found or drawn
		// successfully, so the bitmap can be fetched only once per load.
		boolean result = false;
		Asset asset = assets().assetStore.getAssetByUrl( url, type );
		if (asset !=null)
		{
			try
			{
				result = FREImageUtils.drawBitmapToBitmapData( asset.bitmap, bd );
			}
			catch (Exception e)
			{
				Errors.handleException( e );
			}
		}
		else
		{
			Logger.d( TAG, "getAssetBitmapData: ERROR: NO ASSET LOADED" );
		}

		//
		//	Clean up the bitmap
		//

		assets().assetStore.cleanupAssetByUrl( url, type );
		
		return result;
	}




	/**
	 * Cleanup all of the cache files
	 */
	public void cleanupCache()
	{
		Logger.d( TAG, "cleanupCache()" );
		assets().assetStore.cleanupCache();

		// Only a hint to the runtime to reclaim the released bitmap memory.
		System.gc();
	}



	/**
	 * Cleans up the cache and continues with the next queued load
	 */
	public void cleanupCacheForAsset( String url )
	{
		assets().assetStore.cleanupCache();

		System.gc();


		// Clearing the flag is what lets the next queued load start; without a call here after
		// each load, the queue stalls behind the first task.
		_loadInProgress = false;
		checkLoadQueue();
	}
	
	

	/**
	 * This is the path to either the cached file location or for iOS the local asset: path
	 */
	public String getNativePathForAsset( String url, String type )
	{
		return assets().getNativePathForAsset( url, type );
	}


	public boolean getNativePathForAssetAsync( String url, String type )
	{
		try
		{
			Asset asset = assets().assetStore.getAssetByUrl( url, type );
			new GetFileForAssetAsyncTask( extContext, assets().assetStore, asset ).execute();
			// True means the task was started, not that the path is ready.
			return true;
		}
		catch (Exception e)
		{
			Errors.handleException( e );
		}
		return false;
	}



	//
	//	Assets
	//

	public AssetsController assets( )
	{
		// Created lazily and then shared, so every caller works on the same AssetStore.
		if ( _assetsController == null )
			_assetsController = new AssetsController( extContext );
		
		return _assetsController;
	}
	
	
	public PermissionlessPicker permissionlessPicker( )
	{
		// Created and registered as an activity-state listener only once, on first use.
		if ( _permissionlessPicker == null )
		{
			_permissionlessPicker = new PermissionlessPicker( extContext, assets() );
			extContext.registerActivityStateListener( _permissionlessPicker );
		}
		
		return _permissionlessPicker;
	}

	
	//
	//	IActivityStateListener
	//
	

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// Results for other request codes are ignored.
		if ( requestCode == BROWSE_REQUEST_CODE)
		{
			if ( resultCode == Activity.RESULT_OK )
			{
				ArrayList<Asset> assets = new ArrayList<Asset>( );
				Uri uri = null;

				if (data != null)
				{

					//
					//	Multiple files
					//


					ClipData clipData = data.getClipData();
					// A multi-selection comes back as ClipData, one Asset per item, so three
					// picked images give three Assets; otherwise the single Uri is read from
					// getData.
					if ( clipData != null )
					{
						for (int i = 0; i < clipData.getItemCount(); i++)
						{
							uri = clipData.getItemAt(i).getUri();

							Asset asset = new Asset();
							asset.uri = uri;
							assets.add(asset);
							this.getRequiredPermissions(uri);
						}
					}
					//
					//	Single file
					//
					else
					{
						uri = data.getData();

						Asset asset = new Asset();
						asset.uri = uri;
						assets.add(asset);
						this.getRequiredPermissions(uri);
					}
				}

				// Each asset is processed independently; one that throws is reported through
				// Errors but stays in the list sent with SELECT.
				for (Asset a : assets)
				{
					try
					{
						Asset.populateAssetFromUri( extContext.getActivity().getApplicationContext(), a );
						if ( AssetStore.shouldCopyAssetToApplication( a ) ) {
							assets().assetStore.copyAssetToApplication( a );
						}
						assets().assetStore.addAsset( a );
					}
					catch (Exception e)
					{
						Errors.handleException( e );
					}
				}

				
				// SELECT is sent even when data was null, in which case the asset list is empty.
				if (extContext != null)
				{
					extContext.dispatchEvent( CameraRollExtendedEvent.SELECT, CameraRollExtendedEvent.formatAssetsForEvent(assets) );
				}
			}
			else
			{
				// Any result other than RESULT_OK, including a user cancel, becomes CANCEL with an
				// empty payload.
				if (extContext != null)
				{
					extContext.dispatchEvent( CameraRollExtendedEvent.CANCEL, "" );
				}
			}
		}
	}
	
	
	/*
		Takes a persistable read permission on the selected uri; failures are only logged
	 */
	private void getRequiredPermissions(Uri uri)
	{
        try
        {
            if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT )
            {
                // A persistable read grant keeps the Uri readable after this activity result, for
                // later loads; URIs that cannot be persisted just throw, and the exception is
                // printed.
                final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION;
                this.getActivity().getContentResolver().takePersistableUriPermission( uri, takeFlags );
            }
        }
        catch ( Exception e)
        {
            e.printStackTrace();
        }
	}
	
	
	
	
	//
	//	Internals
	//
	
	private void checkLoadQueue( )
	{
		// The queue runs first-in first-out; the flag is set before execute so a second call
		// cannot start a parallel load.
		if ( !_loadInProgress && !_loadQueue.isEmpty() )
		{
			try
			{
				LoadAssetRepresentationTask t = _loadQueue.remove(0);
				
				_loadInProgress = true;
				t.execute();
			}
			catch (Exception e)
			{
				Errors.handleException( e );
			}
		}
	}
	
	
	
	//
	//	MEMBERS
	//
	
	public IActivityResultExtensionContext 	extContext;
	private AssetsController				_assetsController;

	/**
	 * True from the moment a task starts until cleanupCacheForAsset resets it.
	 */
	private boolean						_loadInProgress = false;
	private ArrayList<LoadAssetRepresentationTask> _loadQueue;

	private PermissionlessPicker		_permissionlessPicker = null;
	

	private Authorisation _auth;
	/**
	 * Set once in the constructor according to API level and used by all the authorisation checks.
	 */
	private String[] _permissions;
}
