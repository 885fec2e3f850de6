/*
 * Acts as an invisible bridge between the extension and the image selector. On its first start it
 * forwards the parcelled browse options to SelectorActivity and waits for the result. Each
 * returned file path becomes a populated Asset, which is registered in the shared asset store of
 * the extension's controller. Read permission on its uri is requested where the platform supports
 * it. The whole list is then dispatched as one SELECT event, and any other result code dispatches
 * CANCEL. The static extContext must be set before the result arrives, otherwise nothing is
 * dispatched, and the activity finishes itself at the end of the result callback.
 */
package com.elsarix.extension.camerarollextended.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.camerarollextended.CameraRollExtended;
import com.elsarix.extension.camerarollextended.CameraRollExtendedContext;
import com.elsarix.extension.camerarollextended.assets.Asset;
import com.elsarix.extension.camerarollextended.controller.BrowseOptions;
import com.elsarix.extension.camerarollextended.events.CameraRollExtendedEvent;
import com.elsarix.extension.camerarollextended.utils.Errors;
import com.elsarix.extension.camerarollextended.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class MultiImagePickerActivity extends Activity
{
    public static final String TAG = MultiImagePickerActivity.class.getSimpleName();
    /**
     * Static and shared across instances; onActivityResult uses it to dispatch events and only
     * logs an error while it is still null.
     */
    public static IExtensionContext extContext = null;

    /**
     * Paired with startActivityForResult in onStart; results carrying any other request code are
     * ignored apart from finishing.
     */
    public static final int BROWSE_REQUEST_CODE = 2;

    BrowseOptions _options;
    /**
     * Guards against launching the selector more than once, since onStart runs again each time
     * this activity becomes visible.
     */
    boolean _selectorStarted;


    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        Intent intent = getIntent();
        // The options extra is a Parcelable from this library, so the extras class loader must be
        // able to resolve BrowseOptions before it is unparcelled.
        intent.setExtrasClassLoader( BrowseOptions.class.getClassLoader() );
        // Null when the launching intent carried no options; onStart then starts the selector
        // without the extra.
        _options = intent.getParcelableExtra( "options" );
        // A recreated activity has started its selector already
        _selectorStarted = savedInstanceState != null;
    }


    @Override
    protected void onStart()
    {
        super.onStart();
        // onStart runs again when the selector returns: it is started once
        if (_selectorStarted) return;
        _selectorStarted = true;

        final Intent intent = new Intent( this, SelectorActivity.class );
        if (_options != null) {
            intent.putExtra( "options", _options );
        }
        startActivityForResult( intent, BROWSE_REQUEST_CODE );
    }


    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent intent )
    {
        super.onActivityResult( requestCode, resultCode, intent );
        Logger.d( TAG, "onActivityResult( %d, %d, %s )", requestCode, resultCode, "" );
        if (extContext == null)
        {
            Logger.d( TAG, "ERROR::extContext not set" );
        }
        else
        {
            if (requestCode == BROWSE_REQUEST_CODE)
            {
                if (resultCode == RESULT_OK)
                {
                    List<String> selectedPaths = intent.getStringArrayListExtra( SelectorActivity.EXTRA_RESULT );
                    ArrayList<Asset> assets = new ArrayList<Asset>();
                    for (String path : selectedPaths)
                    {
                        Logger.d( TAG, "SELECTED: %s", path );

                        Asset asset = new Asset();
                        asset.uri = Uri.parse( "file://" + path );
                        // Fills mimetype, type, size, dimensions and orientation from the file
                        // before the asset is stored and reported.
                        Asset.populateAssetFromUri( this, asset );

                        Logger.d( TAG, "ASSET: %s", asset.toString() );

                        ((CameraRollExtendedContext) CameraRollExtended.context)
                                .controller().assets()
                                .assetStore.addAsset( asset );

                        // Any exception from the permission request goes to Errors.handleException
                        // and the loop carries on, so the asset is still added to the result list.
                        try
                        {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                            {
                                getContentResolver().takePersistableUriPermission( asset.uri, Intent.FLAG_GRANT_READ_URI_PERMISSION );
                            }
                        } catch (Exception e)
                        {
                            Errors.handleException( e );
                        }

                        assets.add( asset );
                    }

                    // All selected assets are sent together in a single event after the loop.
                    extContext.dispatchEvent( CameraRollExtendedEvent.SELECT, CameraRollExtendedEvent.formatAssetsForEvent( assets ) );
                }
                else
                {
                    // Any non-OK result, including either back control of the selector, is
                    // reported as a cancel with an empty payload.
                    extContext.dispatchEvent( CameraRollExtendedEvent.CANCEL, "" );
                }
            }
        }

        // Runs whether or not extContext was set or the request code matched, so this carrier
        // activity does not stay open after the selector closes.
        finish();
    }

}
