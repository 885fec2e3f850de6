/*
 * A native function that forwards a data string (args[0]) and a reboot-expected flag (args[1]) to
 * the shared context's writeOtaData. It returns null either way, and failures surface only as an
 * 'error' status event carrying the exception text.
 */
package com.dravalix.ane.function;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.dravalix.ane.BluetoothLEContext;

public class WriteOTAData implements FREFunction {

	@Override
	public FREObject call(FREContext ctx, FREObject[] args) {
		
		try {
			String data = args[0].getAsString();
			boolean expectingRebootAfterOtaWriteComplete = args[1].getAsBool();
			
			BluetoothLEContext.getInstance().writeOtaData(data, expectingRebootAfterOtaWriteComplete);
		}
		//exception thrown
		catch (Exception e) {
			ctx.dispatchStatusEventAsync("error", e.toString());
	        return null;
		}
		
		return null;
	}
}
