/*
 * Native function returning the fixed version string "1.0" as an FREObject; if creating it throws,
 * the exception goes to Errors.handleException with the context and null is returned.
 */
package com.elsarix.extension.rootchecker.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.rootchecker.utils.Errors;

public class VersionFunction
        implements FREFunction
{

    @Override
    public FREObject call( FREContext context, FREObject[] args )
    {
        try
        {
            return FREObject.newObject( "1.0" );
        }
        catch (Exception e)
        {
            Errors.handleException( context, e );
        }
        return null;
    }


}
