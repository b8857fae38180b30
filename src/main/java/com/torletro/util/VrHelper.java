/*
 * Decides whether panorama viewing can run here and reads panorama flags from a JPEG.
 * getPanoramaInfo extracts the XMP packet with readXmp, hands it to PanoramaXmlParser and turns
 * the projection type and stereo mode it finds into a PanoramaInfo. No parsed metadata means
 * neither panorama nor stereo.
 */
package com.torletro.util;

import android.os.Build;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Panorama photos: whether the VR panorama view can be used here, and whether a JPEG is a
 * panorama (its XMP packet says so, see PanoramaXmlParser).
 */
public final class VrHelper {
    private static final String XMP_HEADER = "http://ns.adobe.com/xap/1.0/\0";

    public static final class PanoramaInfo {
        private final boolean panorama;
        private final boolean stereo;

        PanoramaInfo(boolean panorama, boolean stereo) {
            this.panorama = panorama;
            this.stereo = stereo;
        }

        public boolean isPanorama() {
            return panorama;
        }

        /** Two views stacked (over-under), one per eye. */
        public boolean isStereo() {
            return stereo;
        }
    }

    private VrHelper() {
    }

    /** The panorama widget needs API 19 and its classes in the app. */
    public static boolean isVrSupported() {
        if (Build.VERSION.SDK_INT < 19) {
            return false;
        }
        try {
            // Catching Throwable also counts linkage errors raised while loading the class as
            // unsupported.
            Class.forName("com.google.vr.sdk.widgets.pano.VrPanoramaView");
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    public static PanoramaInfo getPanoramaInfo(String path) {
        PanoramaMetadata metadata = PanoramaXmlParser.parse(readXmp(path));
        if (metadata == null) {
            return new PanoramaInfo(false, false);
        }
        boolean panorama = "equirectangular".equalsIgnoreCase(metadata.projectionType);
        // Stereo needs a panorama plus an explicit stereo mode other than mono, so a missing
        // stereoMode means mono.
        boolean stereo = panorama && metadata.stereoMode != null && !"mono".equalsIgnoreCase(metadata.stereoMode);
        return new PanoramaInfo(panorama, stereo);
    }

    /** The XMP packet of a JPEG (APP1 segment with the XMP header), or null. */
    private static String readXmp(String path) {
        if (path == null) {
            return null;
        }
        DataInputStream in = null;
        try {
            in = new DataInputStream(new FileInputStream(path));
            // A JPEG must begin with the start-of-image marker 0xFFD8. After it, each segment is a
            // marker plus a big-endian length that counts its own two bytes, hence the minus 2
            // below.
            if (in.readUnsignedShort() != 0xFFD8) {
                return null;
            }
            while (true) {
                int marker = in.readUnsignedShort();
                // Stops at a non-marker, at start of scan (after which image data, not segments,
                // follows) or at end of image. A truncated file ends in an EOFException, which is
                // caught below.
                if ((marker & 0xFF00) != 0xFF00 || marker == 0xFFDA || marker == 0xFFD9) {
                    return null;
                }
                int length = in.readUnsignedShort() - 2;
                if (length < 0) {
                    return null;
                }
                byte[] data = new byte[length];
                in.readFully(data);
                // Only an APP1 segment that opens with the XMP header counts; other segments, Exif
                // APP1 included, are skipped. Example: a length field of 256 gives 254 data bytes,
                // and the 254 minus the header length that follow the header are decoded as UTF-8.
                if (marker == 0xFFE1 && length > XMP_HEADER.length()
                        && new String(data, 0, XMP_HEADER.length(), "ISO-8859-1").equals(XMP_HEADER)) {
                    return new String(data, XMP_HEADER.length(), length - XMP_HEADER.length(), "UTF-8");
                }
            }
        } catch (IOException e) {
            return null;
        } finally {
            FileNames.closeQuietly(in);
        }
    }
}
