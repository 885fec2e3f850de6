/*
 * Launches the system photo picker, which needs no storage permission, and turns the picked
 * content URIs into stored assets. browse starts a single-select or multi-select picker depending
 * on the maximum count, and tags the launch with one of two request codes. The host later delivers
 * the result to onActivityResult, which ignores any other request code. Each returned URI gets a
 * persistable read grant, then is filled in, copied into the app when the store requires it, and
 * registered, before one SELECT event is sent. A result other than OK sends CANCEL instead.
 */
package com.elsarix.extension.camerarollextended.picker

import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.os.Build

import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts

import com.elsarix.core.ActivityStateListener
import com.elsarix.core.utils.IActivityResultExtensionContext
import com.elsarix.extension.camerarollextended.assets.Asset
import com.elsarix.extension.camerarollextended.assets.AssetStore
import com.elsarix.extension.camerarollextended.assets.AssetsController
import com.elsarix.extension.camerarollextended.events.CameraRollExtendedEvent
import com.elsarix.extension.camerarollextended.utils.Errors
import com.elsarix.extension.camerarollextended.utils.Logger

class PermissionlessPicker (val extContext: IActivityResultExtensionContext,
                            val assetsController: AssetsController
                            ): ActivityStateListener() {

    companion object {
        private const val TAG = "PermissionlessPicker"

        /**
         * These codes are the only way onActivityResult tells single picks from multiple picks,
         * and tells its own results from other requests.
         */
        private const val RC_PICK_MEDIA_SINGLE = 14432
        private const val RC_PICK_MEDIA_MULTIPLE = 14433
    }


    fun isSupported(): Boolean {
        // browse does not check this itself, so callers should ask first.
        return ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(extContext.activity)
    }


    /**
     * Returns true once the picker activity has been launched, or false if building or launching
     * the intent threw. The picked items arrive later in onActivityResult.
     */
    fun browse(options: PermissionlessPickerOptions ): Boolean {
        Logger.d(TAG, "browse()")
        try {
            val request = PickVisualMediaRequest.Builder()
                .setMediaType(options.getMediaType())
                .build()

            // A count of 0 or 1 takes the single-pick branch, and 0 is the options default.
            // PickMultipleVisualMedia requires a limit above 1: a count of 5 lets the user pick up
            // to five items.
            if (options.maximumCount > 1) {
                val pickerIntent = ActivityResultContracts.PickMultipleVisualMedia(options.maximumCount).createIntent(
                    extContext.activity,
                    request)

                extContext.startActivityForResult(pickerIntent, RC_PICK_MEDIA_MULTIPLE)
            }
            else {
                val pickerIntent = ActivityResultContracts.PickVisualMedia().createIntent(
                    extContext.activity,
                    request)
                extContext.startActivityForResult(pickerIntent, RC_PICK_MEDIA_SINGLE)
            }

            return true
        } catch (e: Exception) {
            Errors.handleException(e)
        }

        return false
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        try {
            // Starts empty, so an OK single-pick result with no data URI still sends SELECT with
            // no assets.
            var results: List<Uri> = ArrayList()
            if (requestCode == RC_PICK_MEDIA_SINGLE) {
                if (resultCode == Activity.RESULT_OK) {
                    Logger.d(TAG, "onActivityResult(): OK")
                    intent?.data?.let { uri ->
                        Logger.d(TAG, "onActivityResult(): OK: %s", uri)
                        (results as ArrayList<Uri>).add(uri)
                    }
                }
                else {
                    Logger.d(TAG, "onActivityResult(): CANCELLED")
                    extContext.dispatchEvent(CameraRollExtendedEvent.CANCEL, "{}")
                    return
                }
            } else if (requestCode == RC_PICK_MEDIA_MULTIPLE) {
                if (resultCode == Activity.RESULT_OK) {
                    Logger.d(TAG, "onActivityResult(): OK")
                    // Reads every picked URI from the returned intent. This contract instance is
                    // only used for parsing.
                    results = ActivityResultContracts.PickMultipleVisualMedia().parseResult(resultCode, intent)
                    Logger.d(TAG, "onActivityResult(): OK: %s", results)
                }
                else {
                    Logger.d(TAG, "onActivityResult(): CANCELLED")
                    extContext.dispatchEvent(CameraRollExtendedEvent.CANCEL, "{}")
                    return
                }
            } else {
                // Another request's result
                return
            }

            // An asset is created and a grant taken for every URI before any asset is filled in or
            // copied.
            val assets = ArrayList<Asset>()
            for (result in results) {
                val asset = Asset()
                asset.uri = result
                assets.add(asset)

                // Keeps each URI readable after this result is handled. A failure here is printed
                // and does not stop the loop.
                this.getRequiredPermissions(result)
            }

            for (asset in assets) {
                // The try covers one asset at a time. A failing asset is reported and the loop
                // moves on, but that asset remains in the list sent with SELECT.
                try {
                    Asset.populateAssetFromUri(extContext.activity.applicationContext, asset)
                    if (AssetStore.shouldCopyAssetToApplication(asset)) {
                        assetsController.assetStore.copyAssetToApplication(asset)
                    }
                    assetsController.assetStore.addAsset(asset)
                }
                catch (e: Exception) {
                    Errors.handleException(e);
                }
            }

            // Sent once for the whole batch, even when no URI came back.
            extContext.dispatchEvent(CameraRollExtendedEvent.SELECT, CameraRollExtendedEvent.formatAssetsForEvent(assets))

        } catch (e: Exception) {
            Errors.handleException(e);
        }
    }


    private fun getRequiredPermissions(originalUri: Uri) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // Keep read access to the picked uri beyond this activity result
                val takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                val cr: ContentResolver = extContext.activity.contentResolver
                // This throws if the provider offers no persistable grant. The exception is caught
                // below and printed, and picking continues.
                cr.takePersistableUriPermission(originalUri, takeFlags)
                return
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


}
