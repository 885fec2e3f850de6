// Stand-in of the Adobe AIR runtime (no registry serves it): only what this project calls.
package com.adobe.air;

import android.content.Intent;

public interface ActivityResultCallback
{
    void onActivityResult( int requestCode, int resultCode, Intent data );
}
