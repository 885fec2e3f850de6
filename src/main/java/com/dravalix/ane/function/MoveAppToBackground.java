/*
 * A native function that moves the activity's whole task to the back, sending the app to the
 * background, and returns null.
 */
package com.dravalix.ane.function;

import android.app.Activity;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

public class MoveAppToBackground implements FREFunction {
	
	@Override
	public FREObject call(FREContext ctx, FREObject[] args) {
		Activity act = ctx.getActivity();
		act.moveTaskToBack(true);
		return null;
	}
}
