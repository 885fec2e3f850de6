// Stand-in of the Adobe AIR runtime (no registry serves it): only what this project calls.
package com.adobe.air;

import android.content.res.Configuration;

public interface StateChangeCallback
{
    void onActivityStateChanged( AndroidActivityWrapper.ActivityState state );

    void onConfigurationChanged( Configuration config );
}
