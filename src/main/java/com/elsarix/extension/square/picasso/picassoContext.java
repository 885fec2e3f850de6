package com.elsarix.extension.square.picasso;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

/**
 * The extension ships the Picasso library to the app and registers no function.
 */
public class picassoContext extends FREContext
{
	@Override
	public void dispose( )
	{
	}

	@Override
	public Map<String, FREFunction> getFunctions( )
	{
		return new HashMap<String, FREFunction>( );
	}
}
