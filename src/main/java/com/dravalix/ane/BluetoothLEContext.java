/*
 * Exposes Android Bluetooth LE scanning, GATT connection, characteristic reads and writes, and a
 * block-by-block image upload to an Adobe AIR native extension. Every outcome is reported as an
 * asynchronous status event: the first argument names the event and the second carries text or
 * JSON. A caller must run initialise, which creates mHandler and registers the adapter-state
 * receiver, and then openAdaptor, which stores the adapter, before it scans or connects. Scan
 * callbacks feed processScan, and one shared BluetoothGatt is driven by connect and mGattCallback.
 * Failed connects are retried, repeated status-133 failures make mReceiver switch the adapter off
 * and on before reconnecting, and the OTA upload advances one 20-byte packet per device
 * notification.
 */
package com.dravalix.ane;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.SparseArray;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.dravalix.ane.function.CloseAdaptor;
import com.dravalix.ane.function.Connect;
import com.dravalix.ane.function.Disconnect;
import com.dravalix.ane.function.DiscoverServices;
import com.dravalix.ane.function.GetDeviceId;
import com.dravalix.ane.function.GetDeviceModel;
import com.dravalix.ane.function.GetDeviceOsVersion;
import com.dravalix.ane.function.Init;
import com.dravalix.ane.function.MoveAppToBackground;
import com.dravalix.ane.function.OpenAdaptor;
import com.dravalix.ane.function.ReadCharacteristic;
import com.dravalix.ane.function.RequestConnectionPriority;
import com.dravalix.ane.function.SetAdaptorStatus;
import com.dravalix.ane.function.SetCharacteristicNotification;
import com.dravalix.ane.function.StartScan;
import com.dravalix.ane.function.StopScan;
import com.dravalix.ane.function.WriteCharacteristic;
import com.dravalix.ane.function.WriteOTAData;
import com.dravalix.ane.vo.BluetoothDeviceWithRSSI;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds all scan, connection and upload state in fields of one object, so the scanner callbacks,
 * the GATT callback and the adapter receiver all read and change the same values.
 */
public class BluetoothLEContext extends FREContext {
    private static final String TAG = "BluetoothLEContext";
    /**
     * Created when the class loads. The callbacks and the outside functions reach the shared state
     * and send their events through this instance.
     */
    private static final BluetoothLEContext instance = new BluetoothLEContext();

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mLeScanner;
    /**
     * Only one GATT connection is held at a time. connect closes any previous one, and the
     * disconnect and retry paths close it and set it back to null.
     */
    private BluetoothGatt mBluetoothGatt = null;

    /**
     * Replaced by a new empty list on each startScan. It grows only while duplicates are
     * suppressed, and then holds one entry per address and name pair first seen.
     */
    private ArrayList<BluetoothDeviceWithRSSI> mDiscoveredLeDevices;

    // Constants for the state machine which handles getting out of the BT 133 error
    // DEVICE_STATE is for the Gatt connection
    private static final int DEVICE_STATE_DISCONNECTED = 0;
    private static final int DEVICE_STATE_CONNECTING = 1;
    private static final int DEVICE_STATE_CONNECTED = 2;
    private static final int DEVICE_STATE_CONNECTION_FAIL = 3;
    private static final int DEVICE_STATE_SERVICE_DISCOVERY_SUCCESS = 4;
    private static final int DEVICE_STATE_SERVICE_DISCOVERY_FAIL = 5;
    /**
     * connect sets this to CONNECTING. The disconnect handler then uses it to tell a failed
     * connection attempt, which may be retried, from the loss of an established link.
     */
    private int mDeviceState = DEVICE_STATE_DISCONNECTED;
    // 0 -> normal
    // 1 -> waiting for adaptor change (for reset)
    private static final int MASTER_STATE_NORMAL = 0;
    private static final int MASTER_STATE_TURNING_OFF_BLUETOOTH = 1;
    private static final int MASTER_STATE_TURNING_ON_BLUETOOTH = 2;
    /**
     * Drives the adapter reset cycle: NORMAL, then TURNING_OFF when a reset is started, then
     * TURNING_ON once the receiver sees STATE_OFF, then NORMAL again at STATE_ON, followed by a
     * reconnect.
     */
    private int mMasterState = MASTER_STATE_NORMAL;
    /**
     * Automatic reconnects made so far for the current attempt. It is reset to 0 only by a connect
     * call whose isReconnect flag is false, and at most 3 retries are made.
     */
    private int mReconnectRetries;
    /**
     * Counts disconnects with status 133 during connecting. It is reset to 0 only when the adapter
     * comes back on after a reset, so failures add up across separate connect calls.
     */
    private int mSuspectedBluetoothCrashCount = 0;
    /**
     * Time of the last adapter reset, in epoch milliseconds. Its starting value of 0 lets the
     * first reset pass the 120-second spacing check.
     */
    private long mLastBTResetTime = 0;
    /**
     * A reset is considered only once the counter goes above this value, that is from the fifth
     * status-133 failure onward.
     */
    private static final int SUSPECTED_BLUETOOTH_CRASH_MIN = 4;
    public static final int MIN_RSSI_FOR_FAULTY_BLUETOOTH_DETECT = -70;

    /**
     * When false, processScan drops results already seen with the same address and name; when
     * true, every result is sent on and nothing is stored.
     */
    private boolean mReportDuplicates;
    /**
     * Results from the Lollipop-and-up scanner are processed only while this is true; stopScan and
     * disconnectAndClose clear it.
     */
    private boolean mIsScanning;
    /**
     * Address saved when an adapter reset starts, so the receiver can reconnect to it once the
     * adapter is back on.
     */
    private String mReconnectAddress;
    /**
     * Created in initialise and used for the delayed scanStopped event and for delayed reconnects,
     * so those paths need initialise to have run first.
     */
    public Handler mHandler;

    // Adaptor status
    public static final int ADAPTOR_STATUS_NOT_FOUND = 1;
    /**
     * Status codes returned by initialise and openAdaptor for the AIR side to act on.
     */
    public static final int ADAPTOR_STATUS_OPEN = 2;
    public static final int ADAPTOR_STATUS_CLOSED = 3;
    public static final int ADAPTOR_STATUS_NOT_ENABLED = 4;
    public static final int ADAPTOR_STATUS_LE_NOT_SUPPORTED = 5;

    // Constants for writing the OTA data
    public static String OTA_SERVICE_UUID = "8A97F7C0-8506-11E3-BAA7-0800200C9A66";
    public static String NEW_IMAGE_CONTENT_CHARACTERISTIC_UUID = "2691AA80-8508-11E3-BAA7-0800200C9A66";
    public static String EXPECTED_IMAGE_SEQ_NUMBER_CHARACTERISTIC_UUID = "2BDC5760-8508-11E3-BAA7-0800200C9A66";
    protected static final UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID = UUID
            .fromString("00002902-0000-1000-8000-00805f9b34fb");
    protected static final int WRITE_OTA_STATE_IDLE = 1;
    protected static final int WRITE_OTA_STATE_SET_NOTIFICATION = 2;
    protected static final int WRITE_OTA_STATE_WRITING_DATA = 3;
    protected BluetoothGattService mOtaService;

    /**
     * Upload phases: writeOtaData sets SET_NOTIFICATION, onDescriptorWrite moves it to
     * WRITING_DATA, and it returns to IDLE on completion, on error, or on any connect call. While
     * it is WRITING_DATA, the read and write callbacks send no events.
     */
    protected int currentWriteOtaState = WRITE_OTA_STATE_IDLE;
    /**
     * When true, the upload counts as complete as soon as the last packet is sent, without waiting
     * for the device to confirm the final block.
     */
    protected boolean expectingRebootAfterOtaWriteComplete;
    /**
     * Index of the next byte of otaWriteData to copy into a packet; it moves forward 16 bytes per
     * block.
     */
    protected int otaWritePosition;
    /**
     * Starts at -1, and each device notification adds one before the number is compared with the
     * block the device reports.
     */
    protected int currOtaBlockNumber;
    protected int totalOtaBlockCount;
    protected byte[] otaWriteData;
    /**
     * Highest percentage reported so far, so progress events are only sent when the value goes up.
     */
    protected int otaWriteProgress;
    protected BluetoothGattCharacteristic newImageContentCharacteristic, newImageSeqNumberCharacteristic;


    @Override
    public void dispose() {
        // Unregisters the adapter-state receiver and clears the saved context, so a later
        // initialise registers it again.
        if (mReceiverContext != null) {
            mReceiverContext.unregisterReceiver(mReceiver);
            mReceiverContext = null;
        }
    }

    @Override
    public Map<String, FREFunction> getFunctions() {
        // A new map is built on each call. Its keys are the names the AIR side uses to call each
        // native function.
        Map<String, FREFunction> functionMap = new HashMap<String, FREFunction>();
        functionMap.put("Init", new Init());
        functionMap.put("StartScan", new StartScan());
        functionMap.put("Connect", new Connect());
        functionMap.put("Disconnect", new Disconnect());
        functionMap.put("StopScan", new StopScan());
        functionMap.put("DiscoverServices", new DiscoverServices());
        functionMap.put("ReadCharacteristic", new ReadCharacteristic());
        functionMap.put("WriteCharacteristic", new WriteCharacteristic());
        functionMap.put("SetCharacteristicNotification", new SetCharacteristicNotification());
        functionMap.put("OpenAdaptor", new OpenAdaptor());
        functionMap.put("SetAdaptorStatus", new SetAdaptorStatus());
        functionMap.put("GetDeviceId", new GetDeviceId());
        functionMap.put("CloseAdaptor", new CloseAdaptor());
        functionMap.put("GetDeviceModel", new GetDeviceModel());
        functionMap.put("MoveAppToBackground", new MoveAppToBackground());
        functionMap.put("GetDeviceOsVersion", new GetDeviceOsVersion());
        functionMap.put("RequestConnectionPriority", new RequestConnectionPriority());
        functionMap.put("WriteOTAData", new WriteOTAData());

        return functionMap;
    }


    public static BluetoothLEContext getInstance() {
        return instance;
    }

    /**
     * Stored only by openAdaptor when the adapter is enabled. Scanning and connecting use this
     * field and fail while it is still null.
     */
    public void setAdapter(BluetoothAdapter bluetoothAdapter) {
        this.mBluetoothAdapter = bluetoothAdapter;
    }

    public BluetoothGatt getBluetoothGatt() {
        return mBluetoothGatt;
    }

    /**
     * Returns the live list that processScan adds to, not a copy.
     */
    public ArrayList<BluetoothDeviceWithRSSI> getDiscoveredLeDevices() {
        return mDiscoveredLeDevices;
    }

    /**
     * Only one of these two callbacks is created, depending on the SDK level, and the same one
     * must be passed to both the start and the stop scan calls.
     */
    private BluetoothAdapter.LeScanCallback mOldLeScanCallback;
    private ScanCallback mNewLeScanCallback;
    /**
     * Context the receiver was registered with. It is compared in initialise to avoid registering
     * twice and cleared in dispose.
     */
    private Context mReceiverContext;

    /**
     * Init ANE and register receiver.
     * @return ADAPTOR_STATUS_CLOSED (3) or ADAPTOR_STATUS_LE_NOT_SUPPORTED (5)
     */
    public int initialise()  {
        Context context = this.getActivity().getApplicationContext();
        // A Handler created with no arguments uses the looper of the calling thread, so delayed
        // events and reconnects run on that thread.
        this.mHandler = new Handler();
        // Lollipop and up use BluetoothLeScanner, which provides a ScanRecord. Older versions use
        // the adapter's LeScanCallback, which gives only raw bytes and is passed on without a
        // record.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mNewLeScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    // Results can still arrive after stopScan, so they are ignored once the flag
                    // is cleared.
                    if (mIsScanning) {
                        processScan(result.getDevice(), result.getRssi(), result.getScanRecord());
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    // Scan failures are only reported. mIsScanning stays true until stopScan is
                    // called.
                    getInstance().dispatchStatusEventAsync("error", "Scan error:" + errorCode);
                }
            };
        } else {
            mOldLeScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    // No ScanRecord is passed here, so results from older devices carry only
                    // address and RSSI, without name, manufacturer data or raw record.
                    processScan(device, rssi, null);
                }
            };
        }
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Adapter state changes drive the Bluetooth reset cycle in mReceiver, registered once
        // until dispose.
        if (mReceiverContext != context) {
            context.registerReceiver(mReceiver, filter);
            mReceiverContext = context;
        }

        // request BLUETOOTH_SCAN permission if this app is running on Android 12 or up
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Only BLUETOOTH_SCAN is checked, but both scan and connect permissions are requested
            // together with request code 1. The call does not wait for the user's answer.
            if (this.getActivity().getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
                    != PackageManager.PERMISSION_GRANTED) {
                this.getActivity().requestPermissions(new String[]{
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT
                }, 1);
            }
        }

        // Returns CLOSED when the device supports LE at all. The adapter is not opened here;
        // openAdaptor does that.
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return ADAPTOR_STATUS_CLOSED;
        } else {
            return ADAPTOR_STATUS_LE_NOT_SUPPORTED;
        }
    }

    /**
     * Open BLE adaptor.
     *
     * @return Adaptor status code.
     */
    public int openAdaptor() {
        // Gets the adapter from the system service each time, so it also picks up an adapter that
        // was enabled after initialise.
        BluetoothAdapter bluetoothAdapter = ((BluetoothManager) this.getActivity().getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (bluetoothAdapter == null) {
            return ADAPTOR_STATUS_NOT_FOUND;
        } else {
            try {
                // The adapter is stored only when it is enabled. A disabled adapter returns
                // NOT_ENABLED and leaves the field unchanged.
                if (bluetoothAdapter.isEnabled()) {
                    getInstance().setAdapter(bluetoothAdapter);
                    return ADAPTOR_STATUS_OPEN;
                } else {
                    return ADAPTOR_STATUS_NOT_ENABLED;
                }
            } catch (Exception e) {
                // Any failure while querying the adapter is reported as an error event and returns
                // NOT_FOUND.
                dispatchStatusEventAsync("error", e.getMessage().toString());
                return ADAPTOR_STATUS_NOT_FOUND;
            }
        }
    }

    /**
     * Scan BLE devices
     *
     * @param reportDuplicates True to report a device every time it is seen.
     * @return True if scanning was started.
     */
    public boolean startScan(boolean reportDuplicates) {
        try {
            // A new list means deduplication starts fresh for each scan.
            mDiscoveredLeDevices = new ArrayList<>();
            // Set before the scanner starts so that early results are not dropped by the
            // mIsScanning check in the callback.
            mIsScanning = true;
            mReportDuplicates = reportDuplicates;
            getInstance().dispatchStatusEventAsync("info", "Start scan");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
                if (mLeScanner == null) {
                    mIsScanning = false;
                    dispatchStatusEventAsync("error", "Scanning could not be started.  Scanner not found");
                    return false;
                } else {
                    // Low-latency mode with an empty filter list scans for all advertising devices
                    // as fast as the platform allows.
                    ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
                    ArrayList<ScanFilter> filters = new ArrayList<>();
                    mLeScanner.startScan(filters, settings, mNewLeScanCallback);
                    return true;
                }
            } else {
                // On older versions the result of startLeScan is returned directly. mIsScanning
                // stays true even if this returns false.
                return mBluetoothAdapter.startLeScan(mOldLeScanCallback);
            }
        } catch (Exception e) {
            // Covers a null mBluetoothAdapter, meaning openAdaptor was not run or found the
            // adapter disabled, as well as errors from the scanner.
            mIsScanning = false;
            dispatchStatusEventAsync("error", e.getMessage().toString());
            return false;
        }
    }

    /**
     * Stop scan BLE devices
     */
    public void stopScan() {
        // Cleared first so that Lollipop-and-up results still arriving are ignored at once.
        mIsScanning = false;
        getInstance().dispatchStatusEventAsync("info", "Stop scan");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mLeScanner != null)
                mLeScanner.stopScan(mNewLeScanCallback);
        } else {
            mBluetoothAdapter.stopLeScan(mOldLeScanCallback);
        }
        // scanStopped is sent 1000 ms after the stop request through mHandler, so initialise must
        // have created the handler.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dispatchStatusEventAsync("scanStopped", "");
            }
        }, 1000);
    }

    /**
     * Connects to a BLE device
     *
     * @param address Address of the BLE to connect.
     * @param isReconnect Flag set to true if there is a reconnect attempt.
     * @return True if the connection attempt was started.
     */
    public boolean connect(String address, boolean isReconnect) {
        // Any upload in progress is dropped, so notifications on the new link are reported as
        // normal characteristicChanged events.
        this.currentWriteOtaState = WRITE_OTA_STATE_IDLE;
        try {
            if (mBluetoothGatt != null) {
                try {
                    // Errors while closing the old connection are ignored so that the new attempt
                    // still goes ahead.
                    mBluetoothGatt.close();
                } catch (Exception e) {}
            }
            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
            final Context applicationContext = this.getActivity().getApplicationContext();
            // Marks the attempt so that a disconnect before success can lead to a retry or to an
            // adapter reset.
            this.mDeviceState = DEVICE_STATE_CONNECTING;
            // Only a fresh connect resets the retry budget; the automatic retries pass true so
            // they keep counting toward the limit of 3.
            if (!isReconnect) {
                this.mReconnectRetries = 0;
            }
            getInstance().dispatchStatusEventAsync("info", "attemptConnect");
            // autoConnect is false, so this is a direct connection attempt. The outcome arrives
            // later in mGattCallback.onConnectionStateChange.
            mBluetoothGatt = device.connectGatt(applicationContext, false, mGattCallback);
            return true;
        } catch (Exception e) {
            // Returns false without an event, for example when the adapter was never stored or
            // getRemoteDevice rejects the address.
            return false;
        }
    }

    /**
     * Disconnects an existing connection or cancels a pending connection
     */
    public void disconnectAndClose() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            return;
        }
        mIsScanning = false;
        // Only asks for a disconnect. The GATT object is closed and set to null when the callback
        // reports STATE_DISCONNECTED.
        mBluetoothGatt.disconnect();
    }

    /**
     * Request a connection parameter update.
     * @param connectionPriority Request a specific connection priority
     */
    public void requestConnectionPriority(int connectionPriority) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Below Lollipop, or without a connection, the request is skipped with no event.
            mBluetoothGatt.requestConnectionPriority(connectionPriority);
        }
    }

    /**
     * Clears the device cache through the hidden BluetoothGatt.refresh method.
     */
    private boolean refreshDeviceCache(BluetoothGatt gatt){
        try {
            // Looks up a public refresh method with no parameters on the GATT object's runtime
            // class through reflection and returns its Boolean result; any failure returns false.
            Method refreshMethod = gatt.getClass().getMethod("refresh", new Class[0]);
            if (refreshMethod != null) {
                return (Boolean) refreshMethod.invoke(gatt, new Object[0]);
            }
        }
        catch (Exception e) {
            return false;
        }
        return false;
    }

    private void processScan(BluetoothDevice device, int rssi, ScanRecord scanRecord) {
        SparseArray manufacturerData = null;
        byte[] rawScanRecord = null;
        String deviceName = null;

        // Name, manufacturer data and raw bytes exist only when a ScanRecord was supplied, which
        // happens only on the Lollipop-and-up path.
        if (scanRecord != null) {
            manufacturerData = scanRecord.getManufacturerSpecificData();
            rawScanRecord = scanRecord.getBytes();
            deviceName = scanRecord.getDeviceName();
            if (deviceName != null) {
                // The advertised name is cut at its first zero byte and stripped to printable
                // ASCII before it is compared or reported.
                deviceName = byteArrayToString(deviceName.getBytes());
            }
        }

        ArrayList<BluetoothDeviceWithRSSI> discoveredDevices = getInstance().getDiscoveredLeDevices();
        // A result is skipped only when both the address and the first name seen match. A device
        // that later advertises another name, or a name where there was none, is reported again
        // and stored again.
        if (!mReportDuplicates) {
            for (BluetoothDeviceWithRSSI deviceWithRssi : discoveredDevices) {
                String discoveredAddress = deviceWithRssi.device.getAddress();
                String discoveredName = deviceWithRssi.firstDiscoveredName;
                if (discoveredAddress.equals(device.getAddress())) {
                    if (areNamesEqual(discoveredName, deviceName)) {
                        return;
                    }
                }
            }
        }

        BluetoothDeviceWithRSSI newDevice = new BluetoothDeviceWithRSSI();
        newDevice.device = device;
        newDevice.rssi = rssi;
        newDevice.firstDiscoveredName = deviceName;
        // With duplicates reported, nothing is stored, so the list stays empty and every result is
        // sent on.
        if (!mReportDuplicates) {
            discoveredDevices.add(newDevice);
        }
        try {
            JSONObject deviceJSON = new JSONObject();
            if (deviceName != null) {
                deviceJSON.put("name", deviceName);
            }
            deviceJSON.put("address", device.getAddress().toString());
            deviceJSON.put("rssi", rssi);
            if (manufacturerData != null && manufacturerData.size() > 0) {
                // Only the first manufacturer entry is sent. The key is written as lowercase hex
                // without padding, so key 255 becomes "ff", and the value is written as uppercase
                // hex.
                deviceJSON.put("manufId", Integer.toHexString(manufacturerData.keyAt(0)));
                deviceJSON.put("manufData", getStringValue((byte[]) manufacturerData.valueAt(0)));
            }
            if (rawScanRecord != null) {
                deviceJSON.put("rawScanRecord", getStringValue(rawScanRecord));
            }
            // The event carries JSON with name (when known), address, rssi and the optional
            // manufacturer and raw-record fields. A JSON error drops the result without an event.
            getInstance().dispatchStatusEventAsync("deviceFound", deviceJSON.toString());
        } catch (Exception e){
        }
    }

    private String byteArrayToString(byte[] source) {
        int length;
        // Finds the first zero byte. For the bytes 'A','B',0,'C' the length stops at 2, so the
        // result is "AB".
        for(length = 0; length < source.length; ++length) {
            if(source[length] == 0) {
                break;
            }
        }
        String stringValue = new String(source, 0, length);
        // Removes every character outside the range 0x20 to 0x7E, for example control characters
        // or accented letters.
        return stringValue.replaceAll("[^\\x20-\\x7E]","");
    }

    private boolean areNamesEqual(String discoveredName, String newDeviceName) {
        // Two missing names count as equal. Otherwise a null and a non-null name never match, and
        // two non-null names match by equals.
        if (discoveredName == null && newDeviceName == null) return true;
        if (discoveredName != null) {
            return discoveredName.equals(newDeviceName);
        } else {
            return newDeviceName.equals(discoveredName);
        }
    }

    public boolean setBluetooth(boolean enable) {
        // Uses the default adapter rather than the stored one. It returns true when the adapter is
        // already in the requested state, and otherwise returns whether the enable or disable
        // request was accepted.
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean isEnabled = defaultAdapter.isEnabled();
        if (enable && !isEnabled) {
            return defaultAdapter.enable();
        } else if (!enable && isEnabled) {
            return defaultAdapter.disable();
        }
        // No need to change bluetooth state
        return true;
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // BluetoothAdapter.ERROR is used when the extra is missing, and it matches none of
                // the cases below.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        // The adapter is switched back on only when this code turned it off for a
                        // reset. An off state caused by the user leaves it off.
                        if (mMasterState == MASTER_STATE_TURNING_OFF_BLUETOOTH) {
                            mMasterState = MASTER_STATE_TURNING_ON_BLUETOOTH;
                            getInstance().dispatchStatusEventAsync("info", "Turning on Bluetooth");
                            setBluetooth(true);
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        if (mMasterState == MASTER_STATE_TURNING_OFF_BLUETOOTH) {
                            getInstance().dispatchStatusEventAsync("info", "BT Reset Turning off Bluetooth");
                        } else {
                            getInstance().dispatchStatusEventAsync("info", "Turning off Bluetooth");
                        }
                        break;
                    case BluetoothAdapter.STATE_ON:
                        // Opens the adapter if it was never stored, for example when Bluetooth was
                        // off when the app started.
                        if (mBluetoothAdapter == null) {
                            openAdaptor();
                        }
                        getInstance().dispatchStatusEventAsync("info", "Bluetooth turned on");
                        // Completes a reset cycle: the state returns to normal, the failure
                        // counter is cleared, and the saved address is connected again as a fresh
                        // attempt with a full retry budget.
                        if (mMasterState == MASTER_STATE_TURNING_ON_BLUETOOTH) {
                            mMasterState = MASTER_STATE_NORMAL;
                            mSuspectedBluetoothCrashCount = 0;
                            getInstance().dispatchStatusEventAsync("info", "Reconnect after BT reset" + mReconnectAddress);
                            connect(mReconnectAddress, false);
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        break;
                }
            }
        }
    };

    // Implements callback methods for GATT events that the app cares about.  For example,
    // connection change and services discovered.
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            getInstance().dispatchStatusEventAsync("connectionStateChange", "status:" + Integer.toString(status) + ", newState:" + Integer.toString(newState));
            // A connected report with status 133 does not count as success. The same GATT object
            // is asked to connect again and no deviceConnected event is sent.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == 133) {
                if (mBluetoothGatt != null) {
                    mBluetoothGatt.connect();
                }
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                // deviceConnected is sent only on the change into the connected state, not on a
                // repeated connected report.
                if (mDeviceState != DEVICE_STATE_CONNECTED) {
                    mDeviceState = DEVICE_STATE_CONNECTED;
                    getInstance().dispatchStatusEventAsync("deviceConnected", "");
                }
                return;
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // if the device was connecting and got disconnected
                // this indicates a bad bluetooth connection

                if (mDeviceState == DEVICE_STATE_CONNECTING) {
                    // Status 133 while connecting counts toward a reset. Up to the fourth failure,
                    // or within 120000 ms of the last reset, the code falls through to the normal
                    // retry logic below.
                    if (status == 133) {
                        getInstance().dispatchStatusEventAsync("info", "Got 133 error while connnecting");
                        // wait 120 secs before resetting BT again
                        int minToReadyToReset = 120000;
                        mSuspectedBluetoothCrashCount++;
                        long currentTime = new Date().getTime();
                        if (mSuspectedBluetoothCrashCount <= SUSPECTED_BLUETOOTH_CRASH_MIN) {
                            // Do nothing
                        } else if (currentTime - minToReadyToReset > mLastBTResetTime) {
                            // From the fifth failure, once more than 120 seconds have passed since
                            // the last reset, the adapter is switched off. The receiver then
                            // switches it back on and reconnects to the address saved here.
                            mLastBTResetTime = currentTime;
                            mDeviceState = DEVICE_STATE_DISCONNECTED;
                            mMasterState = MASTER_STATE_TURNING_OFF_BLUETOOTH;
                            setBluetooth(false);
                            getInstance().dispatchStatusEventAsync("info", "Reset BT");
                            mReconnectAddress = gatt.getDevice().getAddress();
                            return;
                        }
                    }

                    // Up to 3 retries are made, each one second after closing the failed GATT
                    // object. After that the failure is reported as deviceDisconnected.
                    if (mReconnectRetries < 3) {
                        // Attempt to reconnect
                        mReconnectRetries++;
                        // The failed object is closed and the field cleared before the delayed
                        // connect creates a new one.
                        gatt.close();
                        mBluetoothGatt = null;
                        final String address = gatt.getDevice().getAddress();
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                getInstance().dispatchStatusEventAsync("info", "Auto reconnect " + address);
                                connect(address, true);
                            }
                        }, 1000);
                        return;
                    }
                }

                // An established link that drops, or a connect attempt with no retries left, ends
                // here. The GATT object is closed and the AIR side gets deviceDisconnected.
                mDeviceState = DEVICE_STATE_DISCONNECTED;
                gatt.close();
                mBluetoothGatt = null;
                getInstance().dispatchStatusEventAsync("deviceDisconnected", "");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // On success the event carries a JSON array with one object per service, each holding
            // uuid and a characteristics array of uuid, serviceUuid, properties and permissions.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mDeviceState = DEVICE_STATE_SERVICE_DISCOVERY_SUCCESS;
                try {
                    List<BluetoothGattService> services = gatt.getServices();
                    JSONArray array = new JSONArray();
                    for (int i = 0; i < services.size(); i++) {
                        JSONObject deviceJSON = new JSONObject();
                        deviceJSON.put("uuid", services.get(i).getUuid().toString());

                        List<BluetoothGattCharacteristic> characteristics = services.get(i).getCharacteristics();
                        JSONArray characteristicsArray = new JSONArray();
                        for (int j = 0; j < characteristics.size(); j++) {
                            JSONObject characteristicJSON = new JSONObject();
                            characteristicJSON.put("uuid", characteristics.get(j).getUuid().toString());
                            characteristicJSON.put("serviceUuid", services.get(i).getUuid().toString());
                            characteristicJSON.put("properties", characteristics.get(j).getProperties());
                            characteristicJSON.put("permissions", characteristics.get(j).getPermissions());
                            characteristicsArray.put(characteristicJSON);
                        }
                        deviceJSON.put("characteristics", characteristicsArray);
                        array.put(deviceJSON);
                    }
                    getInstance().dispatchStatusEventAsync("serviceDiscoverySuccess", array.toString());
                } catch (Exception e) {
                    getInstance().dispatchStatusEventAsync("error", e.getMessage().toString());
                }
            } else {
                mDeviceState = DEVICE_STATE_SERVICE_DISCOVERY_FAIL;
                getInstance().dispatchStatusEventAsync("serviceDiscoveryFailed", Integer.toString(status));
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            // During an upload every packet write completes here. Those completions are not
            // reported because the device's notifications drive the upload instead.
            if (currentWriteOtaState == WRITE_OTA_STATE_WRITING_DATA) {
                // we will be receiving messages to the otaSequence characteristic during ota data writes
                return;
            }

            if (status == BluetoothGatt.GATT_SUCCESS) {
                getInstance().dispatchStatusEventAsync("writeCharacteristicSuccess", "");
            } else {
                getInstance().dispatchStatusEventAsync("writeCharacteristicFailed", Integer.toString(status));
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            // Reads are also silent during an upload, so read events stop until the upload ends or
            // a new connect resets the state.
            if (currentWriteOtaState == WRITE_OTA_STATE_WRITING_DATA) {
                // we will be receiving messages to the otaSequence characteristic during ota data writes
                return;
            }

            if (status == BluetoothGatt.GATT_SUCCESS) {
                try {
                    JSONObject deviceJSON = new JSONObject();
                    deviceJSON.put("value", getStringValue(characteristic.getValue()));
                    deviceJSON.put("characteristicUuid", characteristic.getUuid().toString());
                    deviceJSON.put("serviceUuid", characteristic.getService().getUuid().toString());
                    getInstance().dispatchStatusEventAsync("readCharacteristicSuccess", deviceJSON.toString());
                } catch (Exception e) {
                    getInstance().dispatchStatusEventAsync("readCharacteristicFailed", "Error creating value object");
                }
            } else {
                getInstance().dispatchStatusEventAsync("readCharacteristicFailed", Integer.toString(status));
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (currentWriteOtaState == WRITE_OTA_STATE_WRITING_DATA) {
                // we will be receiving messages to the otaSequence characteristic during ota data writes
                byte[] value = characteristic.getValue();
                // The notification holds two 16-bit little-endian values: the block number the
                // device expects at offset 0 and a result code at offset 2.
                int currentBlockNumberReportedBTAppLite = _16bitIntFromArray(value, 0);
                int writeResult = _16bitIntFromArray(value, 2);
                currOtaBlockNumber++;
                // After writing block n, the next notification must report result 0 and block n+1
                // to continue. The first notification after notifications are enabled must report
                // block 0, which triggers the first write.
                if (writeResult == 0 && currentBlockNumberReportedBTAppLite == currOtaBlockNumber) {
                    // With 3 blocks, blocks 0, 1 and 2 are written. A notification reporting block
                    // 3 then makes currOtaBlockNumber equal to totalOtaBlockCount, and the upload
                    // is complete.
                    if (currOtaBlockNumber < totalOtaBlockCount) {
                        writeNextOtaBlock();
                    } else {
                        currentWriteOtaState = WRITE_OTA_STATE_IDLE;
                        getInstance().dispatchStatusEventAsync("otaWriteComplete", "");
                    }
                } else {
                    try {
                        // Any non-zero result or unexpected block number ends the upload. The JSON
                        // holds both numbers and the total so the AIR side can see where it
                        // stopped.
                        currentWriteOtaState = WRITE_OTA_STATE_IDLE;
                        JSONObject json = new JSONObject();
                        json.put("writeResult", writeResult);
                        json.put("currBlock", currOtaBlockNumber);
                        json.put("reportedBlock", currentBlockNumberReportedBTAppLite);
                        json.put("totalBlocks", totalOtaBlockCount);
                        getInstance().dispatchStatusEventAsync("otaWriteError", json.toString());
                    } catch (Exception e) {
                        getInstance().dispatchStatusEventAsync("otaWriteError", "{}");
                    }
                }
            } else {
                try {
                    JSONObject deviceJSON = new JSONObject();
                    deviceJSON.put("value", getStringValue(characteristic.getValue()));
                    deviceJSON.put("characteristicUuid", characteristic.getUuid().toString());
                    deviceJSON.put("serviceUuid", characteristic.getService().getUuid().toString());
                    getInstance().dispatchStatusEventAsync("characteristicChanged", deviceJSON.toString());
                } catch (Exception e) {
                    getInstance().dispatchStatusEventAsync("characteristicChangedFailed", "Error creating value object");
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // In upload mode, completion of the notification-descriptor write only moves the state
            // on, without any event. The first packet is sent when the device's first notification
            // arrives.
            if (currentWriteOtaState == WRITE_OTA_STATE_SET_NOTIFICATION) {
                currentWriteOtaState = WRITE_OTA_STATE_WRITING_DATA;
            } else {
                getInstance().dispatchStatusEventAsync("setCharacteristicNotificationSuccess", "");
            }
        }
    };

    public void writeOtaData(String hexData, boolean expectingRebootAfterOtaWriteComplete) {
        // Set before the descriptor write so that its completion callback knows it belongs to the
        // upload and not to SetCharacteristicNotification.
        currentWriteOtaState = WRITE_OTA_STATE_SET_NOTIFICATION;
        otaWriteData = hexStringToByteArray(hexData);
        this.expectingRebootAfterOtaWriteComplete = expectingRebootAfterOtaWriteComplete;
        otaWritePosition = 0;
        // Starts at -1 because onCharacteristicChanged adds one before comparing, so the first
        // notification is matched against block 0.
        currOtaBlockNumber = -1;
        otaWriteProgress = 0;

        // 16 data bytes fit in each packet, so 40 bytes give ceil(2.5) = 3 blocks and 32 bytes
        // give 2.
        totalOtaBlockCount = (int) Math.ceil((double) otaWriteData.length / 16);

        mOtaService = mBluetoothGatt.getService(UUID.fromString(OTA_SERVICE_UUID));
        newImageContentCharacteristic = mOtaService.getCharacteristic(UUID.fromString(NEW_IMAGE_CONTENT_CHARACTERISTIC_UUID));
        newImageSeqNumberCharacteristic = mOtaService.getCharacteristic(UUID.fromString(EXPECTED_IMAGE_SEQ_NUMBER_CHARACTERISTIC_UUID));
        // Notifications must be enabled both locally and on the device by writing the descriptor.
        // Both results are combined with an and, so either failure cancels the upload.
        boolean ok = mBluetoothGatt.setCharacteristicNotification(newImageSeqNumberCharacteristic, true);

        BluetoothGattDescriptor descriptor = newImageSeqNumberCharacteristic.getDescriptor(
                CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        ok &= mBluetoothGatt.writeDescriptor(descriptor);

        // On failure the state returns to IDLE, and the error event carries an empty JSON object.
        if (!ok) {
            currentWriteOtaState = WRITE_OTA_STATE_IDLE;
            getInstance().dispatchStatusEventAsync("otaWriteError", "{}");
        }
    }

    public void writeNextOtaBlock() {
        // Packet layout: byte 0 is the parity, bytes 1 to 16 are data padded with zeros, byte 17
        // is zero, and bytes 18 and 19 hold the block number low byte first.
        byte[] packet = new byte[20];
        for(int i = 1; i < 17; i++) {
            if (otaWritePosition < otaWriteData.length) {
                packet[i] = otaWriteData[otaWritePosition];
                otaWritePosition++;
            } else {
                packet[i] = 0;
            }
        }
        packet[17] = 0; //no op code
        // Block 258 is sent as 0x02 then 0x01. Only the low 16 bits are sent, so block numbers
        // above 65535 wrap around.
        packet[18] = (byte) (currOtaBlockNumber & 0xFF);
        packet[19] = (byte) ((currOtaBlockNumber >> 8) & 0xFF);

        // Parity is the XOR of bytes 1 to 19, placed in byte 0.
        byte parity = 0;
        for(int i = 1; i < 20; i++) {
            parity ^= packet[i];
        }
        packet[0] = parity;

        newImageContentCharacteristic.setValue(packet);
        mBluetoothGatt.writeCharacteristic(newImageContentCharacteristic);

        // When a reboot is expected, completion is reported as soon as the last data byte has gone
        // into a packet, without waiting for the device's confirmation notification.
        if (otaWritePosition >= otaWriteData.length && expectingRebootAfterOtaWriteComplete) {
            currentWriteOtaState = WRITE_OTA_STATE_IDLE;
            getInstance().dispatchStatusEventAsync("otaWriteComplete", "");
        } else {
            // Percentage of bytes sent, rounded down. For 40 bytes, the three blocks give 40, 80
            // and 100, and each is sent only if it is higher than the last value reported.
            int progress = (int) (100 * ((double) otaWritePosition / otaWriteData.length));
            if (progress > otaWriteProgress) {
                otaWriteProgress = progress;
                getInstance().dispatchStatusEventAsync("otaWriteProgress", Integer.toString(progress));
            }
        }
    }

    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        // Each pair of hex digits becomes one byte, the first digit as the high 4 bits. For
        // example, "0aFF" gives 0x0A and 0xFF.
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Formats a byte array as an upper-case hexadecimal string
     * @param data bytes to format
     * @return the hex string, or an empty string for null or empty input
     */
    protected String getStringValue(byte[] data) {
        // Each byte is written as two uppercase hex digits, with negative bytes shown as their
        // unsigned value. For example, 0x0A and -1 give "0AFF".
        if (data != null && data.length > 0) {
            final StringBuilder stringBuilder = new StringBuilder(data.length);
            for (byte byteChar : data)
                stringBuilder.append(String.format("%02X", byteChar));
            return stringBuilder.toString();
        } else {
            return "";
        }
    }

    private int _16bitIntFromArray(byte[] array, int index) {
        // Reads two bytes low byte first, each treated as unsigned. The bytes 0x03, 0x01 give 3 +
        // 256 = 259.
        return byteToUnsigned(array[index]) + (byteToUnsigned(array[index + 1]) << 8);
    }

    private int byteToUnsigned(byte value) {
        return value & 0xFF;
    }

}
