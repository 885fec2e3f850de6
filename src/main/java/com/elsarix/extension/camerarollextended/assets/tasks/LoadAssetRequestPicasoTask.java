/*
 * Loads one requested asset as a scaled, optionally rotated bitmap on an AsyncTask background
 * thread, using a Picasso instance built for this call only. The constructor captures the
 * activity, the display metrics and the asset/request pair. doInBackground first checks free
 * system memory, then reads the rotation from the file's EXIF data or from the media store, asks
 * the request for a target size and runs a synchronous Picasso load. onPostExecute hands the
 * bitmap, or null, to the store and dispatches a loaded or error event, with _error carrying any
 * reason recorded during the background step.
 */
package com.elsarix.extension.camerarollextended.assets.tasks;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.camerarollextended.assets.Asset;
import com.elsarix.extension.camerarollextended.assets.AssetRequest;
import com.elsarix.extension.camerarollextended.assets.AssetRequestStore;
import com.elsarix.extension.camerarollextended.events.AssetEvent;
import com.elsarix.extension.camerarollextended.utils.Logger;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.io.IOException;

public class LoadAssetRequestPicasoTask extends AsyncTask<Void, Void, Bitmap>
{
    public final static String TAG = LoadAssetRequestPicasoTask.class.getSimpleName();


    ///////////////////////////////////////////////////////
    //  VARIABLES
    //

    private IExtensionContext _extensionContext;

    private Context _context;

    private AssetRequestStore _assetStore;
    private Asset _asset;
    private AssetRequest _request;
    /**
     * Written in doInBackground and read in onPostExecute, which AsyncTask runs afterwards on the
     * UI thread, so the reason reaches the error event.
     */
    private String _error = "";

    /**
     * Filled once from the activity's default display and passed to AssetRequest.getSize, so any
     * size rule that depends on the screen sees the dimensions captured at construction.
     */
    private DisplayMetrics _displayMetrics;


    ///////////////////////////////////////////////////////
    //  CONSTRUCTOR
    //

    public LoadAssetRequestPicasoTask( IExtensionContext extensionContext, AssetRequestStore store, Asset asset, AssetRequest request )
    {
        this._extensionContext = extensionContext;
        this._assetStore = store;
        this._asset = asset;
        this._request = request;

        this._displayMetrics = new DisplayMetrics();
        this._extensionContext.getActivity().getWindowManager().getDefaultDisplay().getMetrics(_displayMetrics);

        _context = _extensionContext.getActivity();
    }


    /**
     * Rough check that assumes 4 bytes per pixel at the requested dimensions, not the asset's own;
     * e.g. a 2000x1500 request needs 12,000,000 bytes and passes only if the system reports more
     * available memory than that. The asset parameter is not read.
     */
    private boolean isMemoryAvailableForAssetRequest( Asset asset, AssetRequest request )
    {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) _context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);

        Logger.d(TAG, "isMemoryAvailableForAsset(): MemoryInfo.availMem = %d", mi.availMem);
        Logger.d(TAG, "isMemoryAvailableForAsset(): MemoryInfo.threshold = %d", mi.threshold);

        //  go for simple check ...
        final long requiredMemory = 4 * request.width * request.height;
        if (requiredMemory < mi.availMem)
        {
            return true;
        }
        return false;
    }


    @Override
    protected void onPreExecute()
    {
    }


    @Override
    protected Bitmap doInBackground(Void... voids)
    {
        Logger.d(TAG, "doInBackground(): %s", _asset.toString());

        Bitmap bitmap = null;
        try
        {
            if (isMemoryAvailableForAssetRequest(_asset, _request))
            {
                // Rotation source, in priority order: a non-empty native path is read as a file,
                // then a file-scheme URI is read directly, and any other URI, such as a content
                // URI, is looked up in the media store's orientation column.
                int rotate = 0;

                if (_asset.nativePath != null &&
                        _asset.nativePath.length() > 0)
                {
                    File file = new File(_asset.nativePath);
                    Uri uri = Uri.fromFile(file);
                    rotate = getFileExifRotation( uri );
                }
                else if ("file".equals(_asset.uri.getScheme()))
                {
                    rotate = getFileExifRotation(_asset.uri);
                }
                else
                {
                    rotate = getExifOrientation( _context.getContentResolver(), _asset.uri );
                }

                Rect size = _request.getSize(_asset.width, _asset.height, _displayMetrics);

                Logger.d(TAG, "Resize: %dx%d", size.width(), size.height());
                Logger.d(TAG, "Rotate: %d", rotate);

                // A fresh Picasso instance per task; the finally block below shuts it down so its
                // resources are released even when the load throws.
                Picasso picasso = new Picasso.Builder(_context).build();
                RequestCreator creator = picasso.load(_asset.uri);

                // Picasso resizes before it rotates, so for quarter turns the target is swapped: a
                // 400x300 size with rotate 90 is resized to 300x400 and becomes 400x300 after
                // rotation. Without autoOrient no rotation is applied, so no swap is needed.
                if (_request.autoOrient && (rotate == 90 || rotate == 270))
                {
                    creator.resize(size.height(), size.width());
                }
                else
                {
                    creator.resize(size.width(), size.height());
                }

                // Fill crops the scaled image to exactly the target; best fit scales it to lie
                // within the target; any other method keeps the plain resize, which can stretch
                // the image.
                if (_request.resizeMethod.equals(AssetRequest.RESIZE_FILL))
                {
                    creator = creator.centerCrop();
                }
                else if (_request.resizeMethod.equals(AssetRequest.RESIZE_BEST_FIT))
                {
                    creator = creator.centerInside();
                }

                if (_request.autoOrient)
                {
                    creator.rotate(rotate);
                }
                try
                {
                    // get() decodes synchronously and Picasso rejects it on the main thread, which
                    // is why the load runs here in doInBackground.
                    bitmap = creator.get();
                }
                finally
                {
                    picasso.shutdown();
                }
            }
            else
            {
                _error = "Insufficient memory available";
            }
        }
        catch ( Exception e )
        {
            Logger.d(TAG, "ERROR: %s", e.getLocalizedMessage());
            e.printStackTrace();
            _error = e.getLocalizedMessage();
        }
        catch ( OutOfMemoryError e )
        {
            Logger.d(TAG, "OutOfMemoryError");
            e.printStackTrace();
            _error = "OutOfMemory";
        }

        return bitmap;
    }


    @Override
    protected void onPostExecute(Bitmap result)
    {
        // Runs on the UI thread with doInBackground's result; a null result is stored as well, and
        // the event carries either the bitmap's actual dimensions or the recorded error.
        // Exceptions from the store or the dispatch are only printed.
        try
        {
            _assetStore.storeAssetRequestResult(_asset, _request, result, true);
            if (result != null)
            {
                _extensionContext.dispatchEvent(AssetEvent.ASSET_LOADED, AssetEvent.formatForEvent(_asset, _request, result.getWidth(), result.getHeight()));
            }
            else
            {
                Logger.d(TAG, "ERROR::%s", _error);
                _extensionContext.dispatchEvent(AssetEvent.ASSET_ERROR, AssetEvent.formatForErrorEvent(_asset, _request, _error));
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }
    }


    ////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////
    ////
    ////            RESIZE / ORIENTATION UTILITIES
    ////
    //


    private static final String[] CONTENT_ORIENTATION =
            new String[] {
                    MediaStore.Images.ImageColumns.ORIENTATION
            };


    /**
     * Maps the EXIF orientation tag of a local file path to clockwise degrees; a missing tag
     * defaults to normal, and mirrored or transposed values also give 0. Throws IOException when
     * the file can't be read, which doInBackground turns into an error event.
     */
    static int getFileExifRotation(Uri uri) throws IOException
    {
        int rotate = 0;
        ExifInterface exif = new ExifInterface(uri.getPath());
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotate = 270;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotate = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotate = 90;
                break;
        }
        return rotate;
    }


    /**
     * Reads the media store orientation column, already in degrees, from the first row for the
     * URI. A null cursor, an empty result or a failing query, such as a URI without that column,
     * all give 0, and any cursor that was opened is closed.
     */
    static int getExifOrientation(
            final ContentResolver cr,
            final Uri uri)
    {
        Cursor cursor = null;

        try
        {
            cursor = cr.query(uri, CONTENT_ORIENTATION, null, null, null);
            if (null == cursor)
            {
                return 0;
            }

            if (cursor.moveToFirst())
            {
                return cursor.getInt(0);
            }
        }
        catch (RuntimeException ignored)
        {
            // If the orientation column doesn't exist, assume no rotation.
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        return 0;
    }

}
