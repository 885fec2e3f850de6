/*
 * Loads picassoExtension as AirHost does and checks three things: the context it creates is the
 * one kept in the static picassoExtension.context, the context registers no functions, and dispose
 * can follow.
 */
package com.elsarix.extension.square.picasso;

import com.adobe.fre.FREContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testhost.AirHost;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class picassoExtensionTest
{
    @Test
    public void loadsAsTheRuntimeLoadsIt()
    {
        picassoExtension extension = new picassoExtension();
        FREContext context = new AirHost().load( extension );

        assertSame( context, picassoExtension.context );
        assertTrue( context.getFunctions().isEmpty() );
        extension.dispose();
    }
}
