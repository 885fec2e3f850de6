package com.elsarix.extension.camerarollextended;

import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;

import com.adobe.fre.FREContext;
import com.elsarix.extension.camerarollextended.activities.MultiImagePickerActivity;
import com.elsarix.extension.camerarollextended.activities.SelectorActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import testhost.AirHost;
import testhost.MediaStoreStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testhost.AirHost.call;
import static testhost.AirHost.object;

/**
 * browseForAsset with useNativePicker false: MultiImagePickerActivity, then SelectorActivity's
 * grid of the device's media.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MultiImagePickerTest
{
    private AirHost host;
    private FREContext cameraRoll;
    private MediaStoreStandIn mediaStore;
    private ActivityController<MultiImagePickerActivity> picker;
    private ActivityController<SelectorActivity> selector;
    /**
     * Kept because receiveResult needs the very intent the picker used to start the selector.
     */
    private Intent selectorIntent;

    @Before
    public void setUp() throws Exception
    {
        mediaStore = MediaStoreStandIn.install();
        mediaStore.addImage( "oldest.png", 64, 48, Color.RED, 100 );
        mediaStore.addImage( "middle.png", 32, 32, Color.GREEN, 200 );
        mediaStore.addImage( "newest.png", 20, 40, Color.BLUE, 300 );
        host = new AirHost();
        cameraRoll = host.load( new CameraRollExtendedExtension() );
    }

    private void browse( int maximumCount, int minimumCount ) throws Exception
    {
        // Only the two counts vary between tests; auto-closing, bitmap loading and the native
        // picker are all turned off.
        assertTrue( call( cameraRoll, "browseForAsset", object( "maximumCount", maximumCount, "minimumCount", minimumCount,
                "autoCloseOnCountReached", false, "type", "image", "autoLoadBitmapData", false, "autoLoadType", "",
                "useNativePicker", false ) ).getAsBool() );
        picker = Robolectric.buildActivity( MultiImagePickerActivity.class, shadowOf( host.app.get() ).getNextStartedActivity() ).setup();
        selectorIntent = shadowOf( picker.get() ).getNextStartedActivityForResult().intent;
        selector = Robolectric.buildActivity( SelectorActivity.class, selectorIntent ).setup();
        shadowOf( Looper.getMainLooper() ).idle();
    }

    private GridView grid()
    {
        // The grid is the first child of the image_grid container.
        return (GridView) ((ViewGroup) selector.get().findViewById( R.id.image_grid )).getChildAt( 0 );
    }

    private void tap( int position )
    {
        // The position is passed as both the item position and its id.
        grid().performItemClick( grid().getChildAt( position ), position, position );
    }

    private Button commit()
    {
        return selector.get().findViewById( R.id.commit );
    }

    /**
     * SelectorActivity's result reaches MultiImagePickerActivity.
     */
    private void finishSelector()
    {
        assertTrue( selector.get().isFinishing() );
        // The two activities were built separately, so this passes the selector's result code and
        // intent to the picker as the answer to selectorIntent.
        shadowOf( picker.get() ).receiveResult( selectorIntent, shadowOf( selector.get() ).getResultCode(), shadowOf( selector.get() ).getResultIntent() );
    }

    @Test
    public void multipleChoice() throws Exception
    {
        browse( 2, 2 );
        assertEquals( 3, grid().getCount() );
        assertEquals( "Done", commit().getText().toString() );
        // With nothing selected, the label shows no count and commit is disabled.
        assertFalse( commit().isEnabled() );

        tap( 0 );
        assertEquals( "Done (1)", commit().getText().toString() );
        // One of the two required selections is not enough to enable commit.
        assertFalse( commit().isEnabled() );
        tap( 1 );
        // maximumCount is 2, so this third tap is ignored: the count stays at 2 and item 2 is not
        // activated.
        tap( 2 );
        assertEquals( "Done (2)", commit().getText().toString() );
        assertTrue( commit().isEnabled() );
        assertTrue( grid().getChildAt( 1 ).isActivated() );
        assertFalse( grid().getChildAt( 2 ).isActivated() );

        // The picker comes back to the front when the selector returns: no second selector.
        shadowOf( picker.get() ).clearNextStartedActivities();
        // Pausing, stopping and restarting the picker stands for its return to the front; it must
        // not start a selector again.
        picker.pause().stop().restart();
        assertEquals( null, shadowOf( picker.get() ).getNextStartedActivity() );

        commit().performClick();
        finishSelector();
        JSONArray assets = new JSONObject( host.await( "camerarollextended:select" ) ).getJSONArray( "assets" );
        assertEquals( 2, assets.length() );
        JSONObject newest = assets.getJSONObject( 0 );
        // The first asset is newest.png, the item tapped first, with its file URL and its 20 × 40
        // size.
        assertEquals( "newest.png", newest.getString( "filename" ) );
        assertEquals( "file://" + new File( mediaStore.folder, "newest.png" ).getPath(), newest.getString( "url" ) );
        assertEquals( 20, newest.getInt( "width" ) );
        assertEquals( 40, newest.getInt( "height" ) );
        assertEquals( "middle.png", assets.getJSONObject( 1 ).getString( "filename" ) );
        // After reporting the selection, the picker finishes itself.
        assertTrue( picker.get().isFinishing() );
    }

    @Test
    public void aSecondTapUnselects() throws Exception
    {
        browse( 3, 1 );
        tap( 0 );
        tap( 0 );
        // Unselecting drops the count back to zero, so the label shows no number.
        assertEquals( "Done", commit().getText().toString() );
        assertFalse( grid().getChildAt( 0 ).isActivated() );
    }

    @Test
    public void singleChoiceReturnsAtOnce() throws Exception
    {
        browse( 1, 1 );
        // With maximumCount 1, a single tap finishes the selector without commit; position 2 is
        // the oldest image.
        tap( 2 );
        finishSelector();
        JSONArray assets = new JSONObject( host.await( "camerarollextended:select" ) ).getJSONArray( "assets" );
        assertEquals( 1, assets.length() );
        assertEquals( "oldest.png", assets.getJSONObject( 0 ).getString( "filename" ) );
    }

    @Test
    public void backCancels() throws Exception
    {
        browse( 2, 1 );
        tap( 0 );
        // Back finishes the selector; the picker reports the result as a cancel event with an
        // empty level.
        selector.get().findViewById( R.id.btn_back ).performClick();
        finishSelector();
        assertEquals( "", host.await( "camerarollextended:cancel" ) );
    }
}
