/*
 * Drives the Bluetooth LE extension through its registered functions inside Robolectric. The tests
 * play the peripheral by calling the scan and GATT callbacks that the extension registered with
 * the shadows. setUp declares LE support, turns the adapter on and runs Init and OpenAdaptor. The
 * helpers build on each other: connect creates and connects a client, characteristic and
 * otaService make services discoverable, and discovered and otaService run discovery. Results are
 * read from the functions' return values and from the status events that AirHost records, through
 * levels and await.
 */
package com.dravalix.ane;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.adobe.fre.FREContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import testhost.AirHost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testhost.AirHost.call;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLEExtensionTest
{
    /**
     * Address of the one simulated peripheral; connecting, reconnecting and the scan checks all
     * use it.
     */
    private static final String ADDRESS = "00:11:22:33:AA:BB";
    /**
     * Service and characteristic UUIDs of the simulated peripheral; the tests pass them to the
     * extension's functions as strings.
     */
    private static final UUID SERVICE = UUID.fromString( "0000180d-0000-1000-8000-00805f9b34fb" );
    private static final UUID CHARACTERISTIC = UUID.fromString( "00002a37-0000-1000-8000-00805f9b34fb" );
    /**
     * Added to every test characteristic; the notification test reads its value to see that
     * notifications were turned off.
     */
    private static final UUID NOTIFY_DESCRIPTOR = UUID.fromString( "00002902-0000-1000-8000-00805f9b34fb" );

    /**
     * setUp sets these for each test: the host that loads the extension and records its events,
     * the extension's context, and the adapter whose enabled state the tests read.
     */
    private AirHost host;
    private FREContext ble;
    private BluetoothAdapter adapter;

    /**
     * The feature and the adapter state must be set before Init and OpenAdaptor run; in this state
     * Init is expected to return 3 and OpenAdaptor 2.
     */
    @Before
    public void setUp() throws Exception
    {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf( app.getPackageManager() ).setSystemFeature( PackageManager.FEATURE_BLUETOOTH_LE, true );
        adapter = ((BluetoothManager) app.getSystemService( Context.BLUETOOTH_SERVICE )).getAdapter();
        shadowOf( adapter ).setEnabled( true );
        host = new AirHost();
        ble = host.load( new BluetoothLEExtension() );
        assertEquals( 3, call( ble, "Init" ).getAsInt() );
        assertEquals( 2, call( ble, "OpenAdaptor" ).getAsInt() );
    }

    /**
     * Runs only the main-looper work that is already due, such as delivered broadcasts, without
     * moving the clock; delayed work needs idleFor.
     */
    private void idle()
    {
        shadowOf( Looper.getMainLooper() ).idle();
    }

    /**
     * The client the extension holds now; it is null before Connect and after a disconnect or a
     * failed connection.
     */
    private BluetoothGatt gatt()
    {
        return BluetoothLEContext.getInstance().getBluetoothGatt();
    }

    /**
     * gatt() must be read after Connect returns true, because the client exists only from then on;
     * notifyConnection then plays the peripheral accepting.
     */
    private BluetoothGatt connect() throws Exception
    {
        assertTrue( call( ble, "Connect", ADDRESS ).getAsBool() );
        shadowOf( gatt() ).notifyConnection( ADDRESS );
        return gatt();
    }

    /**
     * The current client's connection changes, as the Bluetooth stack reports it.
     */
    private void connectionChange( int status, int newState )
    {
        // Uses the callback the extension gave when it created the client, so this throws while
        // the client is null. The retry tests therefore idle first, letting a reconnect create a
        // new client.
        shadowOf( gatt() ).getGattCallback().onConnectionStateChange( gatt(), status, newState );
    }

    /**
     * Hands the result to every scan callback the extension registered, so it reaches the
     * extension only while a scan is running.
     */
    private void advertise( ScanResult result )
    {
        for (ScanCallback callback : shadowOf( adapter.getBluetoothLeScanner() ).getScanCallbacks())
        {
            callback.onScanResult( ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result );
        }
    }

    /**
     * Builds one primary service with one readable, writable and notifiable characteristic that
     * carries the notify descriptor. The shadow client offers it at discovery and accepts
     * notification requests for it. It must run before DiscoverServices. The returned object is
     * the one the extension reads, so setting its value sets what ReadCharacteristic reports.
     */
    private BluetoothGattCharacteristic characteristic( UUID serviceUuid, UUID uuid, BluetoothGatt gatt )
    {
        BluetoothGattService service = new BluetoothGattService( serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY );
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic( uuid,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE );
        characteristic.addDescriptor( new BluetoothGattDescriptor( NOTIFY_DESCRIPTOR, BluetoothGattDescriptor.PERMISSION_WRITE ) );
        service.addCharacteristic( characteristic );
        shadowOf( gatt ).addDiscoverableService( service );
        shadowOf( gatt ).allowCharacteristicNotification( characteristic );
        return characteristic;
    }

    /**
     * The connected peripheral offers one service with one characteristic, and its services are
     * discovered.
     */
    private BluetoothGattCharacteristic discovered( BluetoothGatt gatt ) throws Exception
    {
        BluetoothGattCharacteristic characteristic = characteristic( SERVICE, CHARACTERISTIC, gatt );
        call( ble, "DiscoverServices" );
        // Discovery is reported by event, so the helper waits for it before the caller reads,
        // writes or subscribes.
        host.await( "serviceDiscoverySuccess" );
        return characteristic;
    }

    /**
     * Builds a raw advertisement from length-prefixed entries; each length byte counts the type
     * byte and the data after it. The entries take three bytes, then two plus the name, then six.
     * For "Sensor A" that is 3 + 2 + 8 + 6 = 19 bytes.
     */
    private static ScanResult advertisement( String address, String name, int rssi ) throws Exception
    {
        byte[] nameBytes = name.getBytes( "US-ASCII" );
        byte[] record = new byte[ 3 + 2 + nameBytes.length + 6 ];
        int i = 0;
        record[ i++ ] = 2; record[ i++ ] = 0x01; record[ i++ ] = 0x06;
        record[ i++ ] = (byte) (nameBytes.length + 1); record[ i++ ] = 0x09;
        for (byte b : nameBytes) record[ i++ ] = b;
        record[ i++ ] = 5; record[ i++ ] = (byte) 0xFF; record[ i++ ] = 0x4C; record[ i++ ] = 0x00;
        record[ i++ ] = 0x0A; record[ i ] = (byte) 0xBC;
        // parseFromBytes is hidden from the public SDK, so it is reached through reflection.
        ScanRecord scanRecord = ReflectionHelpers.callStaticMethod( ScanRecord.class, "parseFromBytes",
                ReflectionHelpers.ClassParameter.from( byte[].class, record ) );
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice( address );
        // The last argument is the timestamp, here zero.
        return new ScanResult( device, scanRecord, rssi, 0 );
    }

    @Test
    public void initReportsLeSupportAndListensToTheAdapter() throws Exception
    {
        // Init must have registered a receiver for adapter state changes; the reset test drives it
        // by sending those broadcasts.
        assertTrue( shadowOf( RuntimeEnvironment.getApplication() ).getRegisteredReceivers().stream()
                .anyMatch( r -> r.getIntentFilter().hasAction( BluetoothAdapter.ACTION_STATE_CHANGED ) ) );

        shadowOf( RuntimeEnvironment.getApplication().getPackageManager() ).setSystemFeature( PackageManager.FEATURE_BLUETOOTH_LE, false );
        // Init can run again; once LE is no longer declared it returns 5 instead of 3.
        assertEquals( 5, call( ble, "Init" ).getAsInt() );
    }

    @Test
    public void openAdaptorAndSetAdaptorStatus() throws Exception
    {
        // SetAdaptorStatus switches the adapter and returns true. OpenAdaptor then returns 4 for a
        // disabled adapter and 2 for an enabled one.
        assertTrue( call( ble, "SetAdaptorStatus", false ).getAsBool() );
        assertFalse( adapter.isEnabled() );
        assertEquals( 4, call( ble, "OpenAdaptor" ).getAsInt() );

        assertTrue( call( ble, "SetAdaptorStatus", true ).getAsBool() );
        assertTrue( adapter.isEnabled() );
        assertEquals( 2, call( ble, "OpenAdaptor" ).getAsInt() );
    }

    @Test
    public void scanReportsEachDeviceOnceThenStops() throws Exception
    {
        assertTrue( call( ble, "StartScan", "", false ).getAsBool() );
        advertise( advertisement( ADDRESS, "Sensor A", -60 ) );
        advertise( advertisement( "00:11:22:33:AA:CC", "Sensor B", -72 ) );
        advertise( advertisement( ADDRESS, "Sensor A", -61 ) );

        // Three advertisements give two events: the repeat from ADDRESS at -61 is dropped, and the
        // first report keeps its -60 reading.
        List<String> found = host.levels( "deviceFound" );
        assertEquals( 2, found.size() );
        JSONObject first = new JSONObject( found.get( 0 ) );
        assertEquals( "Sensor A", first.getString( "name" ) );
        assertEquals( ADDRESS, first.getString( "address" ) );
        assertEquals( -60, first.getInt( "rssi" ) );
        // The last entry comes back as id "4c" in lowercase and data "0ABC" in uppercase. The raw
        // record starts with the first entry's three bytes in hex.
        assertEquals( "4c", first.getString( "manufId" ) );
        assertEquals( "0ABC", first.getString( "manufData" ) );
        assertTrue( first.getString( "rawScanRecord" ).startsWith( "020106" ) );
        assertEquals( "Sensor B", new JSONObject( found.get( 1 ) ).getString( "name" ) );

        call( ble, "StopScan" );
        // scanStopped arrives one second after StopScan: nothing at 999 ms, then exactly one event
        // after one more millisecond.
        shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 999 ) );
        assertTrue( host.levels( "scanStopped" ).isEmpty() );
        shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 1 ) );
        assertEquals( 1, host.levels( "scanStopped" ).size() );
    }

    @Test
    public void scanReportsDuplicatesWhenAsked() throws Exception
    {
        // With true, every advertisement is reported, so one device seen twice gives two events.
        call( ble, "StartScan", "", true );
        advertise( advertisement( ADDRESS, "Sensor A", -60 ) );
        advertise( advertisement( ADDRESS, "Sensor A", -61 ) );
        assertEquals( 2, host.levels( "deviceFound" ).size() );
    }

    @Test
    public void connectAndDisconnect() throws Exception
    {
        BluetoothGatt gatt = connect();
        assertEquals( 1, host.levels( "deviceConnected" ).size() );

        // After Disconnect, the peripheral's disconnection gives one deviceDisconnected and the
        // extension drops its client.
        call( ble, "Disconnect" );
        shadowOf( gatt ).notifyDisconnection( ADDRESS );
        assertEquals( 1, host.levels( "deviceDisconnected" ).size() );
        assertNull( gatt() );
    }

    @Test
    public void aFailedConnectIsRetriedThreeTimes() throws Exception
    {
        call( ble, "Connect", ADDRESS );
        // Status 8 with a disconnect counts as a failure: the client is dropped at once. One
        // second later an "Auto reconnect" info event marks a new attempt, counted 1, 2 and 3
        // across the loop. Only the fourth failure, once the retries are used up, is reported as
        // deviceDisconnected.
        for (int retry = 1; retry <= 3; retry++)
        {
            connectionChange( 8, BluetoothProfile.STATE_DISCONNECTED );
            assertNull( gatt() );
            shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofSeconds( 1 ) );
            assertEquals( retry, host.levels( "info" ).stream().filter( l -> l.startsWith( "Auto reconnect" ) ).count() );
        }
        assertTrue( host.levels( "deviceDisconnected" ).isEmpty() );
        connectionChange( 8, BluetoothProfile.STATE_DISCONNECTED );
        assertEquals( 1, host.levels( "deviceDisconnected" ).size() );
    }

    @Test
    public void repeatedStatus133ResetsBluetoothAndReconnects() throws Exception
    {
        Context app = RuntimeEnvironment.getApplication();
        call( ble, "Connect", ADDRESS );
        // Four 133 failures: the first three are retried; the fourth is final.
        for (int i = 0; i < 4; i++)
        {
            connectionChange( 133, BluetoothProfile.STATE_DISCONNECTED );
            shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofSeconds( 1 ) );
        }
        // After that run the adapter is still on. The reset comes only with the 133 failure that
        // follows the next Connect, which disables the adapter.
        assertTrue( adapter.isEnabled() );
        call( ble, "Connect", ADDRESS );
        connectionChange( 133, BluetoothProfile.STATE_DISCONNECTED );
        assertTrue( host.levels( "info" ).contains( "Reset BT" ) );
        assertFalse( adapter.isEnabled() );

        // The test sends the adapter state broadcasts itself. On STATE_OFF the extension's
        // receiver is expected to turn the adapter back on, which shows once idle has delivered
        // the broadcast.
        app.sendBroadcast( new Intent( BluetoothAdapter.ACTION_STATE_CHANGED ).putExtra( BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF ) );
        idle();
        assertTrue( adapter.isEnabled() );
        // Kept so the test can check that the reset closes the failed client instead of reusing
        // it.
        BluetoothGatt failed = gatt();
        // On STATE_ON the extension logs "Reconnect after BT reset" with the address appended
        // directly. It closes the old client and opens a new one to the same address.
        app.sendBroadcast( new Intent( BluetoothAdapter.ACTION_STATE_CHANGED ).putExtra( BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON ) );
        idle();
        assertTrue( host.levels( "info" ).contains( "Reconnect after BT reset" + ADDRESS ) );
        assertTrue( shadowOf( failed ).isClosed() );
        assertNotSame( failed, gatt() );
        assertEquals( ADDRESS, gatt().getDevice().getAddress() );
    }

    @Test
    public void discoverServicesAndReadACharacteristic() throws Exception
    {
        BluetoothGatt gatt = connect();
        BluetoothGattCharacteristic characteristic = characteristic( SERVICE, CHARACTERISTIC, gatt );

        // Discovery reports a JSON array of services, each with its uuid and its characteristics'
        // uuid and properties bit mask.
        assertTrue( call( ble, "DiscoverServices" ).getAsBool() );
        JSONArray services = new JSONArray( host.await( "serviceDiscoverySuccess" ) );
        assertEquals( SERVICE.toString(), services.getJSONObject( 0 ).getString( "uuid" ) );
        JSONObject c = services.getJSONObject( 0 ).getJSONArray( "characteristics" ).getJSONObject( 0 );
        assertEquals( CHARACTERISTIC.toString(), c.getString( "uuid" ) );
        assertEquals( characteristic.getProperties(), c.getInt( "properties" ) );

        // Bytes 0x01 and 0xAB are reported as the uppercase hex "01AB", with the service uuid
        // alongside.
        characteristic.setValue( new byte[]{ 0x01, (byte) 0xAB } );
        assertTrue( call( ble, "ReadCharacteristic", SERVICE.toString(), CHARACTERISTIC.toString() ).getAsBool() );
        JSONObject read = new JSONObject( host.await( "readCharacteristicSuccess" ) );
        assertEquals( "01AB", read.getString( "value" ) );
        assertEquals( SERVICE.toString(), read.getString( "serviceUuid" ) );
    }

    @Test
    public void writeACharacteristic() throws Exception
    {
        BluetoothGatt gatt = connect();
        BluetoothGattCharacteristic characteristic = discovered( gatt );

        // The three bytes are written at once; success is reported later by event.
        assertTrue( call( ble, "WriteCharacteristic", SERVICE.toString(), CHARACTERISTIC.toString(), "0aFF10" ).getAsBool() );
        assertArrayEquals( new byte[]{ 0x0A, (byte) 0xFF, 0x10 }, shadowOf( gatt ).getLatestWrittenBytes() );
        host.await( "writeCharacteristicSuccess" );

        // An unknown characteristic UUID leaves the result false, with no error event.
        assertFalse( call( ble, "WriteCharacteristic", SERVICE.toString(), UUID.randomUUID().toString(), "00" ).getAsBool() );

        // A failed write callback is reported with its status as a decimal string.
        shadowOf( gatt ).getGattCallback().onCharacteristicWrite( gatt, characteristic, BluetoothGatt.GATT_FAILURE );
        assertEquals( Integer.toString( BluetoothGatt.GATT_FAILURE ), host.await( "writeCharacteristicFailed" ) );
    }

    @Test
    public void notificationsReportChangedValues() throws Exception
    {
        BluetoothGatt gatt = connect();
        BluetoothGattCharacteristic characteristic = discovered( gatt );

        // Enabling is confirmed by event. After that, each change callback carries the value as
        // hex (0x42 gives "42") and the characteristic uuid.
        assertTrue( call( ble, "SetCharacteristicNotification", SERVICE.toString(), CHARACTERISTIC.toString(), true ).getAsBool() );
        host.await( "setCharacteristicNotificationSuccess" );

        characteristic.setValue( new byte[]{ 0x42 } );
        shadowOf( gatt ).getGattCallback().onCharacteristicChanged( gatt, characteristic );
        JSONObject changed = new JSONObject( host.await( "characteristicChanged" ) );
        assertEquals( "42", changed.getString( "value" ) );
        assertEquals( CHARACTERISTIC.toString(), changed.getString( "characteristicUuid" ) );

        // Turning notifications off tells the peripheral to stop them.
        assertTrue( call( ble, "SetCharacteristicNotification", SERVICE.toString(), CHARACTERISTIC.toString(), false ).getAsBool() );
        assertArrayEquals( BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, characteristic.getDescriptor( NOTIFY_DESCRIPTOR ).getValue() );
    }

    /**
     * Encodes the block number and the write result as two 16-bit values, low byte first. Block 7
     * with result 0 gives {7, 0, 0, 0}; block 1 with result 3 gives {1, 0, 3, 0}.
     */
    private static void notifyOta( BluetoothGatt gatt, BluetoothGattCharacteristic sequence, int block, int result )
    {
        sequence.setValue( new byte[]{ (byte) block, (byte) (block >> 8), (byte) result, (byte) (result >> 8) } );
        shadowOf( gatt ).getGattCallback().onCharacteristicChanged( gatt, sequence );
    }

    /**
     * Adds the extension's OTA service: the image content characteristic made through
     * characteristic(), plus a notify-only sequence characteristic in the same service. It then
     * runs discovery and returns content at index 0 and sequence at index 1.
     */
    private BluetoothGattCharacteristic[] otaService( BluetoothGatt gatt ) throws Exception
    {
        UUID service = UUID.fromString( BluetoothLEContext.OTA_SERVICE_UUID );
        BluetoothGattCharacteristic content = characteristic( service, UUID.fromString( BluetoothLEContext.NEW_IMAGE_CONTENT_CHARACTERISTIC_UUID ), gatt );
        BluetoothGattCharacteristic sequence = new BluetoothGattCharacteristic( UUID.fromString( BluetoothLEContext.EXPECTED_IMAGE_SEQ_NUMBER_CHARACTERISTIC_UUID ),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ );
        sequence.addDescriptor( new BluetoothGattDescriptor( NOTIFY_DESCRIPTOR, BluetoothGattDescriptor.PERMISSION_WRITE ) );
        content.getService().addCharacteristic( sequence );
        shadowOf( gatt ).allowCharacteristicNotification( sequence );
        call( ble, "DiscoverServices" );
        host.await( "serviceDiscoverySuccess" );
        return new BluetoothGattCharacteristic[]{ content, sequence };
    }

    @Test
    public void otaDataIsWrittenBlockByBlockOnNotifications() throws Exception
    {
        BluetoothGatt gatt = connect();
        BluetoothGattCharacteristic[] ota = otaService( gatt );
        StringBuilder image = new StringBuilder();
        // Image byte i has the value i, so 100 bytes become 200 hex digits, and the values below
        // show which image offsets a block holds.
        for (int i = 0; i < 100; i++) image.append( String.format( "%02X", i ) );

        // Each sequence notification for block n is expected to make the extension write block n,
        // and the notification after the last block ends the run.
        call( ble, "WriteOTAData", image.toString(), false );

        List<byte[]> blocks = new ArrayList<byte[]>();
        // With 16 image bytes per block, 100 bytes take 7 blocks (6 × 16 + 4). Blocks 0 to 6 are
        // written, and notification 7 finishes with one otaWriteComplete.
        for (int block = 0; block < 7; block++)
        {
            notifyOta( gatt, ota[ 1 ], block, 0 );
            blocks.add( shadowOf( gatt ).getLatestWrittenBytes() );
        }
        assertTrue( host.levels( "otaWriteComplete" ).isEmpty() );
        notifyOta( gatt, ota[ 1 ], 7, 0 );
        assertEquals( 1, host.levels( "otaWriteComplete" ).size() );

        // Each block is 20 bytes, with byte 0 the XOR of bytes 1 to 19. Data starts at byte 1, so
        // block 1 begins with image byte 16, and its byte 18 is expected to hold 1. The last block
        // carries image bytes 96 to 99 at bytes 1 to 4, so byte 4 is 99 and byte 5, past the
        // image, is 0.
        byte[] second = blocks.get( 1 );
        assertEquals( 20, second.length );
        assertEquals( 16, second[ 1 ] );
        assertEquals( 1, second[ 18 ] );
        byte parity = 0;
        for (int i = 1; i < 20; i++) parity ^= second[ i ];
        assertEquals( parity, second[ 0 ] );
        byte[] last = blocks.get( 6 );
        assertEquals( 99, last[ 4 ] );
        assertEquals( 0, last[ 5 ] );
        // Progress is the number of bytes sent after each block, capped at the image size of 100.
        // The run sends no notification-enabled event.
        assertEquals( "[16, 32, 48, 64, 80, 96, 100]", host.levels( "otaWriteProgress" ).toString() );
        assertTrue( host.levels( "setCharacteristicNotificationSuccess" ).isEmpty() );
    }

    @Test
    public void otaStopsOnANotificationWithAnError() throws Exception
    {
        BluetoothGatt gatt = connect();
        BluetoothGattCharacteristic[] ota = otaService( gatt );
        // A 4-byte image is one block. Notification 0 writes it, and the next one carries result
        // 3, which stops the run with an otaWriteError giving that result and the block total.
        call( ble, "WriteOTAData", "00112233", false );
        notifyOta( gatt, ota[ 1 ], 0, 0 );
        notifyOta( gatt, ota[ 1 ], 1, 3 );
        JSONObject error = new JSONObject( host.levels( "otaWriteError" ).get( 0 ) );
        assertEquals( 3, error.getInt( "writeResult" ) );
        assertEquals( 1, error.getInt( "totalBlocks" ) );

        // After the error the run no longer takes notifications, so only this third one is
        // reported, as the single characteristicChanged event.
        notifyOta( gatt, ota[ 1 ], 2, 0 );
        assertEquals( 1, host.levels( "characteristicChanged" ).size() );
    }

    @Test
    public void deviceFunctions() throws Exception
    {
        // Stores an Android id so that GetDeviceId can be checked against what Settings returns.
        android.provider.Settings.Secure.putString( host.app.get().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "9774d56d682e549c" );
        assertEquals( android.provider.Settings.Secure.getString( host.app.get().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID ),
                call( ble, "GetDeviceId" ).getAsString() );
        assertTrue( call( ble, "GetDeviceModel" ).getAsString().contains( android.os.Build.MODEL ) );
        assertEquals( "35 " + android.os.Build.VERSION.RELEASE, call( ble, "GetDeviceOsVersion" ).getAsString() );

        BluetoothGatt gatt = connect();
        // The priority goes straight to the connected client, and MoveAppToBackground moves the
        // host activity's task to the back.
        call( ble, "RequestConnectionPriority", BluetoothGatt.CONNECTION_PRIORITY_HIGH );
        assertEquals( BluetoothGatt.CONNECTION_PRIORITY_HIGH, shadowOf( gatt ).getConnectionPriority() );

        call( ble, "MoveAppToBackground" );
        assertTrue( shadowOf( host.app.get() ).isTaskMovedToBack() );
    }
}
