/*
 * FRE function that ignores its arguments, calls appToBackground on the shared NFCContext
 * singleton, and returns null to the runtime.
 */
package com.dravalix.ane.nfc.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.dravalix.ane.nfc.NFCContext;

public class AppToBackground implements FREFunction {
    @Override
    public FREObject call(final FREContext context, final FREObject[] args) {
        NFCContext.getInstance().appToBackground();
        return null;
    }
}
