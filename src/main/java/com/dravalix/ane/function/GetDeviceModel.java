package com.dravalix.ane.function;

import android.os.Build;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class GetDeviceModel implements FREFunction {

	@Override
	public FREObject call(FREContext ctx, FREObject[] args) {
		
		try {
			String deviceModel = "";
			 
			String manufacturer = Build.MANUFACTURER;
			String model = Build.MODEL;
			if (model.contains(manufacturer)) {
			    deviceModel = model;
			} else {
				deviceModel = manufacturer + " " + model;
			}
			return FREObject.newObject(deviceModel);
		}
		//exception thrown
		catch (Exception e) {
			//return null object - will convert to null on the AS side
	        return null;
		}
	}
}
