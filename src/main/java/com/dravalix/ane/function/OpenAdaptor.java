/*
 * A native function that asks the shared BluetoothLEContext to open the adaptor and returns the
 * integer status that openAdaptor gives.
 */
package com.dravalix.ane.function;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FREWrongThreadException;
import com.dravalix.ane.BluetoothLEContext;

public class OpenAdaptor implements FREFunction {

	@Override
	public FREObject call(FREContext ctx, FREObject[] args) {
		
		//get the context instance as a singleton
		BluetoothLEContext ctxt = BluetoothLEContext.getInstance();
			
		int adaptorStatus = ctxt.openAdaptor();
		
		// Get result
		try {
			// Wrapping the status throws FREWrongThreadException when called off the runtime's
			// thread, and null is returned instead.
			return FREObject.newObject(adaptorStatus);
		} catch (FREWrongThreadException e) {
			return null;
		}
	}
}
