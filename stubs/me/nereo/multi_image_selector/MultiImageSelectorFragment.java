// Small working replacement of the MultiImageSelector library's fragment (no registry serves the
// library): only what SelectorActivity uses. It lists the device's media from the media store,
// newest first, as a grid of Picasso thumbnails. It has no camera tile: SelectorActivity passes
// show_camera false.
package me.nereo.multi_image_selector;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import me.nereo.multi_image_selector.adapter.VideoRequestHandler;

public class MultiImageSelectorFragment extends Fragment
{
    /**
     * Told of each choice; the hosting activity implements it.
     */
    public interface Callback
    {
        void onSingleImageSelected( String path );

        void onImageSelected( String path );

        void onImageUnselected( String path );

        /**
         * Never called in this stub, which has no camera; the library's fragment calls it with the
         * photo's file after a camera capture.
         */
        void onCameraShot( File imageFile );
    }

    public static final int MODE_SINGLE = 0;
    public static final int MODE_MULTI = 1;

    public static final int TYPE_IMAGES = 0;
    public static final int TYPE_VIDEOS = 1;

    private static final int COLUMNS = 3;
    private static final int SELECTED_COLOR = Color.rgb( 0x21, 0x96, 0xF3 );
    private static final int PLACEHOLDER_COLOR = Color.rgb( 0x9E, 0x9E, 0x9E );

    private final List<MediaItem> _items = new ArrayList<MediaItem>();
    private final List<String> _selected = new ArrayList<String>();
    private Callback _callback;
    private Picasso _picasso;
    private int _maxCount;
    private int _mode;
    private int _cellSize;

    private static class MediaItem
    {
        String path;
        long dateAdded;
        boolean isVideo;
    }


    @Override
    public void onAttach( Context context )
    {
        super.onAttach( context );
        _callback = (Callback) context;
    }


    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        _maxCount = args.getInt( "max_select_count", 9 );
        _mode = args.getInt( "select_count_mode", MODE_MULTI );
        int assetType = args.getInt( "asset_type", TYPE_IMAGES );

        Context context = requireContext();
        _picasso = new Picasso.Builder( context ).addRequestHandler( new VideoRequestHandler() ).build();
        _cellSize = context.getResources().getDisplayMetrics().widthPixels / COLUMNS;

        _items.clear();
        if (assetType != TYPE_VIDEOS) queryMedia( context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false );
        if (assetType != TYPE_IMAGES) queryMedia( context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true );
        Collections.sort( _items, new Comparator<MediaItem>()
        {
            @Override
            public int compare( MediaItem a, MediaItem b )
            {
                return Long.compare( b.dateAdded, a.dateAdded );
            }
        } );

        GridView grid = new GridView( context );
        grid.setNumColumns( COLUMNS );
        grid.setAdapter( new MediaAdapter() );
        grid.setOnItemClickListener( ( parent, view, position, id ) -> onItemClick( view, _items.get( position ) ) );
        return grid;
    }


    private void queryMedia( Context context, Uri uri, boolean isVideo )
    {
        String[] columns = { MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DATE_ADDED };
        Cursor cursor = context.getContentResolver().query( uri, columns, null, null, MediaStore.MediaColumns.DATE_ADDED + " DESC" );
        if (cursor == null) return;
        try
        {
            while (cursor.moveToNext())
            {
                MediaItem item = new MediaItem();
                item.path = cursor.getString( 0 );
                item.dateAdded = cursor.getLong( 1 );
                item.isVideo = isVideo;
                if (item.path != null) _items.add( item );
            }
        }
        finally
        {
            cursor.close();
        }
    }


    private void onItemClick( View view, MediaItem item )
    {
        if (_mode == MODE_SINGLE)
        {
            _callback.onSingleImageSelected( item.path );
        }
        else if (_selected.contains( item.path ))
        {
            _selected.remove( item.path );
            showSelected( view, false );
            _callback.onImageUnselected( item.path );
        }
        else if (_selected.size() >= _maxCount)
        {
            Toast.makeText( getContext(), "At most " + _maxCount + " can be selected", Toast.LENGTH_SHORT ).show();
        }
        else
        {
            _selected.add( item.path );
            showSelected( view, true );
            _callback.onImageSelected( item.path );
        }
    }


    private static void showSelected( View view, boolean selected )
    {
        view.setActivated( selected );
        view.setBackgroundColor( selected ? SELECTED_COLOR : Color.TRANSPARENT );
    }


    private class MediaAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return _items.size();
        }

        @Override
        public Object getItem( int position )
        {
            return _items.get( position );
        }

        @Override
        public long getItemId( int position )
        {
            return position;
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent )
        {
            FrameLayout cell = (FrameLayout) convertView;
            if (cell == null)
            {
                cell = new FrameLayout( parent.getContext() );
                cell.setLayoutParams( new AbsListView.LayoutParams( _cellSize, _cellSize ) );
                cell.setPadding( 8, 8, 8, 8 );
                ImageView image = new ImageView( parent.getContext() );
                image.setScaleType( ImageView.ScaleType.CENTER_CROP );
                image.setBackgroundColor( PLACEHOLDER_COLOR );
                cell.addView( image, new FrameLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );
            }
            MediaItem item = _items.get( position );
            showSelected( cell, _selected.contains( item.path ) );

            ImageView image = (ImageView) cell.getChildAt( 0 );
            Uri uri = item.isVideo
                    ? Uri.parse( VideoRequestHandler.SCHEME_VIDEO + ":" + item.path )
                    : Uri.fromFile( new File( item.path ) );
            _picasso.load( uri ).resize( _cellSize, _cellSize ).centerCrop().into( image );
            return cell;
        }
    }
}
