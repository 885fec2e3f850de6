// Stand-in of the Adobe AIR runtime (no registry serves it): only what this project calls.
package com.adobe.fre;

/**
 * The initializer of a native extension: the runtime instantiates it, calls initialize(), then
 * createContext() for each ExtensionContext of the app.
 */
public interface FREExtension
{
    void initialize();

    FREContext createContext( String contextType );

    void dispose();
}
