/*
 * The extension entry point. createContext returns the shared NFCContext for any context type, and
 * initialize and dispose do nothing.
 */
package com.dravalix.ane.nfc;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class NFCExtension implements FREExtension {
  
    @Override
    public FREContext createContext(String contextType) {
    	
        return NFCContext.getInstance();
    }

    @Override
    public void initialize() {	}
    
    @Override
    public void dispose() {	}  
}
