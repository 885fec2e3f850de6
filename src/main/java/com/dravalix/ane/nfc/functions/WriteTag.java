/*
 * FRE function that reads its first argument as a string and passes it to NFCContext.writeTag.
 */
package com.dravalix.ane.nfc.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.dravalix.ane.nfc.NFCContext;

public class WriteTag implements FREFunction {
    @Override
    public FREObject call(final FREContext context, final FREObject[] args) {
        try {
            final String message = args[0].getAsString();
            NFCContext.getInstance().writeTag(message);
        } catch (Exception e) {
            // A missing argument or any exception from writeTag is reported as an async
            // writeTagResult event with code writeFail.
            context.dispatchStatusEventAsync("writeTagResult", "writeFail");
        }
        return null;
    }
}
