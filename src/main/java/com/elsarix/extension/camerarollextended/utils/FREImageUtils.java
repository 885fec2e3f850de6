package com.elsarix.extension.camerarollextended.utils;

import android.graphics.Bitmap;

import com.adobe.fre.FREBitmapData;

import java.nio.IntBuffer;

/**
 * Converts, pixel by pixel, between an Android ARGB bitmap and an AIR BitmapData.
 */
public class FREImageUtils
{

    /**
     * @return a new ARGB bitmap holding the BitmapData's pixels
     */
    public static Bitmap getFREObjectAsBitmap( FREBitmapData bitmapData ) throws Exception
    {
        bitmapData.acquire();
        try
        {
            int width = bitmapData.getWidth();
            int height = bitmapData.getHeight();
            int stride = bitmapData.getLineStride32();
            int[] pixels = new int[ stride * height ];
            bitmapData.getBits().asIntBuffer().get( pixels );

            Bitmap bitmap = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
            bitmap.setPixels( pixels, 0, stride, 0, 0, width, height );
            return bitmap;
        }
        finally
        {
            bitmapData.release();
        }
    }


    /**
     * Draws the bitmap into the BitmapData, scaled to its size when the sizes differ.
     *
     * @return false when there is no bitmap to draw
     */
    public static boolean drawBitmapToBitmapData( Bitmap bitmap, FREBitmapData bitmapData ) throws Exception
    {
        if (bitmap == null || bitmap.isRecycled())
        {
            return false;
        }
        bitmapData.acquire();
        try
        {
            int width = bitmapData.getWidth();
            int height = bitmapData.getHeight();
            int stride = bitmapData.getLineStride32();
            Bitmap source = bitmap;
            if (bitmap.getWidth() != width || bitmap.getHeight() != height)
            {
                source = Bitmap.createScaledBitmap( bitmap, width, height, true );
            }

            int[] pixels = new int[ stride * height ];
            source.getPixels( pixels, 0, stride, 0, 0, width, height );
            IntBuffer bits = bitmapData.getBits().asIntBuffer();
            bits.put( pixels );

            if (source != bitmap)
            {
                source.recycle();
            }
            return true;
        }
        finally
        {
            bitmapData.release();
        }
    }

}
