/*
 * Opens the permissionless picker with options sent from the caller as a JSON string in the first
 * argument. The string is parsed into a JSONObject and loaded into a PermissionlessPickerOptions,
 * and browse's result is returned. Unlike the asset and auth functions, there is no ctx.v check.
 */
package com.elsarix.extension.camerarollextended.functions.picker;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.elsarix.extension.camerarollextended.CameraRollExtendedContext;
import com.elsarix.extension.camerarollextended.picker.PermissionlessPickerOptions;
import com.elsarix.extension.camerarollextended.utils.Errors;

import org.json.JSONObject;

public class BrowseFunction implements FREFunction
{
    @Override
    public FREObject call( FREContext context, FREObject[] args )
    {
        try
        {
            CameraRollExtendedContext ctx = (CameraRollExtendedContext) context;

            String                 options_string = args[0].getAsString();
            // Malformed JSON throws here; the exception is logged and the caller gets null.
            JSONObject             options_json   = new JSONObject( options_string );
            PermissionlessPickerOptions options          = new PermissionlessPickerOptions();
            // Options must be filled before browse is called, since browse reads only this object.
            options.fromJSONObject( options_json );

            return FREObject.newObject( ctx.controller().permissionlessPicker().browse( options ) );
        }
        catch (Exception e)
        {
            Errors.handleException( e );
        }
        return null;
    }
}
