/*
 * Keeps an in-memory list of assets, each identified by its uri string together with its
 * representation, and manages the bitmaps and file copies tied to them. addAsset replaces an entry
 * whose key matches but which is a different object, recycling the old bitmap first; the cleanup
 * methods recycle bitmaps, with or without removing entries. When an asset's content cannot be
 * read by path, shouldCopyAssetToApplication reports it, and copyAssetToApplication streams the
 * content into the application's private files directory under a name from filenameForAsset, then
 * records that path on the asset.
 */
package com.elsarix.extension.camerarollextended.assets;

import android.content.Context;
import android.os.Environment;

import com.elsarix.extension.camerarollextended.utils.Errors;
import com.elsarix.extension.camerarollextended.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class AssetStore
{
    public static final String TAG = AssetStore.class.getSimpleName();


    ////////////////////////////////////////////////////////////////
    ///  CONSTRUCTOR
    ///

    public AssetStore( Context context )
    {
        _context = context;
        // The list is public, so other classes can read or change it directly; lookups scan it in
        // order, so the first match wins.
        assets = new ArrayList<Asset>();
    }


    public void dispose()
    {
        // Bitmaps are recycled before the list is cleared, since after clear the store holds no
        // references left to recycle.
        cleanupCache();
        assets.clear();
    }


    public void cleanupCache()
    {
        for (Asset asset : assets)
        {
            if (asset.bitmap != null)
            {
                // Nulling the field after recycle keeps a second cleanup from recycling the same
                // bitmap again and makes later checks treat the asset as having no bitmap.
                asset.bitmap.recycle();
                asset.bitmap = null;
            }
        }
    }


    ////////////////////////////////////////////////////////////////
    ///  ASSET FUNCTIONALITY
    ///

    public static boolean shouldCopyAssetToApplication( Asset asset )
    {
        // Any exception, for example from a null scheme or a null native path, makes the method
        // report that no copy is needed.
        try
        {
            //
            //  content scheme and no native path
            //  we need to copy the file in because there is no way to access the content directly
            //  similarly if the native path does not exist
            //

            if (asset.uri.getScheme().equals( "content" ) && asset.nativePath.length() == 0)
            {
                return true;
            }

            File file = new File( asset.nativePath );
            if (!file.canRead())
            {
                return true;
            }

        } catch (Exception e)
        {
            return false;
        }

        return false;
    }


    public void copyAssetToApplication( Asset asset )
    {
        Logger.d( TAG, "copyAssetToApplication( %s )", asset.toString() );

        try
        {
            // The name comes only from the uri path, so the same uri maps to the same file each
            // time and MODE_PRIVATE makes a later copy overwrite the earlier one.
            String filename = filenameForAsset( asset );
            Logger.d( TAG, "filename=%s", filename );

            InputStream in = _context.getContentResolver().openInputStream( asset.uri );
            FileOutputStream out = _context.openFileOutput( filename, Context.MODE_PRIVATE );
            try
            {
                copyFile( in, out );
            } catch (IOException e)
            {
                Errors.handleException( e );
                // A partial copy is not kept, and the asset gets no native path
                _context.deleteFile( filename );
                // Rethrowing skips the assignments below and lands in the outer catch, so the
                // asset keeps its previous filename and native path.
                throw e;
            } finally
            {
                in.close();
                out.close();
            }

            asset.filename = filename;
            // Built from the files directory and the same filename, which matches the path
            // getNativePathForAsset in AssetsController returns for an asset that still needs
            // copying.
            asset.nativePath = _context.getFilesDir().getAbsolutePath() + "/" + filename;
            Logger.d( TAG, "asset.nativePath=%s", asset.nativePath );

        } catch (Exception e)
        {
            Errors.handleException( e );
        }
    }


    public static String filenameForAsset( Asset asset )
    {
        String path = asset.uri.getPath();
        // Example: a path "/-12/media:3" loses the leading slash, then the leading dash, giving
        // "12/media:3", and the replacements below turn it into "12_media_3"; an empty path, or
        // one that is only "/", makes substring throw.
        if (path.substring( 0, 1 ).equals( "/" ))
        {
            path = path.substring( 1 );
        }
        if (path.substring( 0, 1 ).equals( "-" ))
        {
            path = path.substring( 1 );
        }
        path = path.replace( "/", "_" );
        path = path.replace( ":", "_" );
        return path;
    }


    public void addAsset( Asset asset )
    {
        Logger.d( TAG, "addAsset( [%s, %s] )", asset.uri.toString(), asset.representation );

        // Matching uses the uri string and the representation, not object identity, so adding the
        // same object twice leaves a single entry.
        Asset foundAsset = getAssetByUrl( asset.uri.toString(), asset.representation );
        if (foundAsset == null)
        {
            assets.add( asset );
        } else if (foundAsset != asset)
        {
            // A different object with the same key replaces the stored one: its bitmap is recycled
            // and its entry removed, then the new asset is appended at the end of the list.
            cleanupAssetByUrl( asset.uri.toString(), asset.representation, true );
            assets.add( asset );
        }
    }


    public void cleanupAssetByUrl( String url, String representation )
    {
        // Recycles the bitmap but keeps the entry, so a later lookup still finds the asset, now
        // without a bitmap.
        cleanupAssetByUrl( url, representation, false );
    }


    public void cleanupAssetByUrl( String url, String representation, boolean remove )
    {
        Logger.d( TAG, "cleanupAssetByUrl( %s, %s )", url, representation );

        int index = getAssetIndexByUrl( url, representation );
        if (index != -1)
        {
            Asset asset = assets.get( index );
            if (asset.bitmap != null)
            {
                Logger.d( TAG, "removeAssetByUrl::recycling bitmap" );
                asset.bitmap.recycle();
                asset.bitmap = null;
            }

            if (remove)
            {
                assets.remove( index );
            }
        }
    }


    public int getAssetIndexByUrl( String url, String representation )
    {
        Logger.d( TAG, "getAssetIndexByUrl( %s,  %s )", url, representation );

        for (int i = 0; i < assets.size(); i++)
        {
            Logger.d( TAG, "assets[%d] = %s:%s", i, assets.get( i ).uri, assets.get( i ).representation );

            // equals is called on the given url and representation, so both must be non-null; a
            // stored asset with a null representation simply fails to match.
            if (url.equals( assets.get( i ).uri.toString() ) &&
                    representation.equals( assets.get( i ).representation ))
            {
                return i;
            }
        }
        // -1 means no entry matches; getAssetByUrl and cleanupAssetByUrl both test for it.
        return -1;
    }


    public Asset getAssetByUrl( String url, String representation )
    {
        int index = getAssetIndexByUrl( url, representation );
        if (index != -1)
        {
            return assets.get( index );
        } else
        {
            return null;
        }
    }


    /* Checks if external storage is available for read and write */
    public boolean isExternalStorageWritable()
    {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts, so a read-only mount returns false.
        if (Environment.MEDIA_MOUNTED.equals( state ))
        {
            return true;
        }
        return false;
    }


    public void copyFile( InputStream in, OutputStream out ) throws IOException
    {
        // Copies in 1024-byte chunks until read returns -1 at end of stream; neither stream is
        // flushed or closed here, so callers own both.
        byte[] buffer = new byte[ 1024 ];
        int read;
        while ((read = in.read( buffer )) != -1)
        {
            out.write( buffer, 0, read );
        }
    }


    //
    //  Variables -----------------------------------------------------------------------------------------------------------
    //

    public ArrayList<Asset> assets;

    private Context _context;
}
