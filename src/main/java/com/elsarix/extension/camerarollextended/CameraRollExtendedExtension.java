/*
 * Entry point AIR uses to build this extension's context; each createContext call replaces the
 * shared static context with a new one, whatever type is passed, and dispose clears it.
 */
package com.elsarix.extension.camerarollextended;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class CameraRollExtendedExtension implements FREExtension
{
	
	@Override
	public FREContext createContext( String type )
	{
		CameraRollExtended.context = new CameraRollExtendedContext();
		return (FREContext) CameraRollExtended.context;
	}


	@Override
	public void dispose()
	{
		CameraRollExtended.context = null;
	}


	@Override
	public void initialize()
	{
	}

}
