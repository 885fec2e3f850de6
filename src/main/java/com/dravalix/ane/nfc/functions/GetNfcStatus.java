/*
 * Reports NFC availability as "noAdapter", "enabled" or "disabled", using the default NfcAdapter
 * for the activity held by NFCContext.
 */
package com.dravalix.ane.nfc.functions;

import android.app.Activity;
import android.nfc.NfcAdapter;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.dravalix.ane.nfc.NFCContext;

public class GetNfcStatus implements FREFunction {
	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		try {
			String status;
			Activity activity = NFCContext.getInstance().getActivity();
			NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);

			// A device without NFC hardware gets a null adapter, so this check must come before
			// isEnabled.
			if (adapter == null) {
				status = "noAdapter";
			} else if (adapter.isEnabled()) {
				status = "enabled";
			} else {
				status = "disabled";
			}

			return FREObject.newObject(status);
		} catch (Exception e) {
			return null;
		}
	}
}
