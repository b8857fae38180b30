// Stand-in for the Google VR SDK's MP4 spherical-metadata reader (not served): walks the MP4 boxes
// (moov, trak) for the spherical-video uuid box and returns its XML.
package com.google.vr.jump.preview.model;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public final class SphericalMetadataMP4 {
    /** The uuid box type of spherical video metadata (ffcc8263-f855-4a93-8814-587a02521fdd). */
    private static final byte[] SPHERICAL_UUID = {(byte) 0xff, (byte) 0xcc, (byte) 0x82, 0x63, (byte) 0xf8, 0x55,
            0x4a, (byte) 0x93, (byte) 0x88, 0x14, 0x58, 0x7a, 0x02, 0x52, 0x1f, (byte) 0xdd};

    private SphericalMetadataMP4() {
    }

    /** The spherical-video XML of the file, or null when there is none. */
    public static String extract(InputStream in) throws IOException {
        try {
            return find(new DataInputStream(new BufferedInputStream(in)), Long.MAX_VALUE);
        } catch (EOFException e) {
            return null;
        }
    }

    /** Looks through the boxes of the next length bytes, and consumes them all. */
    private static String find(DataInputStream in, long length) throws IOException {
        long read = 0;
        while (length - read >= 8) {
            long size = in.readInt() & 0xFFFFFFFFL;
            byte[] type = new byte[4];
            in.readFully(type);
            long header = 8;
            if (size == 1) {
                size = in.readLong();
                header = 16;
            } else if (size == 0) {
                size = length - read;
            }
            if (size < header || size > length - read) return null;
            long body = size - header;
            String name = new String(type, "ISO-8859-1");
            if (name.equals("moov") || name.equals("trak")) {
                String xml = find(in, body);
                if (xml != null) return xml;
            } else if (name.equals("uuid") && body >= 16) {
                byte[] uuid = new byte[16];
                in.readFully(uuid);
                if (Arrays.equals(uuid, SPHERICAL_UUID)) {
                    byte[] xml = new byte[(int) (body - 16)];
                    in.readFully(xml);
                    return new String(xml, "UTF-8");
                }
                skip(in, body - 16);
            } else {
                skip(in, body);
            }
            read += size;
        }
        if (length != Long.MAX_VALUE) skip(in, length - read);
        return null;
    }

    /** Skips count bytes, or up to the end of the file. */
    private static void skip(DataInputStream in, long count) throws IOException {
        while (count > 0) {
            long skipped = in.skip(count);
            if (skipped <= 0) {
                if (in.read() < 0) return;
                skipped = 1;
            }
            count -= skipped;
        }
    }
}
