/*
 * Wraps the RootBeer library's root detection for the extension. The constructor stores an
 * extension context, and isRooted builds a new RootBeer from that context's activity on each call
 * and returns its verdict. Any exception goes to Errors.handleException and is reported as not
 * rooted. dispose does nothing.
 */
package com.elsarix.extension.rootchecker.controller;

import com.elsarix.core.ActivityStateListener;
import com.elsarix.core.utils.IExtensionContext;
import com.elsarix.extension.rootchecker.utils.Errors;
import com.scottyab.rootbeer.RootBeer;

public class RootCheckerController
        extends ActivityStateListener
{
    public static final String TAG			= "RootCheckerController";

    ///////////////////////////////////////////////////////////////////////
    //
    // VARIABLES
    //
    ///////////////////////////////////////////////////////////////////////

    private IExtensionContext _extContext;


    ///////////////////////////////////////////////////////////////////////
    //
    // CONSTRUCTOR
    //
    ///////////////////////////////////////////////////////////////////////

    public RootCheckerController( IExtensionContext ctx )
    {
        super();
        this._extContext = ctx;
    }


    public void dispose()
    {
    }


    ///////////////////////////////////////////////////////////////////////
    //
    // PUBLIC INTERFACE
    //
    ///////////////////////////////////////////////////////////////////////


    public boolean isRooted()
    {
        try
        {
            RootBeer rootbeer = new RootBeer( this._extContext.getActivity() );
            return rootbeer.isRooted();
        }
        catch (Exception e)
        {
            Errors.handleException( e );
        }
        // Reached only after an exception, so a failed check reads the same as a device judged not
        // rooted.
        return false;
    }

}
