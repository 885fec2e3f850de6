/*
 * Holds the media type and maximum item count that the picker's browse reads, filled from a JSON
 * object.
 */
package com.elsarix.extension.camerarollextended.picker

import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia.ImageAndVideo
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia.ImageOnly
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia.VideoOnly
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia.VisualMediaType

import org.json.JSONObject

class PermissionlessPickerOptions {

    var type: String = "image"
    var maximumCount: Int = 0


    /**
     * "image" and "video" each select one media kind. Any other type string selects both images
     * and videos.
     */
    fun getMediaType(): VisualMediaType {
        return when (type) {
            "image" -> ImageOnly
            "video" -> VideoOnly
            else -> ImageAndVideo
        }
    }


    /**
     * Only keys present in the JSON replace the defaults. getInt throws a JSONException when
     * maximumCount is neither a number nor a numeric string. Returns this, so the call can be
     * chained.
     */
    fun fromJSONObject(jsonObject: JSONObject): PermissionlessPickerOptions {
        if (jsonObject.has("type")) {
            type = jsonObject.getString("type")
        }
        if (jsonObject.has("maximumCount")) {
            maximumCount = jsonObject.getInt("maximumCount")
        }
        return this
    }

}
