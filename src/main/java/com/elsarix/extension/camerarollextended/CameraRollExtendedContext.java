/*
 * Serves as the AIR context for the camera roll extension and passes activity results, state
 * changes and configuration changes on to the registered ActivityStateListener objects, in
 * registration order. The constructor registers with the AndroidActivityWrapper, which then calls
 * back into this object. getFunctions maps the names the AIR side calls to function objects.
 * controller() lazily creates the controller and registers it as a listener. dispose unregisters
 * from the wrapper, clears the listeners and disposes the controller; after that the wrapper no
 * longer calls this context.
 */
package com.elsarix.extension.camerarollextended;

import android.content.Intent;
import android.content.res.Configuration;

import com.adobe.air.ActivityResultCallback;
import com.adobe.air.AndroidActivityWrapper;
import com.adobe.air.StateChangeCallback;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.elsarix.core.ActivityStateListener;
import com.elsarix.core.utils.DebugUtil;
import com.elsarix.core.utils.IActivityResultExtensionContext;
import com.elsarix.extension.camerarollextended.controller.CameraRollExtendedController;
import com.elsarix.extension.camerarollextended.functions.AddBitmapDataFunction;
import com.elsarix.extension.camerarollextended.functions.AddFileFunction;
import com.elsarix.extension.camerarollextended.functions.BrowseForAssetFunction;
import com.elsarix.extension.camerarollextended.functions.CanOpenDeviceSettingsFunction;
import com.elsarix.extension.camerarollextended.functions.CleanupCacheForAssetFunction;
import com.elsarix.extension.camerarollextended.functions.CleanupCacheFunction;
import com.elsarix.extension.camerarollextended.functions.GetFileForAssetAsyncFunction;
import com.elsarix.extension.camerarollextended.functions.GetFileForAssetFunction;
import com.elsarix.extension.camerarollextended.functions.GetNativePathForAssetFunction;
import com.elsarix.extension.camerarollextended.functions.ImplementationFunction;
import com.elsarix.extension.camerarollextended.functions.IsSupportedFunction;
import com.elsarix.extension.camerarollextended.functions.LoadAssetByURLFunction;
import com.elsarix.extension.camerarollextended.functions.OpenDeviceSettingsFunction;
import com.elsarix.extension.camerarollextended.functions.VersionFunction;
import com.elsarix.extension.camerarollextended.functions.assets.GetAssetBitmapDataFunction;
import com.elsarix.extension.camerarollextended.functions.assets.LoadAssetFunction;
import com.elsarix.extension.camerarollextended.functions.auth.AuthorisationStatusFunction;
import com.elsarix.extension.camerarollextended.functions.auth.HasAuthorisationFunction;
import com.elsarix.extension.camerarollextended.functions.auth.RequestAuthorisationFunction;
import com.elsarix.extension.camerarollextended.functions.picker.BrowseFunction;
import com.elsarix.extension.camerarollextended.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CameraRollExtendedContext extends FREContext
		implements IActivityResultExtensionContext,
				   ActivityResultCallback,
				   StateChangeCallback
{
	/**
	 * Set to null in dispose, so a second dispose skips unregistration.
	 */
	private AndroidActivityWrapper _aaw;
	/**
	 * Kept free of duplicates by registerActivityStateListener; notified in insertion order.
	 */
	private ArrayList<ActivityStateListener> _listeners;
	public boolean v = true;
	public static final String TAG = CameraRollExtendedContext.class.getSimpleName();

	/**
	 * Null until controller() is first called and again after dispose, so a later controller()
	 * call builds and registers a fresh one.
	 */
	private CameraRollExtendedController _controller = null;


	//
	//	Constructor
	//

	public CameraRollExtendedContext()
	{
		// From here the wrapper holds a reference to this context until dispose removes it.
		_aaw = AndroidActivityWrapper.GetAndroidActivityWrapper();
		_aaw.addActivityResultListener( this );
		_aaw.addActivityStateChangeListner( this );

		this._listeners = new ArrayList<ActivityStateListener>();
	}


	public void dispose()
	{
		// Listeners are cleared before the controller is disposed, so its dispose runs after it
		// has already been removed.
		_listeners.clear();

		if ( _aaw!=null )
		{
			_aaw.removeActivityResultListener(this);
			_aaw.removeActivityStateChangeListner(this);
			_aaw = null;
		}

		if (_controller != null) 
		{
			_controller.dispose();
			_controller = null;
		}
		
	}


	@Override
	public Map<String, FREFunction> getFunctions()
	{
		// Every call builds a new map with new function instances; fully qualified class names
		// tell apart same-named classes from the assets and picker packages, whose keys carry the
		// assets_ and permissionlesspicker_ prefixes.
		Map<String, FREFunction> functions = new HashMap<String, FREFunction>();

		functions.put( "isSupported",                      		new IsSupportedFunction() );
		functions.put( "version",                          		new VersionFunction() );
		functions.put( "implementation",                   		new ImplementationFunction() );
		
		functions.put( "authorisationStatus",                   		new AuthorisationStatusFunction() );
		functions.put( "hasAuthorisation",                   		new HasAuthorisationFunction() );
		functions.put( "requestAuthorisation",                   		new RequestAuthorisationFunction() );
		functions.put( "canOpenDeviceSettings",                   		new CanOpenDeviceSettingsFunction() );
		functions.put( "openDeviceSettings",                   		new OpenDeviceSettingsFunction() );

		functions.put( "addBitmapData",                             new AddBitmapDataFunction() );
		functions.put( "addFile",                                   new AddFileFunction() );
		functions.put( "browseForAsset",                             new BrowseForAssetFunction() );

		functions.put( "assets_isSupported",                      	new com.elsarix.extension.camerarollextended.functions.assets.IsSupportedFunction() );
		functions.put( "assets_loadAsset",                          new LoadAssetFunction() );
		functions.put( "assets_getAssetBitmapData",                 new GetAssetBitmapDataFunction() );
		functions.put( "loadAssetByURL",                        	new LoadAssetByURLFunction() );
		functions.put( "getAssetBitmapData",                 		new com.elsarix.extension.camerarollextended.functions.GetAssetBitmapDataFunction() );
		functions.put( "getNativePathForAsset",                		new GetNativePathForAssetFunction() );
		functions.put( "getFileForAsset",                        	new GetFileForAssetFunction() );
		functions.put( "getFileForAssetAsync",                        	new GetFileForAssetAsyncFunction() );
		functions.put( "cleanupCache",                        	new CleanupCacheFunction() );
		functions.put( "cleanupCacheForAsset",                        	new CleanupCacheForAssetFunction() );

		functions.put( "permissionlesspicker_isSupported",			new com.elsarix.extension.camerarollextended.functions.picker.IsSupportedFunction() );
		functions.put( "permissionlesspicker_browse",                new BrowseFunction() );

		return functions;
	}

	public CameraRollExtendedController controller(){
		if (_controller == null){
			_controller = new CameraRollExtendedController(this);
			// Registration lets the controller receive activity results and lifecycle calls;
			// registering ignores duplicates.
			this.registerActivityStateListener(_controller);
		}
		return _controller;
	}
	
	//
	//	IExtensionContext
	//

	@Override
	public void dispatchEvent ( String code, String status )
	{
		try
		{
			// Any exception from queuing the status event is discarded, so the caller never sees a
			// dispatch failure.
			dispatchStatusEventAsync( code, status );
		}
		catch (Exception e)
		{
		}
	}


	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		Logger.d( TAG, "onActivityResult( %d, %d, %s )", requestCode, resultCode, (data == null ? "null" : DebugUtil.bundleToString(data.getExtras()))  );

		// Every listener gets every result regardless of request code, so each must check the code
		// itself.
		for ( ActivityStateListener listener : _listeners )
		{
			listener.onActivityResult( requestCode, resultCode, data );
		}
	}

	public void onActivityStateChanged( AndroidActivityWrapper.ActivityState state )
	{
		Logger.d( TAG, "onActivityStateChanged( %s ) %s", state.name(), this.getActivity().getIntent().getAction() );

		try
		{
			for ( ActivityStateListener listener : _listeners)
			{
				// Each wrapper state calls the matching listener method; any other state value
				// calls nothing.
				switch (state)
				{
					case RESUMED:
						listener.onResume();
						break;
					case PAUSED:
						listener.onPause();
						break;
					case STOPPED:
						listener.onStop();
						break;
					case STARTED:
						listener.onStart();
						break;
					case RESTARTED:
						listener.onRestart();
						break;
					case DESTROYED:
						listener.onDestroy();
						break;
				}
			}

		}
		catch (Exception e)
		{
		}
	}



	public void onConfigurationChanged( Configuration config )
	{
		Logger.d( TAG, "onConfigurationChanged()" );
		for ( ActivityStateListener listener : _listeners )
		{
			listener.onConfigurationChanged( config );
		}
	}


	@Override
	public void startActivityForResult( Intent intent, int resultCode )
	{
		Logger.d( TAG, "startActivityForResult( %s, %d )", intent.getAction(), resultCode );
		try
		{
			// The second argument is used as the request code, which comes back through
			// onActivityResult; failures are printed, not rethrown.
			this.getActivity().startActivityForResult( intent, resultCode );
		}
		catch (Exception e )
		{
			e.printStackTrace();
		}
	}


	@Override
	public void registerActivityStateListener( ActivityStateListener listener )
	{
		try
		{
			// The contains check, which uses equals, keeps the list free of duplicates.
			if (!_listeners.contains( listener ))
			{
				_listeners.add( listener );
			}
		}
		catch (Exception e )
		{
			e.printStackTrace();
		}
	}


	@Override
	public void unregisterActivityStateListener( ActivityStateListener listener )
	{
		try
		{
			// Removing a listener that is not registered is a no-op.
			if (_listeners.contains( listener ))
			{
				_listeners.remove( listener );
			}
		}
		catch (Exception e )
		{
			e.printStackTrace();
		}
	}


}
