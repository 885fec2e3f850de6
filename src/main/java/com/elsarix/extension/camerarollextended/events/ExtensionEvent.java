/*
 * Names the event sent for errors at the extension level.
 */
package com.elsarix.extension.camerarollextended.events;

public class ExtensionEvent 
{
	
	public static String	ERROR		= "extension:error";
	
}
