/*
 * Drives the NFC extension through a test host on Robolectric, using an adapter shadow whose
 * enabled state, reader mode and tag dispatch the tests control. Tags are built around a dynamic
 * proxy for the tag service. NDEF reads see a chosen message, and NDEF writes are either captured
 * in a list or fail with a chosen code. Each test starts from the state setUp forces: NFC present
 * and enabled, no session, no remembered tag, and the extension initialised. Results are read back
 * from the host, either as the levels of dispatched events or as the return values of the calls.
 */
package com.dravalix.ane.nfc;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.adobe.fre.FREContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import testhost.AirHost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testhost.AirHost.call;

@RunWith(RobolectricTestRunner.class)
public class NFCExtensionTest
{
    /**
     * Technology code that goes into the tag's tech list and into setConnectedTechnology, so the
     * tag both advertises NDEF and is connected by it.
     */
    private static final int TECH_NDEF = 6;
    /**
     * The extension reports this id as upper-case hex: the bytes 0x04, 0xA2, 0x3B, 0x11 become
     * "04A23B11", as the session test checks.
     */
    private static final byte[] TAG_ID = { 0x04, (byte) 0xA2, 0x3B, 0x11 };

    private AirHost host;
    private FREContext nfc;
    private NfcAdapter adapter;

    /** What the tag's connection (the device stand-in) received, and the result it gives. */
    private final List<NdefMessage> written = new ArrayList<NdefMessage>();
    /**
     * Returned by the proxy's ndefWrite. 0 counts as success and is the only value for which the
     * message is added to written; the failure test sets it to -1.
     */
    private int writeResult = 0;

    @Before
    public void setUp() throws Exception
    {
        // Declares NFC hardware on the shadow package manager before the adapter is fetched and
        // the extension is loaded.
        shadowOf( RuntimeEnvironment.getApplication().getPackageManager() ).setSystemFeature( PackageManager.FEATURE_NFC, true );
        host = new AirHost();
        adapter = NfcAdapter.getDefaultAdapter( host.app.get() );
        shadowOf( adapter ).setEnabled( true );
        // host.load gives back the context whose functions call() invokes by name.
        nfc = host.load( new NFCExtension() );
        // The context is one per process: each test starts as a new process, with no tag seen.
        ReflectionHelpers.setField( nfc, "currentTag", null );
        // Ending any session and going to the background before Init puts session and reader mode
        // back to a known start. After this sequence reader mode is on, which
        // readerModeFollowsTheApp checks first.
        call( nfc, "EndSession" );
        call( nfc, "AppToBackground" );
        call( nfc, "Init" );
    }

    private Tag ndefTag( NdefMessage message )
    {
        // Stands in for the tag service. isTagUpToDate and isNdef answer true, so the tag counts
        // as a present NDEF tag. ndefWrite adds args[1] to written only when writeResult is 0, and
        // always returns writeResult. Every other call gets null.
        INfcTag connection = (INfcTag) Proxy.newProxyInstance( INfcTag.class.getClassLoader(), new Class<?>[]{ INfcTag.class },
                ( proxy, method, args ) -> {
                    switch (method.getName())
                    {
                                                case "isTagUpToDate":
                        case "isNdef": return true;
                        case "ndefWrite":
                            if (writeResult == 0) written.add( (NdefMessage) args[ 1 ] );
                            return writeResult;
                        default: return null;
                    }
                } );
        // The extras the Ndef technology reads for this tag: the cached message, a maximum size of
        // 256 bytes, and a card state and type both set to 2.
        Bundle extras = new Bundle();
        extras.putParcelable( "ndefmsg", message );
        extras.putInt( "ndefmaxlength", 256 );
        extras.putInt( "ndefcardstate", 2 );
        extras.putInt( "ndeftype", 2 );
        Tag tag = new Tag( TAG_ID, new int[]{ TECH_NDEF }, new Bundle[]{ extras }, 1, 1L, connection );
        // Robolectric's BasicTagTechnology shadow connects without telling the tag: the tag
        // stand-in is connected by NDEF from the start.
        tag.setConnectedTechnology( TECH_NDEF );
        return tag;
    }

    private static NdefMessage message()
    {
        // Two records that cover two report shapes: a well-known URI record, reported with its
        // url, and an external-type record with an empty id and payload bytes 01 FE, reported as
        // hex.
        return new NdefMessage( new NdefRecord[]{
                NdefRecord.createUri( "https://example.com/device/42" ),
                new NdefRecord( NdefRecord.TNF_EXTERNAL_TYPE, "com.example:data".getBytes( StandardCharsets.US_ASCII ), new byte[ 0 ], new byte[]{ 0x01, (byte) 0xFE } ) } );
    }

    @Test
    public void readerModeFollowsTheApp() throws Exception
    {
        // Reader mode is already on straight after setUp; the background and foreground calls
        // switch it off and on again.
        assertTrue( shadowOf( adapter ).isInReaderMode() );
        call( nfc, "AppToBackground" );
        assertFalse( shadowOf( adapter ).isInReaderMode() );
        call( nfc, "AppToForeground" );
        assertTrue( shadowOf( adapter ).isInReaderMode() );
    }

    @Test
    public void aSessionReportsNdefTagsUntilItEnds() throws Exception
    {
        // Without a session, a discovered tag produces no tagNdefData event.
        shadowOf( adapter ).dispatchTagDiscovered( ndefTag( message() ) );
        assertTrue( host.levels( "tagNdefData" ).isEmpty() );

        call( nfc, "StartSession" );
        shadowOf( adapter ).dispatchTagDiscovered( ndefTag( message() ) );
        // Each tag seen during a session yields one event. Its level is JSON holding the id and,
        // for each message, a list of records.
        JSONObject tag = new JSONObject( host.levels( "tagNdefData" ).get( 0 ) );
        assertEquals( "04A23B11", tag.getString( "id" ) );
        JSONArray records = tag.getJSONArray( "messages" ).getJSONObject( 0 ).getJSONArray( "records" );
        assertEquals( "wellKnown", records.getJSONObject( 0 ).getString( "tnf" ) );
        assertEquals( "U", records.getJSONObject( 0 ).getString( "type" ) );
        assertEquals( "https://example.com/device/42", records.getJSONObject( 0 ).getString( "url" ) );
        assertEquals( "external", records.getJSONObject( 1 ).getString( "tnf" ) );
        assertEquals( "com.example:data", records.getJSONObject( 1 ).getString( "type" ) );
        // The payload bytes 0x01, 0xFE come back as upper-case hex.
        assertEquals( "01FE", records.getJSONObject( 1 ).getString( "payload" ) );

        // A well-known record that is no URI, such as text, is reported without a url.
        shadowOf( adapter ).dispatchTagDiscovered( ndefTag( new NdefMessage( NdefRecord.createTextRecord( "en", "hello" ) ) ) );
        // Event index 1 comes from the tag carrying the text record.
        JSONObject text = new JSONObject( host.levels( "tagNdefData" ).get( 1 ) ).getJSONArray( "messages" ).getJSONObject( 0 ).getJSONArray( "records" ).getJSONObject( 0 );
        assertEquals( "T", text.getString( "type" ) );
        assertFalse( text.has( "url" ) );

        call( nfc, "EndSession" );
        shadowOf( adapter ).dispatchTagDiscovered( ndefTag( message() ) );
        // Still two events: the tag seen after EndSession is not reported.
        assertEquals( 2, host.levels( "tagNdefData" ).size() );
    }

    @Test
    public void writeTagWritesTheRecordsToTheTag() throws Exception
    {
        call( nfc, "StartSession" );
        // WriteTag writes to the tag seen last, so a session is started and a tag discovered
        // first.
        shadowOf( adapter ).dispatchTagDiscovered( ndefTag( new NdefMessage( NdefRecord.createUri( "https://example.com/old" ) ) ) );

        // The record JSON uses the same keys as the read report. The payload hex is lower case
        // here and still decodes to 0x01, 0xFE, as the assertions below check.
        call( nfc, "WriteTag", "{\"messages\":[{\"records\":["
                + "{\"tnf\":\"wellKnown\",\"url\":\"https://example.com/device/42\"},"
                + "{\"tnf\":\"external\",\"type\":\"com.example:data\",\"payload\":\"01fe\"}]}]}" );
        // Exactly one writeTagResult event, with level writeSuccess.
        assertEquals( Arrays.asList( "writeSuccess" ), host.levels( "writeTagResult" ) );
        NdefRecord[] records = written.get( 0 ).getRecords();
        assertEquals( "https://example.com/device/42", records[ 0 ].toUri().toString() );
        assertEquals( NdefRecord.TNF_EXTERNAL_TYPE, records[ 1 ].getTnf() );
        assertArrayEquals( new byte[]{ 0x01, (byte) 0xFE }, records[ 1 ].getPayload() );
    }

    @Test
    public void writeTagReportsFailures() throws Exception
    {
        String uriMessage = "{\"messages\":[{\"records\":[{\"tnf\":\"wellKnown\",\"url\":\"https://example.com\"}]}]}";
        // No tag has been seen yet.
        call( nfc, "WriteTag", uriMessage );
        assertEquals( Arrays.asList( "writeFail" ), host.levels( "writeTagResult" ) );
        // Clearing the events makes the indexes below count only the two writes that follow.
        host.events.clear();

        call( nfc, "StartSession" );
        shadowOf( adapter ).dispatchTagDiscovered( ndefTag( message() ) );

        // The tag has left the field: the write fails with an I/O error.
        writeResult = -1;
        // The proxy returns -1, so this write reports writeFail and adds nothing to written.
        call( nfc, "WriteTag", uriMessage );
        // Truncated JSON fails to parse; the level of its result carries the parser's message,
        // which contains "End of input".
        call( nfc, "WriteTag", "{\"messages\":" );
        List<String> results = host.levels( "writeTagResult" );
        assertEquals( "writeFail", results.get( 0 ) );
        assertTrue( results.get( 1 ), results.get( 1 ).contains( "End of input" ) );
        assertTrue( written.isEmpty() );
    }

    @Test
    public void nfcStatusAndSettings() throws Exception
    {
        assertEquals( "enabled", call( nfc, "GetNfcStatus" ).getAsString() );
        // Disabling the adapter changes the next answer, so the status is read from the adapter on
        // each call.
        shadowOf( adapter ).setEnabled( false );
        assertEquals( "disabled", call( nfc, "GetNfcStatus" ).getAsString() );

        call( nfc, "OpenNfcSettings" );
        // OpenNfcSettings starts an activity with the NFC settings action from the host's
        // activity.
        assertEquals( Settings.ACTION_NFC_SETTINGS, shadowOf( host.app.get() ).getNextStartedActivity().getAction() );

        // The state-change broadcasts, off then on, are delivered only once the main looper is
        // idled. Each becomes an nfcStatus event, in order.
        RuntimeEnvironment.getApplication().sendBroadcast( new Intent( NfcAdapter.ACTION_ADAPTER_STATE_CHANGED ).putExtra( NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_OFF ) );
        RuntimeEnvironment.getApplication().sendBroadcast( new Intent( NfcAdapter.ACTION_ADAPTER_STATE_CHANGED ).putExtra( NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_ON ) );
        shadowOf( Looper.getMainLooper() ).idle();
        assertEquals( Arrays.asList( "disabled", "enabled" ), host.levels( "nfcStatus" ) );
    }

    @Test
    public void noAdapterWithoutNfc() throws Exception
    {
        // The flag changes after the extension was loaded with hardware present, yet GetNfcStatus
        // answers noAdapter, so the check happens at call time.
        ShadowNfcAdapter.setNfcHardwareExists( false );
        assertEquals( "noAdapter", call( nfc, "GetNfcStatus" ).getAsString() );
    }
}
