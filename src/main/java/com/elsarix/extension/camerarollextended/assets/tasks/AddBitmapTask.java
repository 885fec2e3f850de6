/*
 * Saves a bitmap to shared storage on a background thread and reports the outcome to the extension
 * context as an add complete or add error event. The legacy branch compresses the image into a new
 * file in a public folder and asks the media scanner to index it; the newer branch inserts a media
 * store entry under the Pictures folder named after the application and compresses straight into
 * it. doInBackground returns "complete" on success or an error message, and onPostExecute picks
 * the event from that string, sending whatever _filename holds by then.
 */
package com.elsarix.extension.camerarollextended.assets.tasks;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.camerarollextended.events.CameraRollExtendedEvent;
import com.elsarix.extension.camerarollextended.utils.FRECRUtils;
import com.elsarix.extension.camerarollextended.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * For API level 28 and under the image is written directly to the public directory.
 * For API level 29 and above the image is inserted through the MediaStore API.
 */
public class AddBitmapTask extends AsyncTask<Void, Void, String>
{
    public static final String TAG = AddBitmapTask.class.getSimpleName();

    private final IExtensionContext _extensionContext;
    private Context _context;
    private final Bitmap _image;
    private final String _formatString;
    private final int _quality;
    /**
     * Starts as the requested name with an extension; after a successful save it holds the written
     * file path or the content uri string, which the events carry.
     */
    private String _filename;

    public AddBitmapTask(IExtensionContext extensionContext,  Bitmap image,  String format,  int quality, String filename)
    {
        _extensionContext = extensionContext;
        _image = image;
        // A null format becomes png; any value other than jpg also compresses as PNG, though the
        // raw string still goes into the extension and the mime type.
        _formatString = format != null ? format : "png";
        _quality = quality;
        _filename = filename;

        // Example: name "photo" with format jpg becomes "photo.jpg", while "photo.v2" already has
        // a dot and stays unchanged; a null filename throws here, which addBitmapData catches and
        // reports as false.
        if(filename.lastIndexOf(".") < 0)
        {
            _filename += "."+_formatString;
        }

        _context = extensionContext.getActivity();
    }

    private Bitmap.CompressFormat getFormatFromString(String s)
    {
        if (s.equals("jpg"))
        {
            return Bitmap.CompressFormat.JPEG;
        }
        else
        {
            return Bitmap.CompressFormat.PNG;
        }
    }

    @Override
    protected String doInBackground(Void... params)
    {
        String result = "complete";
        String filePath = null;
        try
        {
            // Only this branch sets filePath, so only it leads to the media scan below.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P)
            {
               filePath =  backgroundWriteImage();
               // A null path means createNewFile found an existing file, so nothing is overwritten
               // and the error event names that file.
               if (filePath == null) result = "File already exists: " + _filename;
            }
            else
            {
                ContentResolver resolver = _context.getContentResolver();

                ContentValues values = new ContentValues();
                values.put( MediaStore.MediaColumns.DISPLAY_NAME, _filename );
                values.put( MediaStore.MediaColumns.MIME_TYPE, "image/" + _formatString );
                values.put( MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + FRECRUtils.getApplicationName( _context ) );

                Uri contentUri = resolver.insert( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values );
                try
                {
                    OutputStream os = resolver.openOutputStream( contentUri );
                    // Compresses straight into the media store stream with the chosen format and
                    // quality, with no temporary file.
                    _image.compress( getFormatFromString( _formatString ), _quality, os );
                    os.flush();
                    os.close();

                    // The media store has the new image: its content uri identifies it
                    _filename = contentUri.toString();
                }
                catch (Exception e)
                {
                    result = e.getLocalizedMessage();
                    e.printStackTrace();
                }
            }

            if (filePath != null)
            {
                // On the legacy branch the event reports the written file path rather than the
                // requested name.
                _filename = filePath;

                // The scan runs asynchronously; its callback only logs and has no effect on the
                // event sent by onPostExecute.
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

    private File getDestinationFolder()
    {
        // Below API 33 the file goes to DCIM, otherwise to Pictures.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
            return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }

    /**
     * Writes the image as a new file in the destination folder
     * @return the path of the new file, or null if the file already exists
     */
    private String backgroundWriteImage() throws Exception
    {
        File destination = getDestinationFolder();
        // If the folder cannot be made, createNewFile below throws and doInBackground reports that
        // message.
        if (!destination.exists()) destination.mkdirs();

        File newFile = new File(destination,_filename);

        boolean isNewFile = newFile.createNewFile();
        if(isNewFile)
        {
            try (FileOutputStream fos = new FileOutputStream(newFile))
            {
                ByteArrayOutputStream imageOutputStream = new ByteArrayOutputStream();
                // The whole image is encoded into memory first and then written in a single call.
                _image.compress(getFormatFromString(_formatString), _quality, imageOutputStream);

                fos.write(imageOutputStream.toByteArray());
                fos.flush();

                return newFile.getPath();
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(String result)
    {
        try
        {
            // Runs on the main thread; putting the constant first also sends a null message from
            // getLocalizedMessage to the error branch.
            if ("complete".equals( result ))
            {
                Logger.d( TAG, "COMPLETE::%s", result );
                _extensionContext.dispatchEvent( CameraRollExtendedEvent.ADD_COMPLETE, CameraRollExtendedEvent.formatForEvent(_filename) );
            }
            else
            {
                Logger.d( TAG, "ERROR::%s", result );
                // Sends code 2 with the message and _filename as it stood when the background work
                // ended.
                _extensionContext.dispatchEvent( CameraRollExtendedEvent.ADD_ERROR, CameraRollExtendedEvent.formatErrorForEvent(2, result, _filename) );
            }
            // Drops the activity reference once the event is sent.
            _context = null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
