/*
 * Copies an existing file into shared media storage on a background thread and reports the outcome
 * to the extension context as an add file complete or add file error event. It first builds an
 * asset from the file uri, whose type and mime type then choose the destination: a public folder
 * on the legacy branch, or the video or image media store collection on the newer one. Bytes are
 * streamed with AssetStore.copyFile reached through the extension context's controller, so that
 * context must be a CameraRollExtendedContext, and a media scan is requested for the resulting
 * path.
 */
package com.elsarix.extension.camerarollextended.assets.tasks;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.camerarollextended.CameraRollExtendedContext;
import com.elsarix.extension.camerarollextended.assets.Asset;
import com.elsarix.extension.camerarollextended.events.CameraRollExtendedEvent;
import com.elsarix.extension.camerarollextended.utils.FRECRUtils;
import com.elsarix.extension.camerarollextended.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * For API level 28 and under the file is copied directly to the public directory.
 * For API level 29 and above the file is inserted through the MediaStore API.
 */
public class AddFileTask extends AsyncTask<Void, Void, String>
{
    public static final String TAG = AddFileTask.class.getSimpleName();
    private final Context _context;
    private IExtensionContext _extensionContext;
    private String _path;

    private String _type;

    public AddFileTask( IExtensionContext extensionContext, String path, String type )
    {
        _extensionContext = extensionContext;
        _path = path;
        _type = type;
        // The activity is taken on the calling thread at construction and used later from the
        // background thread for storage and scanning.
        _context = extensionContext.getActivity();
    }

    @Override
    protected String doInBackground( Void... params )
    {
        String result = "complete";
        String filePath = null;
        try
        {
            File inputFile = new File( _path );

            Asset asset = new Asset();
            asset.uri = Uri.fromFile( inputFile );
            // The asset's type and mimetype are read after this call to pick the collection and
            // the mime type sent to the media store.
            Asset.populateAssetFromUri( _context, asset );

            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P)
            {
                File destination = getDestinationFolder( asset );
                if (!destination.exists()) destination.mkdirs();

                // Keeps the source file name, so a file with that name already in the destination
                // is overwritten by the FileOutputStream.
                File output = new File( destination, inputFile.getName() );
                InputStream in = new FileInputStream( inputFile );
                // The cast to CameraRollExtendedContext below throws if the extension context is
                // another type, and the outer catch turns that into the error message.
                OutputStream out = new FileOutputStream( output );

                ((CameraRollExtendedContext) _extensionContext).controller().assets().assetStore.copyFile( in, out );

                in.close();
                out.close();

                filePath = output.toString();
            }
            else
            {
                ContentResolver resolver = _context.getContentResolver();

                ContentValues values = new ContentValues();
                values.put( MediaStore.MediaColumns.DISPLAY_NAME, inputFile.getName() );
                values.put( MediaStore.MediaColumns.MIME_TYPE, asset.mimetype );
                // DATE_ADDED is in seconds, so milliseconds are divided by 1000; for example 5000
                // ms becomes 5.
                values.put( MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000 );

                Uri contentUri = null;
                // Video goes to the Movies collection under the application folder; any other
                // type, including a null one, goes to Pictures.
                if( Asset.VIDEO.equals( asset.type ) )
                {
                    values.put( MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/" + FRECRUtils.getApplicationName( _context ) );
                    contentUri = resolver.insert( MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values );
                }
                else
                {
                    values.put( MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + FRECRUtils.getApplicationName( _context ) );
                    contentUri = resolver.insert( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values );
                }

                try
                {
                    OutputStream os = resolver.openOutputStream( contentUri );

                    InputStream in = new FileInputStream( inputFile );
                    ((CameraRollExtendedContext) _extensionContext).controller().assets().assetStore.copyFile( in, os );

                    os.flush();
                    os.close();
                    in.close();

                    // Only the uri's path part is kept, so the scan below receives that path
                    // string rather than the content uri.
                    filePath = new File(contentUri.getPath()).getAbsolutePath();
                }
                catch (Exception e)
                {
                    // A failure here leaves filePath null, so no scan runs, and the message
                    // becomes the error event.
                    result = e.getLocalizedMessage();
                    e.printStackTrace();
                }
            }

            if (filePath != null)
            {
                MediaScannerConnection.scanFile(_context,
                        new String[]{ filePath }, null,
                        (path, uri) ->
                        {
                            Logger.d( TAG, "onScanCompleted: %s", (path == null ? "null" : path) );
                            Logger.d( TAG, "-> uri=%s", (uri != null ? uri.toString() : "null") );
                        }
                );
            }
        }
        catch (Exception e)
        {
            result = e.getLocalizedMessage();
            e.printStackTrace();
        }

        return result;
    }

    private File getDestinationFolder( Asset asset )
    {
        // Below API 33 every file goes to DCIM; from 33 on, videos go to Movies and other types to
        // Pictures, each under a folder named after the application.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
            return Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DCIM );

        if( Asset.VIDEO.equals( asset.type ) )
        {
            return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES + "/" + FRECRUtils.getApplicationName( _context ) );
        }
        else
        {
            return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES + "/" + FRECRUtils.getApplicationName( _context ) );
        }
    }

    @Override
    protected void onPostExecute( String result )
    {
        try
        {
            if ("complete".equals( result ))
            {
                Logger.d( TAG, "COMPLETE::%s", result );
                // Success sends an empty JSON object, so unlike the bitmap task no path reaches
                // the listener.
                _extensionContext.dispatchEvent( CameraRollExtendedEvent.ADD_FILE_COMPLETE, "{}" );
            }
            else
            {
                Logger.d( TAG, "ERROR::%s", result );
                // Sends code 2 with the message only, without a file name.
                _extensionContext.dispatchEvent( CameraRollExtendedEvent.ADD_FILE_ERROR, CameraRollExtendedEvent.formatErrorForEvent( 2, result ) );
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
