/*
 * A native function that ignores its context and arguments and always returns null to the caller.
 */
package com.dravalix.ane.function;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class CloseAdaptor implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		return null;
	}

}
