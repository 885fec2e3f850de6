/*
 * Mutable holder pairing a BluetoothDevice with an int rssi and a name string.
 */
package com.dravalix.ane.vo;

import android.bluetooth.BluetoothDevice;

public class BluetoothDeviceWithRSSI {
	public BluetoothDevice device;
	public int rssi;
	public String firstDiscoveredName;
}
