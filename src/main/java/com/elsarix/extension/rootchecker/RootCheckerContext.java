/*
 * Maps four ActionScript function names to their function objects, creates the controller on first
 * use and drops it on dispose. It also forwards events as async status events. Every getFunctions
 * call builds a new map holding new function objects.
 */
package com.elsarix.extension.rootchecker;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.rootchecker.controller.RootCheckerController;
import com.elsarix.extension.rootchecker.functions.ImplementationFunction;
import com.elsarix.extension.rootchecker.functions.IsRootedFunction;
import com.elsarix.extension.rootchecker.functions.IsSupportedFunction;
import com.elsarix.extension.rootchecker.functions.VersionFunction;

import java.util.HashMap;
import java.util.Map;

public class RootCheckerContext extends FREContext implements IExtensionContext
{
	private RootCheckerController _controller = null;


	@Override
	public void dispose()
	{
		if (_controller != null)
		{
			_controller.dispose();
			_controller = null;
		}
	}


	@Override
	public Map<String, FREFunction> getFunctions()
	{
		Map<String, FREFunction> functions = new HashMap<String, FREFunction>();

		functions.put( "isSupported",    new IsSupportedFunction() );
		functions.put( "version",        new VersionFunction() );
		functions.put( "implementation", new ImplementationFunction() );
		functions.put( "isRooted",       new IsRootedFunction() );

		return functions;
	}


	/**
	 * The controller is created lazily, so a call after dispose builds a fresh one that reports
	 * back through this context.
	 */
	public RootCheckerController controller()
	{
		if (_controller == null)
		{
			_controller = new RootCheckerController( this );
		}
		return _controller;
	}


	//
	//	IExtensionContext
	//

	@Override
	public void dispatchEvent( String code, String data )
	{
		try
		{
			// A failing dispatch is caught and ignored, so sending an event never throws to the
			// caller.
			dispatchStatusEventAsync( code, data );
		}
		catch (Exception e)
		{
		}
	}

}
