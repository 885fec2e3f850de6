package com.dravalix.ane.function;

import android.os.Build;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class GetDeviceOsVersion implements FREFunction {

	@Override
	public FREObject call(FREContext ctx, FREObject[] args) {
		
		try {
			String deviceOsVersion = Integer.toString(Build.VERSION.SDK_INT)+" "+Build.VERSION.RELEASE;
			return FREObject.newObject(deviceOsVersion);
		}
		//exception thrown
		catch (Exception e) {
			//return null object - will convert to null on the AS side
	        return null;
		}
	}
}
