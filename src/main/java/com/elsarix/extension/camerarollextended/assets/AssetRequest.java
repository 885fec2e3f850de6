package com.elsarix.extension.camerarollextended.assets;

import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.elsarix.extension.camerarollextended.utils.Logger;

import java.util.Locale;

/**
 * Request class is used to store an asset request.
 */
public class AssetRequest
{
    public static final String TAG = AssetRequest.class.getSimpleName();


    public static final int THUMBNAIL_SIZE = -1;
    public static final int DISPLAY_SIZE = -2;

    /**
     * Defines the resizing method used to determine the size to scale the asset to.
     */
    public String resizeMethod;
    public static final String RESIZE_BEST_FIT     = "resizeBestFit";
    public static final String RESIZE_FILL         = "resizeFill";
    public static final String RESIZE_FILL_NO_CROP = "resizeFillNoCrop";
    public static final String RESIZE_NONE         = "resizeNone";


    /**
     * Width of rect
     */
    public int width;

    /**
     * Height of rect
     */
    public int height;

    /**
     * Flag to determine whether the asset should be auto-rotated based on the orientation metadata.
     */
    public boolean autoOrient;


    public Rect getSize( long w, long h, DisplayMetrics metrics )
    {

        int rw = this.width;
        int rh = this.height;

        if (width == THUMBNAIL_SIZE)
        {
            if (metrics != null)
            {
                rw = (int) (100 * metrics.density);
            }
            else
            {
                rw = 100;
            }
        }

        if (height == THUMBNAIL_SIZE)
        {
            if (metrics != null)
            {
                rh = (int) (100 * metrics.density);
            }
            else
            {
                rh = 100;
            }
        }

        if (width == DISPLAY_SIZE)
        {
            if (metrics != null)
            {
                rw = metrics.widthPixels;
            }
            else
            {
                rw = 1024;
            }
        }

        if (height == DISPLAY_SIZE)
        {
            if (metrics != null)
            {
                rh = metrics.heightPixels;
            }
            else
            {
                rh = 1024;
            }
        }

        float imageRatio = (float) w / h;
        float requestRatio = (float) rw / rh;
        float scaleW = (float) rw / w;
        float scaleH = (float) rh / h;
        Logger.d( TAG, "imageRatio=%.2f requestRatio=%.2f widthScale=%.2f heightScale=%.2f", imageRatio, requestRatio, scaleW, scaleH );

        if (RESIZE_BEST_FIT.equals( resizeMethod ))
        {
            if (imageRatio > requestRatio) // fill width - ensure height is filled
            {
                return new Rect( 0, 0, rw, (int) (rw / imageRatio) );
            }
            else // fill height - ensure width is filled
            {
                return new Rect( 0, 0, (int) (rh * imageRatio), rh );
            }

        }
        else if (RESIZE_FILL.equals( resizeMethod ))
        {
            return new Rect( 0, 0, rw, rh );
        }
        else if (RESIZE_FILL_NO_CROP.equals( resizeMethod ))
        {
            if (imageRatio > requestRatio) // fill width - ensure height is filled
            {
                return new Rect( 0, 0, (int) (w * scaleH), rh );
            }
            else // fill height - ensure width is filled
            {
                return new Rect( 0, 0, rw, (int) (h * scaleW) );
            }
        }

        return new Rect( 0, 0, (int) w, (int) h );
    }



    @Override
    public String toString()
    {
        return String.format( Locale.UK, "%b %s (%dx%d)", autoOrient, resizeMethod, width, height );
    }


    /**
     * Checks whether requests are the same or not
     *
     * @param request
     * @return
     */
    public boolean equals( AssetRequest request )
    {
        if (width != request.width) return false;
        if (height != request.height) return false;
        if (!resizeMethod.equals( request.resizeMethod )) return false;
        if (autoOrient != request.autoOrient) return false;

        return true;
    }

}
