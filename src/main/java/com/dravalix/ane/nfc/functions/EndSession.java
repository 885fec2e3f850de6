/*
 * FRE function that ignores its arguments, calls endSession on the shared NFCContext singleton,
 * and returns null.
 */
package com.dravalix.ane.nfc.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.dravalix.ane.nfc.NFCContext;

public class EndSession implements FREFunction {
    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        NFCContext.getInstance().endSession();
        return null;
    }
}
