/*
 * Runs the Java side of five extensions in one Robolectric test. The device features and the
 * adapter are set first, then the activity starts, and only then is each extension loaded and
 * called, so every call sees that device state. Each call fetches the context's getFunctions map
 * again, so a context that builds a new map on every call, as RootCheckerContext does, hands out
 * new function objects each time.
 */
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.adobe.air.AppEntry;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.dravalix.ane.BluetoothLEExtension;
import com.dravalix.ane.nfc.NFCExtension;
import com.elsarix.extension.camerarollextended.CameraRollExtendedExtension;
import com.elsarix.extension.rootchecker.RootCheckerExtension;
import com.elsarix.extension.square.picasso.picassoExtension;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the AIR runtime's part under Robolectric (the Android host). It starts the
 * app's launcher activity, loads each extension by its initializer, calls functions by their
 * registered names and prints each return value and each status event that follows.
 */
@RunWith(RobolectricTestRunner.class)
public class AirHostExample
{
    @Test
    public void run() throws Exception
    {
        // The device: Bluetooth LE and NFC on board, Bluetooth turned on.
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        // Both features are declared and the adapter is turned on before any extension runs, so
        // the Bluetooth context's Init and OpenAdaptor see a capable, enabled device.
        shadowOf( packageManager ).setSystemFeature( PackageManager.FEATURE_BLUETOOTH_LE, true );
        shadowOf( packageManager ).setSystemFeature( PackageManager.FEATURE_NFC, true );
        BluetoothAdapter.getDefaultAdapter().enable();

        // setup() creates, starts and resumes the app's activity before any extension is loaded.
        Robolectric.buildActivity( AppEntry.class ).setup();

        FREContext ble = load( new BluetoothLEExtension() );
        call( ble, "Init" );
        call( ble, "OpenAdaptor" );
        call( ble, "GetDeviceModel" );
        call( ble, "GetDeviceOsVersion" );
        // StartScan takes its two arguments as FREObjects; with false, each device is reported
        // once.
        call( ble, "StartScan", FREObject.newObject( "" ), FREObject.newObject( false ) );
        call( ble, "StopScan" );
        // Moving the main looper clock on by one second lets the delayed work after StopScan run,
        // so its scanStopped event is printed.
        shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofSeconds( 1 ) );

        FREContext nfc = load( new NFCExtension() );
        call( nfc, "Init" );
        call( nfc, "GetNfcStatus" );

        FREContext cameraRoll = load( new CameraRollExtendedExtension() );
        call( cameraRoll, "isSupported" );
        call( cameraRoll, "version" );
        call( cameraRoll, "implementation" );
        call( cameraRoll, "authorisationStatus" );
        call( cameraRoll, "hasAuthorisation" );
        call( cameraRoll, "canOpenDeviceSettings" );

        FREContext rootChecker = load( new RootCheckerExtension() );
        call( rootChecker, "isSupported" );
        call( rootChecker, "version" );
        call( rootChecker, "implementation" );
        call( rootChecker, "isRooted" );

        // The Picasso context registers no function, so it is only loaded.
        load( new picassoExtension() );
    }

    private static FREContext load( FREExtension extension )
    {
        extension.initialize();
        FREContext context = extension.createContext( "" );
        System.out.println( "== " + extension.getClass().getName() + ": " + context.getClass().getSimpleName()
                + " registers " + context.getFunctions().keySet() );
        // Prints each status event that the context dispatches, with its code and level.
        context.setStatusEventListener( ( code, level ) -> System.out.println( "   event " + code + " | " + level ) );
        return context;
    }

    private static void call( FREContext context, String name, FREObject... args )
    {
        Map<String, FREFunction> functions = context.getFunctions();
        // The name must be registered; otherwise get returns null and the call throws
        // NullPointerException.
        FREObject result = functions.get( name ).call( context, args );
        System.out.println( name + Arrays.toString( args ) + " -> " + result );
    }
}
