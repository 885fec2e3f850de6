// Stand-in of the Adobe AIR runtime (no registry serves it): only what this project calls.
package com.adobe.fre;

/**
 * A native function that the runtime calls by the name its context registers.
 */
public interface FREFunction
{
    FREObject call( FREContext context, FREObject[] args );
}
