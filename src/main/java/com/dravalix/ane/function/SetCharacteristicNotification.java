/*
 * A native function that turns notifications for one characteristic on or off on the shared GATT
 * connection, using the service UUID in args[0], the characteristic UUID in args[1] and the flag
 * in args[2]. It first changes local delivery, then writes the matching enable or disable value
 * into the characteristic's descriptor. It returns true only when both requests are accepted.
 */
package com.dravalix.ane.function;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.dravalix.ane.BluetoothLEContext;

import java.util.UUID;

public class SetCharacteristicNotification implements FREFunction {
	
	/**
	 * If a characteristic has no descriptor with this UUID, the call reports false even though
	 * local delivery has already been changed.
	 */
	protected static final UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	@Override
	public FREObject call(FREContext ctx, FREObject[] args) {
		
		try {
			BluetoothLEContext bluetoothContext = BluetoothLEContext.getInstance();
			BluetoothGattService service = bluetoothContext.getBluetoothGatt().getService(UUID.fromString(args[0].getAsString()));
			boolean isSuccess = false;
			
			
			if (service != null) {
			    BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(args[1].getAsString()));
			    if (characteristic != null) {
			    	
			        isSuccess = BluetoothLEContext.getInstance().getBluetoothGatt().setCharacteristicNotification(characteristic, args[2].getAsBool());
			        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
			        if (descriptor != null) {
			            descriptor.setValue(args[2].getAsBool() ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			            // &= keeps an earlier false, but the write is still issued. Its result
			            // only means the write was queued, not that it completed.
			            isSuccess &= BluetoothLEContext.getInstance().getBluetoothGatt().writeDescriptor(descriptor);
			        } else {
			            isSuccess = false;
			        }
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
