package com.elsarix.extension.camerarollextended;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

import com.adobe.fre.FREBitmapData;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.ByteBuffer;

import testhost.AirHost;
import testhost.MediaStoreStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testhost.AirHost.call;
import static testhost.AirHost.object;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraRollExtendedExtensionTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AirHost host;
    private FREContext cameraRoll;
    private MediaStoreStandIn mediaStore;

    @Before
    public void setUp()
    {
        Context app = RuntimeEnvironment.getApplication();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 512 × 1024 × 1024 = 536,870,912 bytes, set on the activity manager shadow before the
        // extension is loaded.
        memory.availMem = 512L * 1024 * 1024;
        shadowOf( (ActivityManager) app.getSystemService( Context.ACTIVITY_SERVICE ) ).setMemoryInfo( memory );
        // Installed before the extension is loaded; its rows list receives the inserts that the
        // add tests check, and acceptInserts lets a test refuse them.
        mediaStore = MediaStoreStandIn.install();
        host = new AirHost();
        cameraRoll = host.load( new CameraRollExtendedExtension() );
    }

    private static int pixel( FREBitmapData bitmapData, int x, int y )
    {
        // The bits are only read between acquire and release.
        bitmapData.acquire();
        ByteBuffer bits = bitmapData.getBits();
        // getLineStride32 counts 32-bit pixels per row, so the index is y × stride + x. For a
        // stride of 40, pixel (20, 15) is 15 × 40 + 20 = 620.
        int color = bits.asIntBuffer().get( y * bitmapData.getLineStride32() + x );
        bitmapData.release();
        return color;
    }

    private String image( String name, int width, int height, int color ) throws Exception
    {
        return Uri.fromFile( MediaStoreStandIn.png( folder.getRoot(), name, width, height, color ) ).toString();
    }

    private static FREObject asset( String url ) throws Exception
    {
        // Asset description for the assets_ functions: a full-resolution PNG image at the given
        // url with orientation "0". The stated size is 400 × 300 whatever the url points to.
        return object( "filename", "", "url", url, "orientation", "0", "mimetype", "image/png", "type", "image",
                "representation", "full:resolution", "scale", 1.0, "width", 400, "height", 300 );
    }

    @Test
    public void describesItself() throws Exception
    {
        assertTrue( call( cameraRoll, "isSupported" ).getAsBool() );
        assertEquals( "2.0", call( cameraRoll, "version" ).getAsString() );
        assertEquals( "Android", call( cameraRoll, "implementation" ).getAsString() );
    }

    @Test
    public void authorisationFollowsTheMediaPermissions() throws Exception
    {
        // With nothing granted and no rationale flagged, the status is not_determined.
        assertEquals( "not_determined", call( cameraRoll, "authorisationStatus" ).getAsString() );
        assertFalse( call( cameraRoll, "hasAuthorisation" ).getAsBool() );

        // Flagging the rationale for READ_MEDIA_IMAGES alone is enough to turn the status into
        // should_explain.
        shadowOf( RuntimeEnvironment.getApplication().getPackageManager() ).setShouldShowRequestPermissionRationale( Manifest.permission.READ_MEDIA_IMAGES, true );
        assertEquals( "should_explain", call( cameraRoll, "authorisationStatus" ).getAsString() );

        assertTrue( call( cameraRoll, "requestAuthorisation" ).getAsBool() );
        // The request asks for both media permissions, video first and then images.
        assertArrayEquals( new String[]{ Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES },
                shadowOf( host.app.get() ).getLastRequestedPermission().requestedPermissions );

        shadowOf( RuntimeEnvironment.getApplication() ).grantPermissions( Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES );
        // Once both permissions are granted, the status is authorised and hasAuthorisation returns
        // true.
        assertEquals( "authorised", call( cameraRoll, "authorisationStatus" ).getAsString() );
        assertTrue( call( cameraRoll, "hasAuthorisation" ).getAsBool() );
    }

    @Test
    public void opensTheAppDetailsSettings() throws Exception
    {
        assertTrue( call( cameraRoll, "canOpenDeviceSettings" ).getAsBool() );
        call( cameraRoll, "openDeviceSettings" );
        Intent started = shadowOf( host.app.get() ).getNextStartedActivity();
        assertEquals( Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction() );
        // The settings intent targets this app through a package: URI built from its package name.
        assertEquals( "package:" + host.app.get().getPackageName(), started.getData().toString() );
    }

    @Test
    public void loadAssetByURLThenDrawIt() throws Exception
    {
        String url = image( "red.png", 400, 300, Color.RED );
        // Returns true at once; the asset details arrive later in the loaded event, whose level is
        // JSON with an assets array.
        assertTrue( call( cameraRoll, "loadAssetByURL", url, "full:resolution" ).getAsBool() );
        JSONObject loaded = new JSONObject( host.await( "camerarollextended:asset:loaded" ) ).getJSONArray( "assets" ).getJSONObject( 0 );
        assertEquals( 400, loaded.getInt( "width" ) );
        assertEquals( 300, loaded.getInt( "height" ) );
        assertEquals( "image/png", loaded.getString( "mimetype" ) );

        FREBitmapData bitmapData = FREBitmapData.newBitmapData( 40, 30 );
        // The full-resolution 400 × 300 image is drawn into 40 × 30 bitmap data. The image is a
        // single colour, so its middle pixel (20, 15) is red whatever the scaling.
        assertTrue( call( cameraRoll, "getAssetBitmapData", url, bitmapData, "full:resolution" ).getAsBool() );
        assertEquals( Color.RED, pixel( bitmapData, 20, 15 ) );
    }

    @Test
    public void loadAssetByURLOfAMissingFileIsAnError() throws Exception
    {
        call( cameraRoll, "loadAssetByURL", Uri.fromFile( new File( folder.getRoot(), "none.png" ) ).toString(), "thumbnail" );
        // A missing file produces an error event and no loaded event.
        host.await( "camerarollextended:asset:error" );
        assertTrue( host.levels( "camerarollextended:asset:loaded" ).isEmpty() );
    }

    @Test
    public void cleanupCacheForAssetReleasesItAndGoesOnWithTheNextLoad() throws Exception
    {
        String red = image( "red.png", 40, 30, Color.RED );
        String blue = image( "blue.png", 40, 30, Color.BLUE );
        call( cameraRoll, "loadAssetByURL", red, "thumbnail" );
        host.await( "camerarollextended:asset:loaded" );
        // This second load waits behind the red asset, which stays held until cleanupCacheForAsset
        // is called.
        call( cameraRoll, "loadAssetByURL", blue, "thumbnail" );
        // The next load waits until the app releases the loaded asset.
        Thread.sleep( 200 );
        // Sleeping and idling the main looper would let the blue load finish if it were not
        // waiting; the loaded count stays at 1.
        shadowOf( android.os.Looper.getMainLooper() ).idle();
        assertEquals( 1, host.levels( "camerarollextended:asset:loaded" ).size() );

        // Releasing the red asset lets the waiting blue load go on. After the events are cleared,
        // the next loaded event is blue's.
        call( cameraRoll, "cleanupCacheForAsset", object( "url", red ) );
        host.events.clear();
        JSONObject next = new JSONObject( host.await( "camerarollextended:asset:loaded" ) ).getJSONArray( "assets" ).getJSONObject( 0 );
        assertEquals( blue, next.getString( "url" ) );
        // A released asset can no longer be drawn, so getAssetBitmapData returns false.
        assertFalse( call( cameraRoll, "getAssetBitmapData", red, FREBitmapData.newBitmapData( 4, 3 ), "thumbnail" ).getAsBool() );

        // cleanupCache releases the remaining blue asset as well.
        call( cameraRoll, "cleanupCache" );
        assertFalse( call( cameraRoll, "getAssetBitmapData", blue, FREBitmapData.newBitmapData( 4, 3 ), "thumbnail" ).getAsBool() );
    }

    @Test
    public void assetsLoadAssetResizesWithGlide() throws Exception
    {
        String url = image( "green.png", 400, 300, Color.GREEN );
        assertTrue( call( cameraRoll, "assets_isSupported" ).getAsBool() );
        // resizeBestFit keeps the aspect ratio inside the box: scale = min(200/400, 200/300) =
        // 0.5, so 400 × 300 becomes 200 × 150.
        FREObject bestFit = object( "autoOrient", true, "resizeMethod", "resizeBestFit", "width", 200, "height", 200 );
        assertTrue( call( cameraRoll, "assets_loadAsset", asset( url ), bestFit ).getAsBool() );
        JSONObject loaded = new JSONObject( host.await( "asset:loaded" ) );
        assertEquals( 200, loaded.getInt( "width" ) );
        assertEquals( 150, loaded.getInt( "height" ) );

        FREBitmapData bitmapData = FREBitmapData.newBitmapData( 200, 150 );
        assertTrue( call( cameraRoll, "assets_getAssetBitmapData", asset( url ), bestFit, bitmapData ).getAsBool() );
        // Pixel (100, 75) is the middle of the 200 × 150 result.
        assertEquals( Color.GREEN, pixel( bitmapData, 100, 75 ) );

        host.events.clear();
        // resizeFill gives exactly the requested 120 × 120, whatever the source ratio.
        call( cameraRoll, "assets_loadAsset", asset( url ), object( "autoOrient", false, "resizeMethod", "resizeFill", "width", 120, "height", 120 ) );
        JSONObject filled = new JSONObject( host.await( "asset:loaded" ) );
        assertEquals( 120, filled.getInt( "width" ) );
        assertEquals( 120, filled.getInt( "height" ) );
    }

    @Test
    public void assetsLoadAssetOfAMissingFileIsAnError() throws Exception
    {
        String url = Uri.fromFile( new File( folder.getRoot(), "none.png" ) ).toString();
        call( cameraRoll, "assets_loadAsset", asset( url ), object( "autoOrient", true, "resizeMethod", "resizeFill", "width", 10, "height", 10 ) );
        // The error event's level carries the failed asset description, whose url matches the one
        // passed in.
        assertEquals( url, new JSONObject( host.await( "asset:error" ) ).getJSONObject( "asset" ).getString( "url" ) );
    }

    @Test
    public void pathsOfALoadedAsset() throws Exception
    {
        String url = image( "red.png", 40, 30, Color.RED );
        call( cameraRoll, "loadAssetByURL", url, "thumbnail" );
        host.await( "camerarollextended:asset:loaded" );
        String path = Uri.parse( url ).getPath();
        FREObject asset = object( "url", url, "representation", "thumbnail" );

        // For a file URI, both the native path and the file path come back as the URI's path.
        assertEquals( path, call( cameraRoll, "getNativePathForAsset", asset ).getAsString() );
        assertEquals( path, call( cameraRoll, "getFileForAsset", asset ).getAsString() );
        assertTrue( call( cameraRoll, "getFileForAssetAsync", asset ).getAsBool() );
        // The async form returns true at once and reports the path in an assetfile:complete event.
        assertEquals( path, new JSONObject( host.await( "assetfile:complete" ) ).getString( "nativePath" ) );

        call( cameraRoll, "getFileForAssetAsync", object( "url", "file:///none.png", "representation", "thumbnail" ) );
        // For a url that was neither loaded nor present, the error event's level says "Failed to
        // find asset".
        assertEquals( "Failed to find asset", new JSONObject( host.await( "assetfile:error" ) ).getString( "error" ) );
    }

    @Test
    public void addBitmapDataWritesAJpegToThePictures() throws Exception
    {
        Bitmap colours = Bitmap.createBitmap( 8, 4, Bitmap.Config.ARGB_8888 );
        colours.eraseColor( Color.BLUE );
        // Columns 0 to 3 become yellow; columns 4 to 7 stay blue.
        for (int y = 0; y < 4; y++) for (int x = 0; x < 4; x++) colours.setPixel( x, y, Color.YELLOW );
        FREBitmapData bitmapData = FREBitmapData.newBitmapData( 8, 4 );
        // Copies the Android bitmap into the FREBitmapData, so the call below sees these pixels.
        com.elsarix.extension.camerarollextended.utils.FREImageUtils.drawBitmapToBitmapData( colours, bitmapData );

        // 0.8 is the quality and jpg the format.
        assertTrue( call( cameraRoll, "addBitmapData", bitmapData, "photo", 0.8, "jpg" ).getAsBool() );
        assertEquals( "content://media/external/images/media/1", new JSONObject( host.await( "camerarollextended:add:complete" ) ).getString( "identifier" ) );
        ContentValues row = mediaStore.rows.get( 0 );
        assertEquals( "photo.jpg", row.getAsString( MediaStore.MediaColumns.DISPLAY_NAME ) );
        // The MIME type column is written as image/jpg from the format argument, while the decoded
        // file below reports image/jpeg.
        assertEquals( "image/jpg", row.getAsString( MediaStore.MediaColumns.MIME_TYPE ) );
        assertEquals( "Pictures/SCS Diagnostic", row.getAsString( MediaStore.MediaColumns.RELATIVE_PATH ) );

        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap written = BitmapFactory.decodeFile( row.getAsString( MediaStore.MediaColumns.DATA ), options );
        assertEquals( "image/jpeg", options.outMimeType );
        assertEquals( 8, written.getWidth() );
        assertEquals( 4, written.getHeight() );
        // JPEG is lossy, so colours are checked with thresholds. (7, 2) lies in the blue half; (1,
        // 2) lies in the yellow half, where red is high and blue low.
        assertTrue( Color.blue( written.getPixel( 7, 2 ) ) > 200 && Color.red( written.getPixel( 7, 2 ) ) < 60 );
        assertTrue( Color.red( written.getPixel( 1, 2 ) ) > 200 && Color.blue( written.getPixel( 1, 2 ) ) < 60 );
    }

    @Test
    public void addBitmapDataRefusedByTheMediaStoreIsAnError() throws Exception
    {
        mediaStore.acceptInserts = false;
        call( cameraRoll, "addBitmapData", FREBitmapData.newBitmapData( 2, 2 ), "photo", 1.0, "png" );
        // The error identifier is the display name, the given name with the format as its
        // extension: photo.png.
        assertEquals( "photo.png", new JSONObject( host.await( "camerarollextended:add:error" ) ).getString( "identifier" ) );
    }

    @Test
    public void addFileCopiesItToThePictures() throws Exception
    {
        File file = MediaStoreStandIn.png( folder.getRoot(), "copy.png", 6, 6, Color.RED );
        // addFile returns true and reports completion in an addfile:complete event.
        assertTrue( call( cameraRoll, "addFile", file.getPath(), "image" ).getAsBool() );
        host.await( "camerarollextended:addfile:complete" );
        ContentValues row = mediaStore.rows.get( 0 );
        assertEquals( "copy.png", row.getAsString( MediaStore.MediaColumns.DISPLAY_NAME ) );
        // The copy in the media store matches the source file byte for byte.
        assertArrayEquals( java.nio.file.Files.readAllBytes( file.toPath() ),
                java.nio.file.Files.readAllBytes( new File( row.getAsString( MediaStore.MediaColumns.DATA ) ).toPath() ) );

        // A missing source file is refused at once with false.
        assertFalse( call( cameraRoll, "addFile", new File( folder.getRoot(), "none.png" ).getPath(), "image" ).getAsBool() );
    }

    @Test
    public void aWrongArgumentIsReportedAsAnExtensionError() throws Exception
    {
        // Called with no arguments, the function returns null and dispatches a single
        // extension:error event.
        assertNull( call( cameraRoll, "loadAssetByURL" ) );
        assertEquals( 1, host.levels( "extension:error" ).size() );
    }
}
