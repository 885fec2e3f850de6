package com.elsarix.core.utils;

import android.os.Bundle;

public class DebugUtil
{

    /**
     * @return the bundle's keys and values as "{key=value, ...}", or "null" for no bundle
     */
    public static String bundleToString( Bundle bundle )
    {
        if (bundle == null)
        {
            return "null";
        }
        StringBuilder text = new StringBuilder( "{" );
        for (String key : bundle.keySet())
        {
            if (text.length() > 1) text.append( ", " );
            text.append( key ).append( "=" ).append( bundle.get( key ) );
        }
        return text.append( "}" ).toString();
    }

}
