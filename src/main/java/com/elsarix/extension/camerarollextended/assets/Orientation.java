/*
 * Declares an empty class with no fields, methods or behaviour of its own.
 */
package com.elsarix.extension.camerarollextended.assets;

public class Orientation
{
}
