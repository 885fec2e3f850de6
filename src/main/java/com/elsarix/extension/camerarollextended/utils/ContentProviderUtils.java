package com.elsarix.extension.camerarollextended.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.InputStream;

public class ContentProviderUtils
{

    /**
     * @return the file path of a file uri, or of a content uri whose provider gives its data
     * column; otherwise null
     */
    public static String getPath( Context context, Uri uri )
    {
        if (ContentResolver.SCHEME_FILE.equals( uri.getScheme() ))
        {
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equals( uri.getScheme() ))
        {
            Cursor cursor = null;
            try
            {
                cursor = context.getContentResolver().query( uri, new String[]{ MediaStore.MediaColumns.DATA }, null, null, null );
                if (cursor != null && cursor.moveToFirst())
                {
                    int column = cursor.getColumnIndex( MediaStore.MediaColumns.DATA );
                    if (column >= 0)
                    {
                        return cursor.getString( column );
                    }
                }
            }
            catch (Exception e)
            {
                Errors.handleException( e );
            }
            finally
            {
                if (cursor != null) cursor.close();
            }
        }
        return null;
    }


    /**
     * @return the bitmap decoded from the uri's content, or null when it is not an image
     */
    public static Bitmap getBitmap( Context context, Uri uri ) throws Exception
    {
        InputStream in = context.getContentResolver().openInputStream( uri );
        try
        {
            return BitmapFactory.decodeStream( in );
        }
        finally
        {
            if (in != null) in.close();
        }
    }

}
