/*
 * Builds the list of permissions to request, checks whether they are granted, decides whether a
 * rationale is due and sends the request. Each instance method reads the activity from the context
 * at the moment it is called, so a live activity is needed then.
 */
package com.elsarix.core.auth;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.elsarix.core.utils.IExtensionContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Checks and requests the runtime permissions of an extension through the AIR app's activity.
 */
public class Authorisation
{
    private final IExtensionContext _extContext;


    public Authorisation( IExtensionContext extContext )
    {
        _extContext = extContext;
    }


    /**
     * @return the required permissions, then those optional ones that the app's manifest declares
     */
    public static String[] filterOptionalPermissionsFromManifest( Activity activity, List<String> required, List<String> optional )
    {
        // The required permissions are copied first and kept even when the manifest doesn't
        // declare them.
        List<String> permissions = new ArrayList<String>( required );
        try
        {
            PackageInfo info = activity.getPackageManager().getPackageInfo( activity.getPackageName(), PackageManager.GET_PERMISSIONS );
            // requestedPermissions is null when the manifest declares none, so that case counts as
            // an empty list.
            List<String> declared = info.requestedPermissions == null
                    ? new ArrayList<String>()
                    : Arrays.asList( info.requestedPermissions );
            for (String permission : optional)
            {
                // An optional permission is added only once and only when it is declared. For
                // example, required [A] and optional [A, B], with A and B declared, give [A, B].
                if (declared.contains( permission ) && !permissions.contains( permission ))
                {
                    permissions.add( permission );
                }
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // If the package lookup fails, only the required permissions are returned.
            e.printStackTrace();
        }
        return permissions.toArray( new String[0] );
    }


    public boolean hasPermissions( String[] permissions )
    {
        Activity activity = _extContext.getActivity();
        for (String permission : permissions)
        {
            // A single permission that is not granted makes the result false; an empty array gives
            // true.
            if (activity.checkSelfPermission( permission ) != PackageManager.PERMISSION_GRANTED)
            {
                return false;
            }
        }
        return true;
    }


    public boolean shouldExplainPermissions( String[] permissions )
    {
        Activity activity = _extContext.getActivity();
        for (String permission : permissions)
        {
            // True as soon as any one permission wants a rationale; an empty array gives false.
            if (activity.shouldShowRequestPermissionRationale( permission ))
            {
                return true;
            }
        }
        return false;
    }


    /**
     * Asks the system for the permissions, with a request code made from the extension id.
     *
     * @return whether the system was asked
     */
    public boolean requestPermissions( String[] permissions, String extensionId )
    {
        if (permissions.length == 0)
        {
            return false;
        }
        // The mask keeps the request code in the range 0 to 65535, because Activity rejects
        // negative codes. A hash of -1 gives 65535. The result comes back later through the
        // activity's onRequestPermissionsResult with this code.
        _extContext.getActivity().requestPermissions( permissions, extensionId.hashCode() & 0xFFFF );
        return true;
    }

}
