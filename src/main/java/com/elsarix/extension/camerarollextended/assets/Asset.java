package com.elsarix.extension.camerarollextended.assets;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.elsarix.extension.camerarollextended.utils.ContentProviderUtils;
import com.elsarix.extension.camerarollextended.utils.Errors;
import com.elsarix.extension.camerarollextended.utils.Logger;

import java.io.File;
import java.io.InputStream;
import java.util.Locale;

/**
 * Asset class used to represent the asset itself from either camera or a file
 */
public class Asset
{
    public static final String TAG = Asset.class.getSimpleName();

    /**
     * Default for mimetype and type until a lookup classifies the asset; type stays at this value
     * when the mimetype starts with neither "video" nor "image".
     */
    public static final String UNKNOWN = "unknown";
    public static final String IMAGE   = "image";
    public static final String VIDEO   = "video";

    //--------------------------------------
    //
    //  PUBLIC
    //
    //--------------------------------------

    public Uri    uri  = null;
    /**
     * File system path from ContentProviderUtils.getPath, or "" from the constructor when none is
     * found; the content-uri video branch hands it to MediaMetadataRetriever.
     */
    public String nativePath;
    public String filename     = "";
    public double scale        = 1;
    /**
     * EXIF orientation value kept as a string; "0" until the media store, the video rotation or
     * the EXIF tag sets it.
     */
    public String orientation  = "0";
    /**
     * Byte count, 0 until read from the media store size column or from File.length.
     */
    public long   size         = 0;
    public String mimetype     = UNKNOWN;
    public String type         = UNKNOWN;
    public String representation = AssetRepresentation.FULL_RESOLUTION;
    /**
     * Pixel dimensions; 0 means not yet known and triggers the fallback lookups in
     * populateAssetFromUri.
     */
    public long width  = 0;
    public long height = 0;

    public Bitmap          bitmap   = null;
    /**
     * EXIF reader kept after an image is read; it stays null for videos or when reading fails.
     */
    public ExifInterface   metadata = null;


	public Asset()
	{
		nativePath = "";
	}
	

    //--------------------------------------
    //
    //  FUNCTIONALITY
    //
    //--------------------------------------

	@Override
	public String toString()
	{
		return String.format(Locale.UK, "%s::%s[%d]", nativePath, uri.toString(), size);
	}
	

    /**
     * Populates an Asset object with data from either the media library or the file system.
     *
     * @param context
     * @param asset
     */
    public static void populateAssetFromUri( Context context, Asset asset )
    {
        Logger.d( TAG, "populateAssetFromUri()" );

        // The path lookup is optional: any failure is swallowed, nativePath and filename keep
        // their defaults, and for content uris the media store title can still supply a filename
        // later.
        try
        {
            String path = ContentProviderUtils.getPath( context, asset.uri );
            if (path != null)
            {
                asset.nativePath = path;
                // The filename is the last path segment, e.g. "/sdcard/DCIM/a.jpg" gives "a.jpg";
                // a path without a slash is taken whole, because lastIndexOf returns -1 and the
                // substring starts at 0.
                asset.filename = asset.nativePath.substring( asset.nativePath.lastIndexOf( "/" ) + 1 );
            }

            Logger.d( TAG, "asset.uri: %s", asset.uri.toString() );
			Logger.d( TAG, "asset.nativePath: %s", asset.nativePath );
            Logger.d( TAG, "asset.filename: %s", asset.filename );
        }
        catch (Exception e) {}

        //--------------------------------------
        // We have a content uri
        //
        if (asset.uri.getScheme().equals( ContentResolver.SCHEME_CONTENT ))
        {
            ContentResolver contentResolver = context.getContentResolver();

            //--------------------------------------
            // Try and get mimetype directly
            //
            asset.mimetype = contentResolver.getType( asset.uri );

            // An unrecognised uri leaves mimetype as an empty string rather than null.
            if (asset.mimetype == null)
            {
                asset.mimetype = "";
                asset.type = UNKNOWN;
            }
            else
            {
                // Only a prefix match counts: "video/mp4" gives VIDEO and "image/jpeg" gives
                // IMAGE, while any other mimetype leaves type at its previous value.
                if (asset.mimetype.indexOf( "video" ) == 0)
                {
                    asset.type = VIDEO;
                }
                if (asset.mimetype.indexOf( "image" ) == 0)
                {
                    asset.type = IMAGE;
                }
            }

            //--------------------------------------
            // First check media store. As we know the id of the item we can check the media store directly
            // for specific information. We also need this for videos.
            //
            try
            {

                // Videos query MEDIA_COLUMNS. Every other type, including UNKNOWN, queries
                // IMAGE_COLUMNS, which adds the orientation column.
                if (VIDEO.equals( asset.type ))
                {
                    //--------------------------------------
                    // First let's check the media store
                    //
                    Cursor cursor = contentResolver.query( asset.uri, MEDIA_COLUMNS, null, null, null );
                    // Only the first row is read, and each value is applied only when the cursor
                    // has that column, because getColumnIndex returns -1 otherwise.
                    if ((cursor != null) && (cursor.moveToFirst()))
                    {
                        int titleColumn = cursor.getColumnIndex( "title" );
                        int widthColumn = cursor.getColumnIndex( "width" );
                        int heightColumn = cursor.getColumnIndex( "height" );
                        int sizeColumn = cursor.getColumnIndex( "_size" );

                        // The title only fills a filename that the path lookup did not supply.
                        if (asset.filename.equals( "" ) && titleColumn >= 0)
                        {
                            asset.filename = cursor.getString( titleColumn );
                        }

                        if (widthColumn >= 0)
                        {
                            asset.width = cursor.getLong( widthColumn );
                        }
                        if (heightColumn >= 0)
                        {
                            asset.height = cursor.getLong( heightColumn );
                        }
                        if (sizeColumn >= 0)
                        {
                            asset.size = cursor.getLong( sizeColumn );
                        }
                    }
                    if (cursor != null) cursor.close();

                    try
                    {
                        // Falls back to reading the file itself when the media store gave no
                        // dimensions; this relies on nativePath from the path lookup.
                        if ((asset.width == 0) || (asset.height == 0))
                        {
                            MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                            metaRetriever.setDataSource( asset.nativePath );
                            String width = metaRetriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH );
                            String height = metaRetriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT );
                            String metaRotation = metaRetriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION );

                            if (width != null) asset.width = Long.parseLong( width );
                            if (height != null) asset.height = Long.parseLong( height );
                            // The rotation comes in degrees, e.g. "90" is parsed and becomes EXIF
                            // orientation "6".
                            if (metaRotation != null) asset.orientation = rotationToEXIFOrientation( Integer.parseInt( metaRotation ) );
                            metaRetriever.release();
                        }
                    }
                    catch (Exception e)
                    {
                        Errors.handleException( e );
                    }
                }
                else
                {
                    //--------------------------------------
                    // First let's check the media store
                    //
                    Cursor cursor = contentResolver.query( asset.uri, IMAGE_COLUMNS, null, null, null );
                    if ((cursor != null) && (cursor.moveToFirst()))
                    {
                        int titleColumn = cursor.getColumnIndex( "title" );
                        int widthColumn = cursor.getColumnIndex( "width" );
                        int heightColumn = cursor.getColumnIndex( "height" );
                        int sizeColumn = cursor.getColumnIndex( "_size" );
                        int orientationColumn = cursor.getColumnIndex( "orientation" );

                        if (asset.filename.equals( "" ) && titleColumn >= 0)
                        {
                            asset.filename = cursor.getString( titleColumn );
                        }

                        if (widthColumn >= 0)
                        {
                            asset.width = cursor.getLong( widthColumn );
                        }
                        if (heightColumn >= 0)
                        {
                            asset.height = cursor.getLong( heightColumn );
                        }
                        if (sizeColumn >= 0)
                        {
                            asset.size = cursor.getLong( sizeColumn );
                        }
                        if (orientationColumn >= 0)
                        {
                            // The media store orientation column holds degrees, so it goes through
                            // the same conversion as a video rotation, e.g. 270 gives "8".
                            asset.orientation = rotationToEXIFOrientation( cursor.getInt( orientationColumn ) );
                        }
                    }
                    if (cursor != null) cursor.close();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }


            //--------------------------------------
            // Now try and get specific exif data from image
            //
            try
            {
                // ExifInterface accepts an InputStream only from API 24 (N), so on older devices
                // the media store orientation is kept.
                if (IMAGE.equals( asset.type ) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                {
                    InputStream is = contentResolver.openInputStream( asset.uri );
                    if (is != null)
                    {
                        try
                        {
                            asset.metadata = new ExifInterface( is );
                            // The EXIF tag replaces the media store orientation; a missing tag
                            // gives "0".
                            asset.orientation = Integer.toString( asset.metadata.getAttributeInt( ExifInterface.TAG_ORIENTATION, 0 ) );
                        }
                        finally
                        {
                            // Closed in finally, so the stream is released even when parsing
                            // throws.
                            is.close();
                        }
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            //--------------------------------------
            // Check for undefined values
            //

            if ((asset.width == 0) || (asset.height == 0))
            {
                try
                {
                    // A bounds-only decode reads the header without allocating pixels. It runs for
                    // any type, and when the stream cannot be decoded BitmapFactory reports -1 for
                    // both values, which are then stored.
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    InputStream boundsStream = context.getContentResolver().openInputStream( asset.uri );
                    BitmapFactory.decodeStream( boundsStream, null, options );
                    if (boundsStream != null) boundsStream.close();

                    asset.height = options.outHeight;
                    asset.width = options.outWidth;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

        }
        else if (asset.uri.getScheme().equals( ContentResolver.SCHEME_FILE ))
        {
            // getFileExtensionFromUrl returns "" for paths it does not accept, so the extension is
            // then taken after the last dot by hand.
            String extension = MimeTypeMap.getFileExtensionFromUrl( asset.uri.getPath() );
            if (extension.equals(""))
            {
                int index = 0;
                String path = asset.uri.getPath();
                if (path != null)
                {
                    index = asset.uri.getPath().lastIndexOf( '.' );
                }
                // index > 0 needs a dot after the first character: "/photo" leaves the extension
                // empty, while "/my photo.JPG" gives "JPG".
                if (index > 0)
                {
                    extension = asset.uri.getPath().substring( index + 1 );
                }
            }

            Logger.d( TAG, "url=%s, extension=%s", asset.uri.getPath(), extension );


            if (extension == null)
            {
                asset.mimetype = "";
                asset.type = UNKNOWN;
            }
            else
            {
                // Lowercased so that "JPG" maps like "jpg" to "image/jpeg"; an unrecognised or
                // empty extension gives null.
                asset.mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension( extension.toLowerCase( Locale.UK ) );
                Logger.d( TAG, "extension: %s", extension );
                Logger.d( TAG, "mimetype: %s", asset.mimetype );

                if (asset.mimetype == null)
                {
                    asset.mimetype = "";
                    asset.type = UNKNOWN;
                }
                // Same prefix rule as the content branch; the empty string set just above keeps
                // these checks from failing on null.
                if (asset.mimetype.indexOf( "video" ) == 0)
                {
                    asset.type = VIDEO;
                }
                if (asset.mimetype.indexOf( "image" ) == 0)
                {
                    asset.type = IMAGE;
                }
            }

            try
            {
                // Images take their size from File.length and their dimensions from a bounds-only
                // decode, and the decoder's outMimeType replaces the extension-based mimetype.
                if (IMAGE.equals( asset.type ))
                {
                    Logger.d( TAG, "filename: %s", asset.uri.getPath() );

                    File file = new File( asset.uri.getPath() );
                    asset.size = file.length();

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile( asset.uri.getPath(), options );

                    asset.width = options.outWidth;
                    asset.height = options.outHeight;
                    asset.mimetype = options.outMimeType;
                }
                else if (VIDEO.equals( asset.type ))
                {
                    try
                    {
                        // A missing metadata key makes the parse throw; the exception goes to
                        // Errors.handleException and the fields not yet set keep their values.
                        if ((asset.width == 0) || (asset.height == 0))
                        {
                            MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                            metaRetriever.setDataSource( asset.uri.getPath() );
                            asset.width = Long.parseLong( metaRetriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH ) );
                            asset.height = Long.parseLong( metaRetriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT ) );
                            asset.orientation = rotationToEXIFOrientation( Integer.parseInt( metaRetriever.extractMetadata( MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION ) ) );
                            metaRetriever.release();
                        }
                    }
                    catch (Exception e)
                    {
                        Errors.handleException( e );
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            //--------------------------------------
            // Get image metadata
            //
            try
            {
                // Opened by path, so this works on all API levels, unlike the stream constructor
                // used for content uris.
                if (IMAGE.equals( asset.type ))
                {
                    asset.metadata = new ExifInterface( asset.uri.getPath() );
                    asset.orientation = Integer.toString( asset.metadata.getAttributeInt( ExifInterface.TAG_ORIENTATION, 0 ) );
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }

    }


    /**
     * Converts a video rotation in degrees to the matching EXIF orientation value.
     */
    public static String rotationToEXIFOrientation( int rot )
    {
        // Only 0, 90, 180 and 270 are mapped, e.g. 90 gives "6" and 0 gives "1"; any other angle,
        // such as 45, returns "0", the same value an asset has before any orientation is read.
        String orientation = "0";
        switch (rot)
        {
            case 90:
                orientation = "6";
                break;
            case 180:
                orientation = "3";
                break;
            case 270:
                orientation = "8";
                break;
            case 0:
                orientation = "1";
                break;
        }
        return orientation;
    }



    //--------------------------------------
    //
    //  STATICs
    //
    //--------------------------------------

    private static final String[] MEDIA_COLUMNS = new String[]{ MediaStore.Video.Media.HEIGHT, MediaStore.Video.Media.WIDTH, MediaStore.Video.Media.SIZE, MediaStore.Video.Media.TITLE };
    /**
     * Projections for the media store queries; their column names are the ones looked up with
     * getColumnIndex in populateAssetFromUri.
     */
    private static final String[] IMAGE_COLUMNS = new String[]{ MediaStore.Images.Media.HEIGHT, MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.SIZE, MediaStore.Images.Media.ORIENTATION };

}
