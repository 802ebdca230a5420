package com.valleto.director.edid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Builds a minimal two-block EDID in memory and checks the decoder's text description, its
 * preferred resolution and its validity rules against it. buildEdid() fills the base block and an
 * extension block, then fixes each block's checksum last, so every byte written before that is
 * covered. with() patches bytes in the hex form to create variants, and the validity test breaks
 * the length, the header or each checksum in turn. Each variant is checked on its own, so none
 * depends on another.
 */
class EdidDecoderTest {

    /** A 256-byte EDID: maker "ABC", product 0x1234, 1920x1080 at 60 Hz preferred, empty CEA block. */
    static String buildEdid() {
        // Every byte not set below stays zero, which keeps unused descriptors and data blocks
        // empty.
        int[] e = new int[256];
        int[] header = {0x00, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0x00, 0x04, 0x43, 0x34, 0x12};
        System.arraycopy(header, 0, e, 0, header.length);
        e[0x12] = 1;
        e[0x13] = 4;
        // These two bytes are the ones the description reports as a screen size of 60 x 34 cm.
        e[0x15] = 60;
        e[0x16] = 34;
        int[] timing = {0x02, 0x3A, 0x80, 0x18, 0x71, 0x38, 0x2D, 0x40, 0x58, 0x2C, 0x45, 0x00, 0x56, 0x50, 0x21, 0x00, 0x00, 0x1E};
        // The preferred detailed timing is written at 0x36, the first of four 18-byte descriptor
        // slots.
        System.arraycopy(timing, 0, e, 0x36, timing.length);
        for (int d = 1; d < 4; d++) {
            // Gives each of the other three slots a nonzero byte at offset 3: 0x48+3, 0x5A+3 and
            // 0x6C+3.
            e[0x36 + 18 * d + 3] = 0x10; // dummy descriptors
        }
        e[0x7E] = 1;
        e[0x80] = 0x02;
        e[0x81] = 3;
        e[0x82] = 0x04;
        e[0x83] = 0x70;
        // Checksums are computed last so they cover every byte set before them, one for each
        // 128-byte block.
        e[127] = checksum(e, 0);
        e[255] = checksum(e, 128);
        StringBuilder sb = new StringBuilder();
        for (int b : e) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    private static int checksum(int[] e, int from) {
        int sum = 0;
        // Adds the 127 bytes before the checksum byte. The result makes the block's 128-byte sum a
        // multiple of 256: a sum of 300 gives 256 - 44 = 212, and 300 + 212 = 512.
        for (int i = from; i < from + 127; i++) {
            sum += e[i];
        }
        // The outer % 256 turns a result of 256 into 0 when the sum is already a multiple of 256.
        return (256 - sum % 256) % 256;
    }

    @Test
    void decodesBuiltEdid() {
        String edid = buildEdid();
        String text = EdidDecoder.describeEdidHex(edid);
        assertTrue(text.contains("Manufacturer ID: ABC"), text);
        assertTrue(text.contains("Product ID: 1234"), text);
        assertTrue(text.contains("Full HD 1080p60"), text);
        assertTrue(text.contains("Screen Size: 60 x 34 cm"), text);
        assertEquals("1920x1080x60", EdidDecoder.getPreferredResolution(edid));
    }

    /** The EDID with the bytes from offset on replaced by the given ones. */
    private static String with(String edid, int offset, int... bytes) {
        StringBuilder sb = new StringBuilder(edid);
        for (int i = 0; i < bytes.length; i++) {
            // Each byte is two hex characters, so byte offset n covers characters 2n and 2n+1;
            // offset 0x0C, for example, replaces characters 24 and 25.
            sb.replace(2 * (offset + i), 2 * (offset + i) + 2, String.format("%02X", bytes[i]));
        }
        return sb.toString();
    }

    @Test
    void decodesHighSerialColorFormatsLaterUhdTimingAndTimingsAfterTheDataBlocks() {
        // The patched bytes no longer match the checksums. The description and
        // preferred-resolution checks still work, because this test never calls isValidEdidHex.
        String edid = with(buildEdid(), 0x0C, 0x01, 0x00, 0x00, 0x80); // serial 0x80000001
        edid = with(edid, 0x14, 0x80); // digital input
        edid = with(edid, 0x18, 0x88); // standby, RGB and YCrCb 4:4:4
        // The 8 bytes written at 0x48 and 0x5A overwrite those slots' dummy descriptor bytes at
        // offset 3, turning them into timings.
        edid = with(edid, 0x48, 0x04, 0x74, 0x00, 0x30, 0xF2, 0x70, 0x5A, 0x80); // UHD30 after the 1080p60
        edid = with(edid, 0x5A, 0x02, 0x3A, 0x80, 0xD0, 0x72, 0x38, 0x2D, 0x40); // then 1080p50
        // 0x84 is the extension start 0x80 plus the 4 that buildEdid writes at 0x82, the point
        // where the extension's data blocks end.
        edid = with(edid, 0x84, 0x8C, 0x0A); // a 720x480 timing where the (empty) data blocks end
        String text = EdidDecoder.describeEdidHex(edid);
        assertTrue(text.contains("Serial Number: 2147483649"), text);
        assertTrue(text.contains("Color Encoding Format (EDID 1.4): RGB 4:4:4 & YCrCb 4:4:4\n"), text);
        assertTrue(text.contains("Preferred Format: UHD30"), text);
        assertTrue(text.contains("Speaker Allocation: None"), text);
        // The UHD30 timing, not the 1080p60 one, is reported as the preferred resolution.
        assertEquals("3840x2160x30", EdidDecoder.getPreferredResolution(edid));
    }

    @Test
    void validityNeedsLengthHeaderAndBothChecksums() {
        String edid = buildEdid();
        assertTrue(EdidDecoder.isValidEdidHex(edid));
        // 510 characters are only 255 bytes, one short of the two full blocks.
        assertFalse(EdidDecoder.isValidEdidHex(edid.substring(0, 510)));
        // Changing the first byte breaks the fixed header.
        assertFalse(EdidDecoder.isValidEdidHex("11" + edid.substring(2)));
        // Character 252 is byte 126, the extension count set to 1 in buildEdid, so the base
        // block's sum is no longer a multiple of 256.
        String badBase = edid.substring(0, 252) + "FF" + edid.substring(254);
        assertFalse(EdidDecoder.isValidEdidHex(badBase));
        // Character 508 is byte 254, inside the extension block, so only the second checksum
        // fails.
        String badExtension = edid.substring(0, 508) + "FF" + edid.substring(510);
        assertFalse(EdidDecoder.isValidEdidHex(badExtension));
    }
}
