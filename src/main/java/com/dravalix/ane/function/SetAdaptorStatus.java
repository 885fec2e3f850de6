package com.dravalix.ane.function;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.dravalix.ane.BluetoothLEContext;

public class SetAdaptorStatus implements FREFunction {

	@Override
	public FREObject call(FREContext ctx, FREObject[] args) {
		
		try {
			
			boolean state = args[0].getAsBool();
			BluetoothLEContext ctxt = BluetoothLEContext.getInstance();
			return FREObject.newObject(ctxt.setBluetooth(state));
			
		}
		//exception thrown
		catch (Exception e) {
			//return null object - will convert to null on the AS side
	        return null;
		}
	}
}
