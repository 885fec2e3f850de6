/*
 * Writes a hex value to a GATT characteristic of the current client, with args in the order
 * service UUID, characteristic UUID and hex string. It returns true only when both exist and
 * writeCharacteristic accepts the write, and false for an unknown UUID. A malformed UUID, a
 * missing argument or an absent client throws, which the catch turns into an error event.
 */
package com.dravalix.ane.function;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.dravalix.ane.BluetoothLEContext;

import java.util.UUID;

public class WriteCharacteristic implements FREFunction {

	@Override
	public FREObject call(FREContext ctx, FREObject[] args) {
		
		try {
			BluetoothLEContext bluetoothContext = BluetoothLEContext.getInstance();
			boolean isSuccess = false;
			BluetoothGattService service = bluetoothContext.getBluetoothGatt().getService(UUID.fromString(args[0].getAsString()));
			
			if (service != null) {
			    BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(args[1].getAsString()));
			    if (characteristic != null) {
			        // Mixed-case hex is accepted: "0aFF10" becomes 0x0A, 0xFF, 0x10, as the tests
			        // check.
			        characteristic.setValue(BluetoothLEContext.hexStringToByteArray(args[2].getAsString()));
			        isSuccess = BluetoothLEContext.getInstance().getBluetoothGatt().writeCharacteristic(characteristic);
			    }
			}
			return FREObject.newObject(isSuccess);
		}
		//exception thrown
		catch (Exception e) {
			//return null object - will convert to null on the AS side
			ctx.dispatchStatusEventAsync("error", e.getMessage().toString());
	        return null;
		}
	}
}
