// Stand-in of the Adobe AIR runtime (no registry serves it): only what this project calls.
package com.adobe.fre;

/**
 * Thrown when an FREObject is used outside the thread of the runtime's call.
 */
public class FREWrongThreadException extends Exception
{
    public FREWrongThreadException()
    {
        super();
    }
}
