// Stand-in of the Adobe AIR runtime (no registry serves it): only what this project calls.
package com.adobe.fre;

import java.util.HashMap;
import java.util.Map;

/**
 * An ActionScript value: a String, int, Boolean or Number, or an Object with named properties.
 * The host side makes an Object with new FREObject() and setProperty, as the app would pass one.
 */
public class FREObject
{
    private final Object _value;
    private final Map<String, FREObject> _properties = new HashMap<String, FREObject>();

    public FREObject()
    {
        this( null );
    }

    protected FREObject( Object value )
    {
        _value = value;
    }

    public static FREObject newObject( String value ) throws FREWrongThreadException
    {
        return new FREObject( value );
    }

    public static FREObject newObject( int value ) throws FREWrongThreadException
    {
        return new FREObject( value );
    }

    public static FREObject newObject( boolean value ) throws FREWrongThreadException
    {
        return new FREObject( value );
    }

    public static FREObject newObject( double value ) throws FREWrongThreadException
    {
        return new FREObject( value );
    }

    public String getAsString()
    {
        return (String) as( String.class );
    }

    public int getAsInt()
    {
        return ((Number) as( Number.class )).intValue();
    }

    public boolean getAsBool()
    {
        return (Boolean) as( Boolean.class );
    }

    public double getAsDouble()
    {
        return ((Number) as( Number.class )).doubleValue();
    }

    /**
     * @return the property, or null when the object has none of that name
     */
    public FREObject getProperty( String name )
    {
        return _properties.get( name );
    }

    public void setProperty( String name, FREObject value )
    {
        _properties.put( name, value );
    }

    @Override
    public String toString()
    {
        return _properties.isEmpty() ? String.valueOf( _value ) : _properties.toString();
    }

    private Object as( Class<?> type )
    {
        if (!type.isInstance( _value ))
        {
            throw new IllegalStateException( "FREObject holds " + _value + ", not a " + type.getSimpleName() );
        }
        return _value;
    }
}
