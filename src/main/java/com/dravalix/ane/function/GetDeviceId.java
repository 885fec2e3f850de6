package com.dravalix.ane.function;

import android.app.Activity;
import android.provider.Settings.Secure;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class GetDeviceId implements FREFunction {

	@Override
	public FREObject call(FREContext ctx, FREObject[] args) {
		
		try {
			Activity act = ctx.getActivity();
			String deviceId =  Secure.getString(act.getContentResolver(), Secure.ANDROID_ID);
			return FREObject.newObject(deviceId);
		}
		//exception thrown
		catch (Exception e) {
			//return null object - will convert to null on the AS side
	        return null;
		}
	}
}
