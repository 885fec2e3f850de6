/*
 * Returns BluetoothLEContext.getInstance() for any requested context type; initialize and dispose
 * do nothing.
 */
package com.dravalix.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class BluetoothLEExtension implements FREExtension {

    @Override
    public FREContext createContext(String contextType) {

        return BluetoothLEContext.getInstance();
    }

    @Override
    public void initialize() {	}

    @Override
    public void dispose() {	}
}
