/*
 * Native function that casts the given FREContext to RootCheckerContext and returns the
 * controller's root check as a boolean FREObject. Any exception, including a failed cast, is
 * passed to Errors without the context, and null is returned.
 */
package com.elsarix.extension.rootchecker.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.rootchecker.RootCheckerContext;
import com.elsarix.extension.rootchecker.utils.Errors;

public class IsRootedFunction
        implements FREFunction
{

    @Override
    public FREObject call( FREContext context, FREObject[] args )
    {
        try
        {
            RootCheckerContext ctx = (RootCheckerContext) context;
            return FREObject.newObject( ctx.controller().isRooted() );
        }
        catch (Exception e)
        {
            Errors.handleException(e);
        }
        return null;
    }


}
