/*
 * Serves the media authority from an in-memory list of rows, each backed by a real file in a
 * temporary folder of its own. addImage writes a PNG and appends a row whose _ID is its one-based
 * position, and row() maps such an id back to that row. query answers either a whole collection,
 * for uris ending in media, or one row by id; openFile, getType and insert work from the same
 * list.
 */
package testhost;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's media store, for the tests: a provider of the "media" authority whose rows point
 * at real files in a folder of its own.
 */
public class MediaStoreStandIn extends ContentProvider
{
    public final List<ContentValues> rows = new ArrayList<ContentValues>();
    public final File folder;
    /** When false, inserts are refused. */
    public boolean acceptInserts = true;

    public MediaStoreStandIn() throws IOException
    {
        folder = Files.createTempDirectory( "media" ).toFile();
    }

    public static MediaStoreStandIn install()
    {
        return Robolectric.setupContentProvider( MediaStoreStandIn.class, MediaStore.AUTHORITY );
    }

    /**
     * Writes a PNG of the given size filled with one colour.
     */
    public static File png( File folder, String name, int width, int height, int color ) throws IOException
    {
        Bitmap bitmap = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
        bitmap.eraseColor( color );
        File file = new File( folder, name );
        try (FileOutputStream out = new FileOutputStream( file ))
        {
            bitmap.compress( Bitmap.CompressFormat.PNG, 100, out );
        }
        return file;
    }

    /**
     * Adds an image the device already holds.
     *
     * @return its content uri
     */
    public Uri addImage( String name, int width, int height, int color, long dateAdded ) throws IOException
    {
        File file = png( folder, name, width, height, color );
        ContentValues row = new ContentValues();
        // Ids are one-based positions in rows: the first image added gets 1 and the second 2,
        // which is also the id returned below, as rows.size() has then grown by one.
        row.put( MediaStore.MediaColumns._ID, rows.size() + 1 );
        // A column of this provider only, matched against the collection segment of a query's uri.
        row.put( "collection", "images" );
        row.put( MediaStore.MediaColumns.DATA, file.getPath() );
        row.put( MediaStore.MediaColumns.DISPLAY_NAME, name );
        row.put( MediaStore.MediaColumns.MIME_TYPE, "image/png" );
        row.put( MediaStore.MediaColumns.DATE_ADDED, dateAdded );
        row.put( MediaStore.MediaColumns.WIDTH, width );
        row.put( MediaStore.MediaColumns.HEIGHT, height );
        row.put( MediaStore.MediaColumns.SIZE, file.length() );
        rows.add( row );
        return ContentUris.withAppendedId( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, rows.size() );
    }

    private ContentValues row( Uri uri )
    {
        // The last segment must be a number; any other segment throws NumberFormatException, which
        // is why query checks for media before calling this.
        int id = Integer.parseInt( uri.getLastPathSegment() );
        // Ids outside 1 to rows.size(), such as 0 or 3 with two rows, give null.
        return id >= 1 && id <= rows.size() ? rows.get( id - 1 ) : null;
    }

    private static String collection( Uri uri )
    {
        return uri.getPathSegments().get( 1 );
    }

    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public Cursor query( Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder )
    {
        List<ContentValues> found = new ArrayList<ContentValues>();
        // Selection, its arguments and the sort order are ignored, so rows come back in insertion
        // order even when DATE_ADDED DESC is asked.
        if ("media".equals( uri.getLastPathSegment() ))
        {
            for (ContentValues row : rows) if (collection( uri ).equals( row.getAsString( "collection" ) )) found.add( row );
        }
        else if (row( uri ) != null)
        {
            found.add( row( uri ) );
        }
        // The cursor has exactly the requested columns in their order; a column a row lacks reads
        // as null.
        MatrixCursor cursor = new MatrixCursor( projection );
        for (ContentValues row : found)
        {
            Object[] values = new Object[ projection.length ];
            for (int i = 0; i < projection.length; i++) values[ i ] = row.get( projection[ i ] );
            cursor.addRow( values );
        }
        return cursor;
    }

    @Override
    public String getType( Uri uri )
    {
        ContentValues row = row( uri );
        return row == null ? null : row.getAsString( MediaStore.MediaColumns.MIME_TYPE );
    }

    @Override
    public Uri insert( Uri uri, ContentValues values )
    {
        // A null uri is how the caller sees the insert refused.
        if (!acceptInserts) return null;
        ContentValues row = new ContentValues( values );
        row.put( "collection", collection( uri ) );
        // No file is made here; the path under folder is named after DISPLAY_NAME and exists only
        // once the uri is opened in a mode that creates it.
        row.put( MediaStore.MediaColumns.DATA, new File( folder, values.getAsString( MediaStore.MediaColumns.DISPLAY_NAME ) ).getPath() );
        rows.add( row );
        // The new row gets the next one-based id, though no _ID column is stored in it unless
        // values carried one.
        return ContentUris.withAppendedId( uri, rows.size() );
    }

    @Override
    public ParcelFileDescriptor openFile( Uri uri, String mode ) throws FileNotFoundException
    {
        ContentValues row = row( uri );
        if (row == null) throw new FileNotFoundException( uri.toString() );
        return ParcelFileDescriptor.open( new File( row.getAsString( MediaStore.MediaColumns.DATA ) ), ParcelFileDescriptor.parseMode( mode ) );
    }

    @Override
    public int delete( Uri uri, String selection, String[] selectionArgs )
    {
        return 0;
    }

    @Override
    public int update( Uri uri, ContentValues values, String selection, String[] selectionArgs )
    {
        return 0;
    }
}
