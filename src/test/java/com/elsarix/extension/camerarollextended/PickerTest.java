/*
 * Checks the two ways the camera-roll extension opens the system photo picker: browseForAsset with
 * useNativePicker set, and the permissionless picker functions. Each test calls a function, then
 * answer() feeds the picker's result back through the AIR activity. selected() then waits for the
 * camerarollextended:select status event, whose level is JSON holding an assets array. A cancelled
 * picker sends camerarollextended:cancel instead. setUp gives each test a fresh media store
 * holding two PNGs and a freshly loaded extension.
 */
package com.elsarix.extension.camerarollextended;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import testhost.AirHost;
import testhost.MediaStoreStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testhost.AirHost.call;
import static testhost.AirHost.object;

/**
 * The system pickers: browseForAsset with the native picker, and the permissionless picker. The
 * picker's answer reaches the extension through the AIR app's activity.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PickerTest
{
    private AirHost host;
    private FREContext cameraRoll;
    /**
     * Content uris of the two images setUp adds: first is a 64 by 48 PNG and second is 30 by 20,
     * and their ids, 1 and 2, follow the order they are added.
     */
    private Uri first;
    private Uri second;

    @Before
    public void setUp() throws Exception
    {
        // Registers the provider under the media authority, so the extension's content resolver
        // reads these rows and files.
        MediaStoreStandIn mediaStore = MediaStoreStandIn.install();
        first = mediaStore.addImage( "first.png", 64, 48, Color.RED, 100 );
        second = mediaStore.addImage( "second.png", 30, 20, Color.BLUE, 200 );
        host = new AirHost();
        // load runs initialize and createContext("") and records each status event the context
        // sends, which await and levels read back.
        cameraRoll = host.load( new CameraRollExtendedExtension() );
    }

    private static FREObject options( int maximumCount, boolean useNativePicker ) throws Exception
    {
        return object( "maximumCount", maximumCount, "minimumCount", 1, "autoCloseOnCountReached", false, "type", "image",
                "autoLoadBitmapData", false, "autoLoadType", "", "useNativePicker", useNativePicker );
    }

    /**
     * The picker the extension started answers through the AIR app's activity.
     */
    private Intent answer( int resultCode, Intent data )
    {
        ShadowActivity app = shadowOf( host.app.get() );
        // When nothing was started for result this is null, and the test fails here, showing the
        // function launched no picker.
        Intent started = app.getNextStartedActivityForResult().intent;
        // receiveResult uses the request code Robolectric recorded for this intent, and AppEntry
        // passes the result on to the listeners the extension registered with
        // AndroidActivityWrapper.
        app.receiveResult( started, resultCode, data );
        return started;
    }

    private JSONArray selected() throws Exception
    {
        // await returns the level of the first select event ever sent, so a later selection in the
        // same test is not what this reads.
        return new JSONObject( host.await( "camerarollextended:select" ) ).getJSONArray( "assets" );
    }

    @Test
    public void nativePickerSelectsOneImage() throws Exception
    {
        assertTrue( call( cameraRoll, "browseForAsset", options( 1, true ) ).getAsBool() );
        Intent chooser = answer( Activity.RESULT_OK, new Intent().setData( first ) );
        // The started intent is a chooser whose EXTRA_INTENT holds the photo picker intent, unlike
        // the permissionless picker, which starts that intent itself.
        assertEquals( MediaStore.ACTION_PICK_IMAGES, ((Intent) chooser.getParcelableExtra( Intent.EXTRA_INTENT )).getAction() );

        JSONObject asset = selected().getJSONObject( 0 );
        assertEquals( "first.png", asset.getString( "filename" ) );
        assertEquals( first.toString(), asset.getString( "url" ) );
        assertEquals( "image", asset.getString( "type" ) );
        assertEquals( "image/png", asset.getString( "mimetype" ) );
        assertEquals( 64, asset.getInt( "width" ) );
        assertEquals( 48, asset.getInt( "height" ) );
    }

    @Test
    public void nativePickerSelectsSeveralImages() throws Exception
    {
        call( cameraRoll, "browseForAsset", options( 5, true ) );
        // Several picked items arrive as ClipData rather than through setData; the clip's label is
        // empty.
        ClipData clip = ClipData.newRawUri( "", first );
        clip.addItem( new ClipData.Item( second ) );
        Intent data = new Intent();
        data.setClipData( clip );
        Intent chooser = answer( Activity.RESULT_OK, data );
        assertEquals( 5, ((Intent) chooser.getParcelableExtra( Intent.EXTRA_INTENT )).getIntExtra( MediaStore.EXTRA_PICK_IMAGES_MAX, 0 ) );

        JSONArray assets = selected();
        assertEquals( 2, assets.length() );
        // Assets keep the clip's order, so index 1 is second, which is 30 pixels wide.
        assertEquals( "second.png", assets.getJSONObject( 1 ).getString( "filename" ) );
        assertEquals( 30, assets.getJSONObject( 1 ).getInt( "width" ) );
    }

    @Test
    public void nativePickerReportsAVideosRotationAsExif() throws Exception
    {
        String path = new File( RuntimeEnvironment.getApplication().getFilesDir(), "clip.mp4" ).getPath();
        // The file is never written; the shadow retriever answers with the metadata registered for
        // this path's DataSource.
        DataSource video = DataSource.toDataSource( path );
        ShadowMediaMetadataRetriever.addMetadata( video, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640" );
        ShadowMediaMetadataRetriever.addMetadata( video, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "480" );
        ShadowMediaMetadataRetriever.addMetadata( video, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90" );

        call( cameraRoll, "browseForAsset", options( 1, true ) );
        // A file uri with no media store row, so in this test 640 and the rotation can only come
        // from the retriever metadata above.
        answer( Activity.RESULT_OK, new Intent().setData( Uri.fromFile( new File( path ) ) ) );
        JSONObject asset = selected().getJSONObject( 0 );
        assertEquals( "video", asset.getString( "type" ) );
        assertEquals( 640, asset.getInt( "width" ) );
        // Shown turned 90 degrees clockwise: EXIF's ORIENTATION_ROTATE_90
        assertEquals( "6", asset.getString( "orientation" ) );
    }

    @Test
    public void nativePickerCancelled() throws Exception
    {
        call( cameraRoll, "browseForAsset", options( 1, true ) );
        answer( Activity.RESULT_CANCELED, null );
        // The native picker's cancel event carries an empty level, while the permissionless
        // picker's carries "{}".
        assertEquals( "", host.await( "camerarollextended:cancel" ) );
    }

    @Test
    public void permissionlessPickerSelectsOne() throws Exception
    {
        assertTrue( call( cameraRoll, "permissionlesspicker_isSupported" ).getAsBool() );
        assertTrue( call( cameraRoll, "permissionlesspicker_browse", "{\"type\":\"image\",\"maximumCount\":1}" ).getAsBool() );
        Intent picker = answer( Activity.RESULT_OK, new Intent().setData( second ) );
        // No chooser here: the started intent is the photo picker intent itself.
        assertEquals( MediaStore.ACTION_PICK_IMAGES, picker.getAction() );
        assertEquals( "second.png", selected().getJSONObject( 0 ).getString( "filename" ) );

        // The native picker's answer afterwards is one selection, not one for each picker.
        call( cameraRoll, "browseForAsset", options( 1, true ) );
        answer( Activity.RESULT_OK, new Intent().setData( first ) );
        // The main looper is idled directly because await would return at once on the select event
        // already recorded.
        shadowOf( android.os.Looper.getMainLooper() ).idle();
        assertEquals( 2, host.levels( "camerarollextended:select" ).size() );
    }

    @Test
    public void permissionlessPickerSelectsSeveral() throws Exception
    {
        call( cameraRoll, "permissionlesspicker_browse", "{\"type\":\"image\",\"maximumCount\":3}" );
        ClipData clip = ClipData.newRawUri( "", first );
        clip.addItem( new ClipData.Item( second ) );
        Intent data = new Intent();
        data.setClipData( clip );
        Intent picker = answer( Activity.RESULT_OK, data );
        assertEquals( 3, picker.getIntExtra( MediaStore.EXTRA_PICK_IMAGES_MAX, 0 ) );
        assertEquals( 2, selected().length() );
    }

    @Test
    public void permissionlessPickerCancelled() throws Exception
    {
        call( cameraRoll, "permissionlesspicker_browse", "{\"type\":\"video\",\"maximumCount\":1}" );
        answer( Activity.RESULT_CANCELED, null );
        assertEquals( "{}", host.await( "camerarollextended:cancel" ) );
    }
}
