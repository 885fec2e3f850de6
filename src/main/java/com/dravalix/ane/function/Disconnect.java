/*
 * A native function that tells the shared BluetoothLEContext singleton to disconnect and close,
 * then returns null without reading any arguments.
 */
package com.dravalix.ane.function;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.dravalix.ane.BluetoothLEContext;

public class Disconnect implements FREFunction {

	@Override
	public FREObject call(FREContext ctx, FREObject[] args) {
		BluetoothLEContext blec = BluetoothLEContext.getInstance();
		blec.disconnectAndClose();
		return null;
	}
	
}
