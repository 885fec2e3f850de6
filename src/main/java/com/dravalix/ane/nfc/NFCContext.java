/*
 * Bridges Android NFC reader mode to the native extension: it reads NDEF tags and writes messages
 * back, and sends results as status events carrying JSON or plain strings. One static instance is
 * shared. init registers an adapter-state receiver and starts reader mode, while startSession and
 * endSession toggle the static sessionActive flag that decides whether discovered tags are
 * processed. Each processed tag is kept in currentTag, and writeTag later writes to that tag.
 * appToBackground and appToForeground stop and restart reader mode through the readerModeStarted
 * flag.
 */
package com.dravalix.ane.nfc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.dravalix.ane.nfc.functions.AppToBackground;
import com.dravalix.ane.nfc.functions.AppToForeground;
import com.dravalix.ane.nfc.functions.EndSession;
import com.dravalix.ane.nfc.functions.GetNfcStatus;
import com.dravalix.ane.nfc.functions.Init;
import com.dravalix.ane.nfc.functions.OpenNfcSettings;
import com.dravalix.ane.nfc.functions.StartSession;
import com.dravalix.ane.nfc.functions.WriteTag;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NFCContext extends FREContext {
   
    private final static String TAG = NFCContext.class.getSimpleName();
    
    /**
     * While this is false, the reader callback ignores every discovered tag. Only startSession and
     * endSession set it here.
     */
    public static boolean sessionActive = false;
    
    /**
     * Created eagerly and returned both by getInstance and by NFCExtension.createContext, so every
     * context request shares this state.
     */
    private static final NFCContext instance = new NFCContext();
    
    /**
     * Holds the last tag handled during an active session. writeTag writes to it, and each newly
     * processed tag replaces it.
     */
    private Tag currentTag;
    
    /**
     * Set true as soon as startReaderMode runs, whether or not an adapter exists, and cleared only
     * by appToBackground.
     */
    private boolean readerModeStarted = false;
    
    /**
     * The context the state receiver is registered on. Null means nothing is registered, which
     * dispose checks before unregistering.
     */
    private Context receiverContext;
   
  
   
    /**
     * Maps the names the ActionScript side calls to handler objects. A new map and new handlers
     * are built on every call.
     */
    public Map<String, FREFunction> getFunctions() {
        Map<String, FREFunction> functions = new HashMap<String, FREFunction>();
        functions.put("Init", new Init());
        functions.put("StartSession", new StartSession());
        functions.put("EndSession", new EndSession());
        functions.put("GetNfcStatus", new GetNfcStatus());
        functions.put("OpenNfcSettings", new OpenNfcSettings());
        functions.put("AppToForeground", new AppToForeground());
        functions.put("AppToBackground", new AppToBackground());
        functions.put("WriteTag", new WriteTag());
        
        return functions;
    }
 
    /**
     * Unregisters the adapter-state receiver only if init registered one, and clears the context
     * so a later init registers it again.
     */
    public void dispose() {
    	if (receiverContext != null) {
    		receiverContext.unregisterReceiver(mReceiver);
    		receiverContext = null;
    	}
    }
    
    public static NFCContext getInstance() {
        return instance;
    }
    
    /**
     * Registers the receiver once per distinct application context, so repeated init calls do not
     * register twice. It then starts reader mode, which does nothing if reader mode is already
     * started.
     */
    public void init() {
    	Context context = getActivity().getApplicationContext();
    	if (receiverContext != context) {
    		context.registerReceiver(mReceiver, new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED));
    		receiverContext = context;
    	}
    	this.startReaderMode();
    }
    
    /**
     * Reader mode is started before the flag is set. Any tag discovered while the flag is still
     * false is ignored.
     */
    public void startSession() {
    	this.startReaderMode();
    	NFCContext.sessionActive = true;
    }
    
    /**
     * Only clears the flag. Reader mode stays enabled, but the callback then skips every tag.
     */
    public void endSession() {
    	NFCContext.sessionActive = false;
    }
    
    public void appToForeground() {
    	this.startReaderMode();
    }
    
    /**
     * Clears the flag first so that appToForeground can enable reader mode again, then disables it
     * on the activity if an adapter exists.
     */
    public void appToBackground() {
    	if (this.readerModeStarted) {
			this.readerModeStarted = false;
	    	NfcAdapter adapter = NfcAdapter.getDefaultAdapter(getActivity());
			if (adapter != null) {			
				adapter.disableReaderMode(getActivity());
			}	
		}
    }
    
    protected void startReaderMode() {
    	
    	if (!this.readerModeStarted) {
    		
    		this.readerModeStarted = true;
        	Bundle bundle = new Bundle();
        	NfcAdapter adapter = NfcAdapter.getDefaultAdapter(getActivity());        	
        	if (adapter != null) {			
        		
        		// Only NFC-V is polled, so NFC-A or NFC-B tags never reach the callback. The
        		// bundle passed with these options is empty.
        		int options = NfcAdapter.FLAG_READER_NFC_V|NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS;
        		
        		adapter.enableReaderMode(getActivity(), new NfcAdapter.ReaderCallback() {
    	    	    @Override
    	    	    public void onTagDiscovered(Tag tag) {
    	    	    	
    	    	    	// A tag is handled only during a session and only if its tech list
    	    	    	// includes Ndef, so non-NDEF tags are dropped silently.
    	    	    	if (NFCContext.sessionActive && Arrays.asList(tag.getTechList()).contains(Ndef.class.getName())) {
    	    	    		
    	    	    		// Any exception from processing is swallowed, so the ActionScript side
    	    	    		// gets no event for that tag, though currentTag has already been
    	    	    		// updated.
    	    	    		try {
    	    	    			currentTag = tag;
    	    	    			processTag(tag);
    	    	    		} catch (Exception e) {						
    	    				}
    	    	    	}
    	    	    }
    	    	}, options, bundle);
        	}
        }
    }
    
    /**
     * Builds JSON from the NDEF message cached at discovery, without tag I/O. The output holds the
     * tag id as uppercase hex and one message whose records each carry a tnf label and, depending
     * on type, a type, url or payload field.
     */
    protected void processTag(Tag tag) {
    	Ndef ndef = Ndef.get(tag);
    	NdefMessage ndefMsg = ndef.getCachedNdefMessage();
    	
    	JSONObject tagData = new JSONObject();  	
    	
    	try {
    		
    		// For example, id bytes {0x04, 0xA1} become "04A1".
    		tagData.put("id", byteArrayToString(tag.getId()));
    		
    		JSONArray messages = new JSONArray();
    		JSONArray records  = new JSONArray();
    		JSONObject message = new JSONObject();
    		
    		// A null cached message gives an empty records list, but the output still contains one
    		// message object.
    		NdefRecord[] ndefRecords = ndefMsg != null ? ndefMsg.getRecords() : new NdefRecord[0];
    		for (int i = 0; i < ndefRecords.length; i++) {
    			
    			NdefRecord ndefRecord = ndefRecords[i];		
    			
    			JSONObject record = new JSONObject();
    			
    			// Well-known records report their ASCII type and a URI when toUri can form one.
    			// External records report their ASCII type and the payload as hex. Every other TNF
    			// is labelled unknown with no further fields.
    			switch(ndefRecord.getTnf()) {    			
    			case NdefRecord.TNF_WELL_KNOWN:
    				record.put("tnf", "wellKnown");
    				record.put("type", new String(ndefRecord.getType(), Charset.forName("ascii")));
    				// putOpt skips a null value, so a well-known record without a URI simply has
    				// no url key.
    				record.putOpt("url", ndefRecord.toUri() != null ? ndefRecord.toUri().toString() : null);
    				break;
    			case NdefRecord.TNF_EXTERNAL_TYPE:
    		  		record.put("tnf","external");
    		  		record.put("type", new String(ndefRecord.getType(), Charset.forName("ascii")));
    		  		record.put("payload", byteArrayToString(ndefRecord.getPayload()));
    		  		break;    		  		
    			default:    				
    				record.put("tnf","unknown");
    			}
    			
    			records.put(record);

    		}
    		
    		message.put("records", records);		
    		messages.put(message);    		
    		tagData.put("messages", messages);
    		
    	} catch(JSONException e) {}
    	
    	// This is sent even after a JSONException, in which case the JSON holds only the fields
    	// added before the failure.
    	this.dispatchStatusEventAsync("tagNdefData", tagData.toString());
    }
    
    /**
     * Parses JSON in the shape processTag emits, uses only the first message's records, and writes
     * them as one NDEF message to currentTag. The result is sent as a writeTagResult event:
     * writeSuccess, tagLost, writeFail, or a JSON parsing error message.
     */
    public void writeTag(String msg) {
    	
    	String resultMsg = "writeFail";
    	
    	try {
    		JSONObject msgObj = new JSONObject(msg);
    		JSONArray msgRecords = msgObj.getJSONArray("messages").getJSONObject(0).getJSONArray("records");
    		NdefRecord[] records = new NdefRecord[msgRecords.length()];

    		for (int i = 0; i < msgRecords.length(); i++) {
    			NdefRecord record;
    			JSONObject jsonRecord = msgRecords.getJSONObject(i);
    			
    			switch(jsonRecord.getString("tnf")) {
    				case "wellKnown" :
    					// wellKnown records are rebuilt from url alone as URI records. external
    					// records are built from type, an empty id and a hex payload.
    					record = NdefRecord.createUri(jsonRecord.getString("url"));
    					break;
    				case "external" :
    					record = new NdefRecord(
    							NdefRecord.TNF_EXTERNAL_TYPE,
    							jsonRecord.getString("type").getBytes(Charset.forName("US-ASCII")),
    							new byte[0],
    							hexStringToByteArray(jsonRecord.getString("payload"))
    					);
    					break;
    				default :
    					record = null;
    			}
    			
    			records[i] = record;
    		}
    		
    		NdefMessage message = new NdefMessage(records);   		
    		Ndef ndef = Ndef.get(this.currentTag);
    		
    		// The finally block closes the connection again whatever happened, and any error from
    		// that second close is ignored.
    		try {
    			ndef.connect();
    			ndef.writeNdefMessage(message);    			
    			ndef.close();
    			resultMsg = "writeSuccess";
    		} catch (TagLostException tle) {
    			// The tag left the field before or during the write.
    			resultMsg = "tagLost";
    		} catch (Exception exc) {
				resultMsg = "writeFail";
			} finally {
				try { ndef.close(); } catch (Exception exc) {}
			}
    		
    	} catch (JSONException exc) {
    		// The JSON library's own message, for example for a missing messages key, becomes the
    		// result string itself.
    		resultMsg = exc.getMessage();
    	} catch (RuntimeException exc) {
    		// Other runtime failures are reported as writeFail, such as an odd-length hex payload
    		// or an empty records array that NdefMessage refuses.
    		resultMsg = "writeFail";
    	}
    	
    	this.dispatchStatusEventAsync("writeTagResult", resultMsg);    	
    }
    
    /**
     * Scans a tag's external-type records for the ':id', ':setup' and ':rev' types. If the id is
     * valid and there is no setup or rev record, it writes back the original id record, a ':setup'
     * record with payload 0x01, and a URI built from the id. The outcome is sent as a
     * monitorActivation event with action and id.
     */
    protected void processNdefMessage(Tag tag, NdefMessage ndefMsg) {
    	
    	String idStr = "";
    	NdefRecord idRecord = null;
    	boolean hasSetup = false;
    	boolean hasRev = false;
    	NdefRecord[] records = ndefMsg.getRecords();    	
    	
    	// Parse returned records
    	for (int i = 0; i < records.length; i++) {  		
    		NdefRecord record = records[i];
    		switch(record.getTnf()) {
    		  case NdefRecord.TNF_EXTERNAL_TYPE:
    			  String type = new String(record.getType(), Charset.forName("ascii"));
    			  if ("com.dravalix:id".equals(type)) {
    				  idStr = new String(record.getPayload(), Charset.forName("ascii"));
    				  idRecord = record;
    			  } else if ("com.dravalix:setup".equals(type)) {
    				  hasSetup = true;
    			  } else if ("com.dravalix:rev".equals(type)) {
    				  hasRev = true;
    			  }
    			  break;
    			case NdefRecord.TNF_WELL_KNOWN:
    				break;
    		}
    	}
    	
    	
    	// This default covers both a missing id record and a present rev record.
    	String nfcResult = "incompatibleVersion";

    	// If we found the id record
    	if (idRecord != null && !hasRev) {
    		
    		// For example, a 10-character alphanumeric id such as "AB12CD34EF" passes, while an
    		// 11-character id gives invalidId.
    		if (!this.isValidSerial(idStr)) {
    			nfcResult = "invalidId";
    		} else if (hasSetup) {
    			nfcResult = "alreadyActivated";
    		} else {
    			
    			byte[] setupPayload = { 0x01 };
    			
        		// isValidSerial guarantees exactly 10 characters, so substring(0, 10) is the whole
        		// id.
        		NdefRecord uriRecord = NdefRecord.createUri("http://shortlink.example/"+ idStr.substring(0, 10));
        		
    			NdefRecord[] ndefRecords = new NdefRecord[] {
    				idRecord,
        			new NdefRecord(NdefRecord.TNF_EXTERNAL_TYPE, "com.dravalix:setup".getBytes(Charset.forName("US-ASCII")), new byte[0], setupPayload),
        			uriRecord
        		};
    			
    			NdefMessage message = new NdefMessage(ndefRecords);   		
    	   		Ndef ndef = Ndef.get(tag);
    			
    			try {
    				ndef.connect();
    				ndef.writeNdefMessage(message);    			
    				ndef.close();
    				nfcResult = "activationSuccess";
    			} catch (TagLostException tle) {
    				nfcResult = "tagLost";
    			} catch (Exception exc) {
    				nfcResult = "writeFail";
    			} finally {
    				try { ndef.close(); } catch (Exception exc) {}
    			}
    		}
    	}
    	
    	Log.i(TAG, "wdtlNfc "+nfcResult);
    		
		JSONObject nfcMsg = new JSONObject();
		
		// JSON errors are ignored, so the event still goes out, possibly with fewer fields.
		try {
			nfcMsg.put("action", nfcResult);
			nfcMsg.put("id", idStr);    		
		} catch (JSONException ex) {}
		
		this.dispatchStatusEventAsync("monitorActivation", nfcMsg.toString());
    }
    
    
    
    /**
     * True only for exactly ten ASCII letters or digits. Null or any other length fails.
     */
    private boolean isValidSerial(String str) {
    	return (str != null && str.length() == 10 && str.matches("^[A-Za-z0-9]+$"));
    }
    
    /**
     * Turns each pair of hex digits into one byte, so "0aFF" gives {0x0A, 0xFF}. The input must
     * have even length, because an odd trailing character throws StringIndexOutOfBoundsException.
     */
    private byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                                 + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }
    
    /**
     * Writes two uppercase hex digits per byte, and a null or empty array yields an empty string.
     * For example, {0x0F, (byte) 0xA0} gives "0FA0", since %X prints negative bytes unsigned.
     */
    protected String byteArrayToString(byte[] bytes) {
    	String result = "";
    	if (bytes != null && bytes.length > 0) {
    		StringBuilder builder = new StringBuilder(bytes.length);
    		for (byte b : bytes) {
    			builder.append(String.format("%02X", b));
    		}
    		result = builder.toString();
    	}
    		    	
    	return result;
    }
    
    /**
     * Turns adapter-state broadcasts into nfcStatus events: off gives disabled and on gives
     * enabled. Transitional states such as turning on or off send nothing.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, action);
			if (action.equals(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED)) {
                // A broadcast without the state extra is treated as off.
                final int state = intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE,
                        NfcAdapter.STATE_OFF);
                switch (state) {
                    case NfcAdapter.STATE_OFF:
                        dispatchStatusEventAsync("nfcStatus", "disabled");
                        break;
                    
                    case NfcAdapter.STATE_ON:
                        dispatchStatusEventAsync("nfcStatus", "enabled");
                        break;
                }
            }
        }
    };
}
