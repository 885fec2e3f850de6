/*
 * A native function that tells the shared BluetoothLEContext to stop scanning, ignores its
 * arguments and always returns null.
 */
package com.dravalix.ane.function;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.dravalix.ane.BluetoothLEContext;

public class StopScan implements FREFunction {

	@Override
	public FREObject call(FREContext ctx, FREObject[] args) {
		BluetoothLEContext scanner = BluetoothLEContext.getInstance();
		scanner.stopScan();
		return null;
	}
	
}
