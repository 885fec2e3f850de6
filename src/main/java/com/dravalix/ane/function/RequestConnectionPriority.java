package com.dravalix.ane.function;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.dravalix.ane.BluetoothLEContext;

public class RequestConnectionPriority implements FREFunction {

	@Override
	public FREObject call(FREContext ctx, FREObject[] args) {
		
		try {
			
			int priority = args[0].getAsInt();
			BluetoothLEContext.getInstance().requestConnectionPriority(priority);
			
		}
		//exception thrown
		catch (Exception e) {
			//return null object - will convert to null on the AS side
	        return null;
		}
		
		finally {
			
			return null;
		}
	}
}
