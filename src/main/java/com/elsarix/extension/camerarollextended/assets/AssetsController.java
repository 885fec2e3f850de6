/*
 * Serves as the entry point for asset operations, owning one AssetStore for known assets and one
 * AssetRequestStore for load results, both built on the extension context's activity. Adding a
 * bitmap or a file starts a background task that reports back through events on that context, so
 * the boolean returns only tell whether the task started. Loading an asset wraps it in a request
 * task that is given the request store and started at once; getAssetBitmapData later reads a
 * result for the same asset and request from that store, draws it into a caller-supplied bitmap
 * and removes it.
 */
package com.elsarix.extension.camerarollextended.assets;

import android.graphics.Bitmap;

import com.adobe.fre.FREBitmapData;
import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.camerarollextended.assets.tasks.AddBitmapTask;
import com.elsarix.extension.camerarollextended.assets.tasks.AddFileTask;
import com.elsarix.extension.camerarollextended.assets.tasks.LoadAssetRequestTask;
import com.elsarix.extension.camerarollextended.utils.Errors;
import com.elsarix.extension.camerarollextended.utils.FREImageUtils;
import com.elsarix.extension.camerarollextended.utils.Logger;

import java.io.File;
import java.util.ArrayList;

public class AssetsController
{
    public static final String TAG = AssetsController.class.getSimpleName();


    ////////////////////////////////////////////////////////////////
    ///  CONSTRUCTOR
    ///

    public AssetsController( IExtensionContext extensionContext )
    {
        _extContext = extensionContext;

        _loadQueue = new ArrayList<LoadAssetRequestTask>();

        // Both stores get the activity as their Context, so they share its content resolver and
        // files directory.
        assetStore = new AssetStore( _extContext.getActivity() );
        assetRequestStore = new AssetRequestStore( _extContext.getActivity() );
    }


    public void dispose()
    {
        // Tasks still queued are dropped; nothing here cancels a task that has already started.
        _loadQueue.clear();

        assetStore.dispose();
        assetRequestStore.dispose();
    }


    public boolean isSupported()
    {
        return true;
    }


    ////////////////////////////////////////////////////////////////
    ///  FUNCTIONALITY
    ///

    public boolean addBitmapData(Bitmap image, String format, int quality, String filePath)
    {
        Logger.d( TAG, "addBitmapData( ..., %s, %d, %s )", format, quality, filePath );
        try
        {
            // True only means the task was started; the outcome arrives later as an add complete
            // or add error event.
            new AddBitmapTask(_extContext, image, format, quality, filePath).execute();
        }
        catch (Exception e)
        {
            Errors.handleException( e );
            return false;
        }
        return true;
    }

    public boolean addFile(String filePath, String type )
    {
        Logger.d( TAG, "addFile( %s, %s )", filePath, type );
        try
        {
            File file = new File(filePath);
            // The existence check runs on the calling thread, so a missing file is reported by the
            // false return and no event is dispatched.
            if (file.exists())
            {
                new AddFileTask(_extContext, filePath, type).execute();
            }
            else
            {
                Logger.d( TAG, "addFile(): ERROR: file does not exist" );
                return false;
            }
        }
        catch (Exception e)
        {
            Errors.handleException( e );
            return false;
        }
        return true;
    }

    public boolean loadAsset( Asset asset, AssetRequest request )
    {
        Logger.d( TAG, "loadAsset( %s, %s )", asset.toString(), request.toString() );
        try
        {
            // The stored full-resolution entry for the same uri is preferred over the passed
            // object, whatever representation the passed asset has; with no such entry the passed
            // asset is used as is.
            Asset fullAsset = assetStore.getAssetByUrl( asset.uri.toString(), AssetRepresentation.FULL_RESOLUTION );
            if (fullAsset == null)
            {
                fullAsset = asset;
            }

            _loadQueue.add( new LoadAssetRequestTask( _extContext, assetRequestStore, fullAsset, request ) );
            // Each loadAsset adds one task and checkLoadQueue removes one, so the queue is empty
            // again after every call and tasks start in call order.
            checkLoadQueue();
        }
        catch (Exception e)
        {
            Errors.handleException( e );
            return false;
        }
        return true;
    }

    private void checkLoadQueue()
    {
        if (!_loadQueue.isEmpty())
        {
            try
            {
                // The task is removed before execute, so one that throws on start is reported and
                // dropped, not retried.
                LoadAssetRequestTask task = _loadQueue.remove( 0 );
                task.execute();
            }
            catch (Exception e)
            {
                Errors.handleException( e );
            }
        }
    }

    public boolean getAssetBitmapData( Asset asset, AssetRequest request, FREBitmapData bd )
    {
        boolean result = false;
        Logger.d( TAG, "getAssetBitmapData( %s, %s, bd )", asset.toString(), request.toString() );
        try
        {
            AssetRequestResult res = assetRequestStore.getAssetRequestResult( asset, request );
            if (res != null)
            {
                // A recycled image is not drawn and result stays false, yet the result is still
                // removed below.
                if (!res.image.isRecycled())
                {
                    result = FREImageUtils.drawBitmapToBitmapData( res.image, bd );
                }

                // The result is removed whether or not it was drawn, so this result is handed out
                // at most once.
                assetRequestStore.removeResult( res );
            }
            else
            {
                Logger.d(TAG,"ERROR: No result found");
            }
        }
        catch (Exception e)
        {
            Errors.handleException( e );
        }
        return result;
    }


    /**
     * Returns the native path for the asset
     *
     * If the asset has to be copied into the application this returns the path of the copy
     * in the application files directory. Returns an empty string if no path is known.
     *
     * @param uri               the asset uri
     * @param representation    the asset representation
     * @return the native path or an empty string
     */
    public String getNativePathForAsset( String uri, String representation )
    {
        String filename = "";
        // An unknown uri and representation pair leaves the empty string. Example: a stored asset
        // with a content uri and an empty native path gets the files directory plus
        // filenameForAsset, the same path copyAssetToApplication writes to, even before any copy
        // exists.
        Asset asset = assetStore.getAssetByUrl( uri, representation );
        if (asset != null)
        {
            if (asset.nativePath != null && asset.nativePath.length() > 0)
            {
                filename = asset.nativePath;
            }
            else if (AssetStore.shouldCopyAssetToApplication( asset ))
            {
                filename = _extContext.getActivity().getFilesDir().getAbsolutePath() + "/"
                         + AssetStore.filenameForAsset( asset );
            }
            else if (asset.uri.getScheme().equals( "file" ))
            {
                // Used for file uris when the asset has no native path and no copy is called for;
                // other schemes leave the empty string.
                filename = asset.uri.getPath();
            }

        }
        return filename;
    }


    //
    //  Variables -----------------------------------------------------------------------------------------------------------
    //

    public AssetStore assetStore;
    public AssetRequestStore assetRequestStore;

    private IExtensionContext _extContext;

    private ArrayList<LoadAssetRequestTask> _loadQueue;

}
