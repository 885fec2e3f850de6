/*
 * FRE function that opens the system NFC settings screen by starting an ACTION_NFC_SETTINGS intent
 * from the activity held by NFCContext, then returns null.
 */
package com.dravalix.ane.nfc.functions;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.dravalix.ane.nfc.NFCContext;

public class OpenNfcSettings implements FREFunction {
    @Override
    public FREObject call(final FREContext context, final FREObject[] args) {
        Activity activity = NFCContext.getInstance().getActivity();
        activity.startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
        return null;
    }
}
