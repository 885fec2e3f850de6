/*
 * Reports support without touching the controller or v. From Android M (API 23) onward it answers
 * true, and on older versions it answers whether the package manager shows READ_EXTERNAL_STORAGE
 * granted to this app.
 */
package com.elsarix.extension.camerarollextended.functions;

import android.content.pm.PackageManager;
import android.os.Build;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.camerarollextended.utils.Errors;

public class IsSupportedFunction implements FREFunction
{
	static public String TAG = IsSupportedFunction.class.getSimpleName();
	
    @Override
    public FREObject call(FREContext context, FREObject[] args)
    {
        try
        {
			// On M and later, true is returned without checking the permission at all.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				return FREObject.newObject( true );
			}
			else {
				return FREObject.newObject(
						context.getActivity().getPackageManager().checkPermission( "android.permission.READ_EXTERNAL_STORAGE", context.getActivity().getPackageName() ) == PackageManager.PERMISSION_GRANTED
				);
			}
        }
        catch (Exception e)
        {
        	Errors.handleException(context, e);
        }
        return null;
    }

}
