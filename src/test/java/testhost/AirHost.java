package testhost;

import android.os.Looper;

import com.adobe.air.AppEntry;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;
import com.adobe.fre.FREObject;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Does the AIR runtime's part for the tests: starts the app's activity, loads an extension by its
 * initializer, calls functions by name and records the status events.
 */
public class AirHost
{
    public final ActivityController<AppEntry> app = Robolectric.buildActivity( AppEntry.class ).setup();
    public final List<String[]> events = Collections.synchronizedList( new ArrayList<String[]>() );

    public FREContext load( FREExtension extension )
    {
        extension.initialize();
        FREContext context = extension.createContext( "" );
        context.setStatusEventListener( ( code, level ) -> events.add( new String[]{ code, level } ) );
        return context;
    }

    /**
     * Calls a function by its registered name; String, Integer, Boolean and Double arguments
     * become FREObjects.
     */
    public static FREObject call( FREContext context, String name, Object... args ) throws Exception
    {
        FREObject[] freArgs = new FREObject[ args.length ];
        for (int i = 0; i < args.length; i++) freArgs[ i ] = value( args[ i ] );
        return context.getFunctions().get( name ).call( context, freArgs );
    }

    /**
     * An ActionScript object with the given names and values.
     */
    public static FREObject object( Object... namesAndValues ) throws Exception
    {
        FREObject object = new FREObject();
        for (int i = 0; i < namesAndValues.length; i += 2)
        {
            object.setProperty( (String) namesAndValues[ i ], value( namesAndValues[ i + 1 ] ) );
        }
        return object;
    }

    private static FREObject value( Object v ) throws Exception
    {
        if (v instanceof FREObject) return (FREObject) v;
        if (v instanceof String) return FREObject.newObject( (String) v );
        if (v instanceof Integer) return FREObject.newObject( (Integer) v );
        if (v instanceof Boolean) return FREObject.newObject( (Boolean) v );
        return FREObject.newObject( ((Number) v).doubleValue() );
    }

    /**
     * The levels of the events sent with this code so far.
     */
    public List<String> levels( String code )
    {
        List<String> levels = new ArrayList<String>();
        synchronized (events)
        {
            for (String[] event : events) if (event[ 0 ].equals( code )) levels.add( event[ 1 ] );
        }
        return levels;
    }

    /**
     * Runs the main looper, while background work goes on, until an event with this code arrives.
     *
     * @return its level
     */
    public String await( String code ) throws InterruptedException
    {
        for (int i = 0; i < 1000; i++)
        {
            shadowOf( Looper.getMainLooper() ).idle();
            List<String> levels = levels( code );
            if (!levels.isEmpty()) return levels.get( 0 );
            Thread.sleep( 10 );
        }
        fail( "no event " + code );
        return null;
    }
}
