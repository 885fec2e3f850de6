/*
 * Creates a RootCheckerContext on each createContext call and keeps the latest one in a static
 * field. dispose clears the field to null, and initialize does nothing.
 */
package com.elsarix.extension.rootchecker;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class RootCheckerExtension implements FREExtension 
{
    public static String ID = "com.elsarix.RootChecker";
    
    
	public static RootCheckerContext         context;

	
	
	@Override
	public void initialize() 
	{
	}
	
	
	@Override
	public FREContext createContext( String extId )
	{
		// Each call replaces the earlier context, whatever extId is.
		context = new RootCheckerContext();
		return context;
	}

	
	@Override
	public void dispose() 
	{
		context = null;
	}	
}
