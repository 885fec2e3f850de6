/*
 * Loads the root-checker extension through AirHost and checks its isSupported, version and
 * implementation answers. It then checks that isRooted agrees with a RootBeer built on the same
 * AIR activity, so the test holds whether or not the test environment looks rooted.
 */
package com.elsarix.extension.rootchecker;

import com.adobe.fre.FREContext;
import com.scottyab.rootbeer.RootBeer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testhost.AirHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testhost.AirHost.call;

@RunWith(RobolectricTestRunner.class)
public class RootCheckerExtensionTest
{
    @Test
    public void functionsAnswerThroughTheContext() throws Exception
    {
        AirHost host = new AirHost();
        FREContext context = host.load( new RootCheckerExtension() );

        assertTrue( call( context, "isSupported" ).getAsBool() );
        assertEquals( "1.0", call( context, "version" ).getAsString() );
        assertEquals( "Android", call( context, "implementation" ).getAsString() );
        RootBeer rootBeer = new RootBeer( host.app.get() );
        assertEquals( rootBeer.isRooted(), call( context, "isRooted" ).getAsBool() );
    }
}
