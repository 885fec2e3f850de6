package com.dravalix.ane.function;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.dravalix.ane.BluetoothLEContext;

public class Connect implements FREFunction {

	@Override
	public FREObject call(FREContext ctx, FREObject[] args) {
		
		try {
			
			String addressString = args[0].getAsString();
			BluetoothLEContext blec = BluetoothLEContext.getInstance();
			return FREObject.newObject(blec.connect(addressString, false));
			
		}
		//exception thrown
		catch (Exception e) {
			//return null object - will convert to null on the AS side
	        return null;
		}
	}
}
