package com.elsarix.extension.camerarollextended.assets;

/**
 * Class to store constants for asset representation types.
 */
public class AssetRepresentation
{

    public static final String THUMBNAIL = "thumbnail";

    public static final String ASPECT_RATIO_THUMBNAIL = "thumbnail:aspect:ratio";
    public static final String FULL_RESOLUTION        = "full:resolution";

}
