/*
 * Static holder for the extension's identifying strings and for the shared context that the
 * extension sets on creation and clears on dispose.
 */
package com.elsarix.extension.camerarollextended;

import com.elsarix.core.utils.IExtensionContext;

public class CameraRollExtended
{
	public static final String			TAG					= "CameraRollExtended";
	public static String				VERSION        		= "2.0";
	public static String				ID					= "com.elsarix.CameraRollExtended";
	public static String				IMPLEMENTATION		= "Android";

	public static IExtensionContext		context;

}
