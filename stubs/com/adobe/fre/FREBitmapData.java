// Stand-in of the Adobe AIR runtime (no registry serves it): only what this project calls.
package com.adobe.fre;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An ActionScript BitmapData: width x height pixels of 32 bits, each an ARGB int, not
 * premultiplied, stored row by row in little-endian order. Lock it with acquire() before
 * reading or writing getBits(), and release() it after.
 */
public class FREBitmapData extends FREObject
{
    private final int _width;
    private final int _height;
    private final ByteBuffer _bits;
    private boolean _acquired;

    private FREBitmapData( int width, int height )
    {
        _width = width;
        _height = height;
        _bits = ByteBuffer.allocate( width * height * 4 ).order( ByteOrder.LITTLE_ENDIAN );
    }

    /**
     * The host side makes a BitmapData of the given size, all pixels transparent black.
     */
    public static FREBitmapData newBitmapData( int width, int height )
    {
        return new FREBitmapData( width, height );
    }

    public void acquire()
    {
        _acquired = true;
    }

    public void release()
    {
        _acquired = false;
    }

    public int getWidth()
    {
        return _width;
    }

    public int getHeight()
    {
        return _height;
    }

    /**
     * Pixels per row.
     */
    public int getLineStride32()
    {
        return _width;
    }

    public ByteBuffer getBits()
    {
        if (!_acquired)
        {
            throw new IllegalStateException( "BitmapData not acquired" );
        }
        _bits.rewind();
        return _bits;
    }
}
