/*
 * Plain holder that PanoramaXmlParser fills field by field. Fields the XML lacks keep these
 * defaults: false flags, null stitching software, empty projection type, "mono" stereo mode and
 * zero for every count, size, angle, offset and timestamp.
 */
package com.torletro.util;

/**
 * Public member variables for panorama metadata parsed from XML.
 */
final class PanoramaMetadata {
    public Boolean spherical = false;
    public Boolean stitched = false;
    public String stitchingSoftware = null;
    public String projectionType = "";
    public String stereoMode = "mono";
    public int sourceCount;
    public int initialViewHeadingDegrees = 0;
    public int initialViewPitchDegrees = 0;
    public int initialViewRollDegrees = 0;
    public long timestamp;
    public int fullPanoWidthPixels;
    public int fullPanoHeightPixels;
    public int croppedAreaImageWidthPixels;
    public int croppedAreaImageHeightPixels;
    public int croppedAreaLeftPixels = 0;
    public int croppedAreaTopPixels = 0;

	public PanoramaMetadata() { }
}
