/*
 * Checks how SsdpPacket parses raw SSDP text: the first line becomes the start line, header names
 * are upper-cased and names and values are trimmed, parsing stops at the first line with no colon,
 * and serialize() writes the start line, the headers and a blank line. Text with no line break
 * yields no start line and no headers.
 */
package com.torletro.upnp.ssdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.torletro.launch.AppTestRunner;
import org.robolectric.annotation.Config;

@RunWith(AppTestRunner.class)
@Config(application = Application.class)
public class SsdpPacketTest {

    @Test
    public void parsesStartLineAndHeadersUpperCasedAndTrimmed() {
        // The second header has spaces around its name and the third has none after the colon, so
        // trimming is exercised both ways.
        SsdpPacket packet = new SsdpPacket("NOTIFY * HTTP/1.1\r\nHost: 239.255.255.250:1900\r\n"
                + " nt : upnp:rootdevice\r\nNTS:ssdp:alive\r\n\r\n");

        assertEquals("NOTIFY * HTTP/1.1", packet.getStartLine());
        assertEquals("239.255.255.250:1900", packet.getHeader("HOST"));
        assertEquals("upnp:rootdevice", packet.getHeader("NT"));
        assertEquals("ssdp:alive", packet.getHeader("NTS"));
        // Lookup uses the stored upper-case key exactly, so a mixed-case name finds nothing.
        assertNull(packet.getHeader("Host"));
    }

    @Test
    public void stopsAtALineWithoutAColonAndRoundTrips() {
        SsdpPacket packet = new SsdpPacket("HTTP/1.1 200 OK\r\nST:ssdp:all\r\nbroken line\r\nUSN:x\r\n\r\n");

        // USN comes after the line without a colon, so it is never read.
        assertNull(packet.getHeader("USN"));
        assertEquals("HTTP/1.1 200 OK\r\nST:ssdp:all\r\n\r\n", packet.serialize());
        // Parsing the serialized text again gives the same header.
        assertEquals("ssdp:all", new SsdpPacket(packet.serialize()).getHeader("ST"));
    }

    @Test
    public void noLineBreakLeavesThePacketEmpty() {
        SsdpPacket packet = new SsdpPacket("M-SEARCH * HTTP/1.1");

        assertNull(packet.getStartLine());
        // headers is read directly, which the test can do because it is in the same package.
        assertEquals(0, packet.headers.size());
    }
}
