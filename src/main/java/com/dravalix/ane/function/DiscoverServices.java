package com.dravalix.ane.function;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.dravalix.ane.BluetoothLEContext;

public class DiscoverServices implements FREFunction {

	@Override
	public FREObject call(FREContext ctx, FREObject[] args) {
		
		try {
			
			BluetoothLEContext blec = BluetoothLEContext.getInstance();
			return FREObject.newObject(blec.getBluetoothGatt().discoverServices());
			
		}
		//exception thrown
		catch (Exception e) {
			//return null object - will convert to null on the AS side
	        return null;
		}
	}
}
