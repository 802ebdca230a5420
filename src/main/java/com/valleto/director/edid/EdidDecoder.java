/*
 * Decodes an EDID, a 128-byte base block that may be followed by a CEA extension block, into
 * readable text, from either a byte array or a hex string. describeEdid drives the work: it reads
 * header fields through the small getters and sorts the four 18-byte descriptors by tag. It then
 * picks a preferred format from the timing descriptors and appends colour, SCDC and, for a
 * revision 3 CEA extension, audio and speaker details taken from its data blocks.
 * getPreferredResolution parses that text again for the Preferred Width, Height and FPS lines, so
 * the wording of those lines must stay in step between the two methods. isValidEdidHex checks
 * length, header and both checksums; most other methods index fixed offsets and throw
 * ArrayIndexOutOfBoundsException on shorter arrays.
 */
package com.valleto.director.edid;

import com.valleto.common.util.LogManager;
import com.valleto.common.util.Utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Pattern;

import javax.xml.bind.DatatypeConverter;

public class EdidDecoder {

    private EdidDecoder() {
        // Prevents instantiation
    }

    /**
     * Two uppercase hex digits per byte with no separators, e.g. {0x00, (byte) 0xFF} gives "00FF";
     * hexToBytes turns such a string back into the same bytes.
     */
    public static String getEdidHex(byte[] edid) {
        return DatatypeConverter.printHexBinary(edid);
    }

    /**
     * Packs three letters into bytes 8 and 9, read as 16 bits with bit 0 ignored and three 5-bit
     * groups after it. Example: 0x04 0x21 is 0000010000100001, so the groups are 00001, 00001 and
     * 00001, which gives "AAA".
     */
    public static String getManufacturerId(byte[] edid) {
        // toBinaryString drops leading zeros, so eight zeros are prepended and the last eight
        // digits kept, e.g. 0x04 gives "100", then "00000000100", then "00000100".
        String byte8Bits = "00000000" + Integer.toBinaryString(edid[8] & 0xFF);
        byte8Bits = byte8Bits.substring(byte8Bits.length() - 8, byte8Bits.length());
        String byte9Bits = "00000000" + Integer.toBinaryString(edid[9] & 0xFF);
        byte9Bits = byte9Bits.substring(byte9Bits.length() - 8, byte9Bits.length());
        String idBits = String.format("%8s%8s", byte8Bits, byte9Bits).replace(' ', '0');
        // Adding 64 maps 1 to 'A' through 26 to 'Z'; a group of 0 becomes '@', and replace removes
        // it, so the result can be shorter than three letters.
        return String.format("%s%s%s", (char) (64 + Integer.parseInt(idBits.substring(1, 6), 2)),
                (char) (64 + Integer.parseInt(idBits.substring(6, 11), 2)),
                (char) (64 + Integer.parseInt(idBits.substring(11, 16), 2))).replace("@", "");
    }

    public static String getProductId(byte[] edid) {
        // Bytes 10 and 11 are little-endian, so byte 11 is the high byte; masking with 0xFFFF
        // keeps the short unsigned, and the zero prefix pads to four digits. Example: bytes 0x05
        // 0x00 give 0x0005, so "0005".
        String s = "0000" + Integer.toHexString(ByteBuffer.wrap(Arrays.copyOfRange(edid, 10, 12)).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF).toUpperCase();
        return s.substring(s.length() - 4, s.length());
    }

    /**
     * Bytes 12-15 are little-endian, so byte 15 supplies the high 8 bits. The 32-digit binary value
     * is read as a long, so a byte 15 of 0x80 or more gives an unsigned number above int range.
     */
    public static String getSerialNumber(byte[] edid) {                   //Note: This is a 32-bit number, not actually a String
        String byte15Bits = "00000000" + Integer.toBinaryString(edid[15] & 0xFF);
        byte15Bits = byte15Bits.substring(byte15Bits.length() - 8, byte15Bits.length());
        String byte14Bits = "00000000" + Integer.toBinaryString(edid[14] & 0xFF);
        byte14Bits = byte14Bits.substring(byte14Bits.length() - 8, byte14Bits.length());
        String byte13Bits = "00000000" + Integer.toBinaryString(edid[13] & 0xFF);
        byte13Bits = byte13Bits.substring(byte13Bits.length() - 8, byte13Bits.length());
        String byte12Bits = "00000000" + Integer.toBinaryString(edid[12] & 0xFF);
        byte12Bits = byte12Bits.substring(byte12Bits.length() - 8, byte12Bits.length());
        // Example: bytes 12 to 15 of 01 02 00 00 give the binary value of 0x00000201, returned as
        // "513".
        return Long.toString(Long.parseLong(byte15Bits + byte14Bits + byte13Bits + byte12Bits, 2));
    }

    public static byte getManufactureWeek(byte[] edid) {
        // Returned as a signed byte, so stored values of 0x80 and above come back negative.
        return edid[16];
    }

    public static int getManufactureYear(byte[] edid) {
        // Byte 17 is added as a signed value, so a stored byte of 0x80 or more gives a year below
        // 1990.
        return edid[17] + 1990;
    }

    public static String getEdidVersion(byte[] edid) {
        // Both bytes print as signed decimals, e.g. 0x01 and 0x04 give "1.4".
        return edid[0x12] + "." + edid[0x13];
    }

    public static String getCeaVersion(byte[] edid) {
        // Reads the extension block's revision byte, so the array needs at least 0x82 bytes; the
        // value prints as a signed decimal.
        return edid[0x81] + "";
    }

    public static int getScreenWidthCm(byte[] edid) {
        // Masked to 0..255 so a size byte of 0x80 or more is not read as negative.
        return edid[0x15] & 0xFF;
    }

    public static int getScreenHeightCm(byte[] edid) {
        return edid[0x16] & 0xFF;
    }

    public static byte[][] getDescriptors(byte[] edid) {
        // Copies the four 18-byte blocks at 0x36, 0x48, 0x5A and 0x6C into new arrays, so later
        // edits to a descriptor do not touch the edid array.
        byte[][] desc = new byte[4][18];
        for (int i = 0; i < desc.length; i++) {
            System.arraycopy(edid, 0x36 + 18 * i, desc[i], 0, 18);
        }
        return desc;
    }

    /**
     * Check if SCDC is present - for 4K60/4K50 support
     *
     * @param edid
     * @return boolean True=SCDC is present (4K and higher supported), False=SCDC is not present (4K60/4K50 not supported)
     */
    public static boolean isScdcPresent(byte[] edid) {
        //Find SCDC_present, a CEA extension block is required
        if (edid[0x7e] == 0x01 && edid.length >= 256) {
            // edid[0x7e] is read before the length test, so the array needs at least 0x7F bytes to
            // reach the test. For a 256-byte EDID, i runs from 128 to 247, which keeps the header
            // byte at i-1 and the byte at i+5 inside the array; the three bytes are matched in the
            // order they are stored.
            for (int i = (edid.length / 2); i < edid.length - 8; i++) {
                int ouiLow = (edid[i] & 0xFF);
                int ouiMid = (edid[i + 1] & 0xFF);
                int ouiHigh = (edid[i + 2] & 0xFF);
                //If Vendor Specific tag found, check if HF-VSDB Oui 
                if ((ouiLow == 0xd8) && (ouiMid == 0x5d) && (ouiHigh == 0xc4)) {
                    //The byte before the OUI holds the tag code (upper 3 bits) and the block length (lower 5 bits)
                    String bits = String.format("%8s", Integer.toBinaryString(edid[i - 1] & 0xFF)).replace(' ', '0');
                    // The top three bits of the header byte are the data block tag code.
                    String field = bits.substring(0, 3);
                    int VendorSpecificTagCode = Integer.parseInt(field, 2);
                    if (VendorSpecificTagCode == 3) {
                        // Reads the same header byte again; bits 3 to 7 of the string are the low
                        // five bits, the block length.
                        bits = String.format("%8s", Integer.toBinaryString(edid[i - 1] & 0xFF)).replace(' ', '0');
                        field = bits.substring(3, 8);
                        int VendorSpecificTagCodeLength = Integer.parseInt(field, 2);
                        // A length above 6 means byte i+5, the sixth byte after the header, lies
                        // inside the block.
                        if (VendorSpecificTagCodeLength > 6) {
                            bits = String.format("%8s", Integer.toBinaryString(edid[i + 5] & 0xFF)).replace(' ', '0');
                            field = bits.substring(0, 1);    //look at the first bit
                            // Tests the most significant bit (0x80) of byte i+5. The first match
                            // returns; a match that fails these checks lets the scan go on.
                            if (field.equals("1")) { //this is what really matters
                                //found SCDC_Present bit which is what we really need
                                return true;
                            }
                        }
                    }
                }
            }
            // The scan ended without finding the set bit.
            return false;
        } else {
            return false;
        }
    }

    public static int getDescriptorTag(byte[] desc) {
        // Reads bytes 0 to 3 as a big-endian int, so 00 00 00 FC gives 252 and matches case 0xFC
        // in describeEdid. A nonzero byte among 0 to 2 gives a value outside both 0xFA..0xFF and
        // 0..15, and a byte 0 of 0x80 or more gives a negative value; describeEdid treats both as
        // timing descriptors.
        return ByteBuffer.wrap(Arrays.copyOfRange(desc, 0, 4)).getInt();
    }

    /**
     * Decodes an 18-byte detailed timing descriptor. Its output text is parsed by describeEdid
     * through fixed labels and offsets.
     */
    public static String describeTiming(byte[] desc) {
        //Pixel clock
        String clockHighBits = String.format("%8s", Integer.toBinaryString(desc[1] & 0xFF)).replace(' ', '0');
        // The clock is little-endian in bytes 0 and 1, so byte 1 supplies the high eight digits.
        String clockLowBits = String.format("%8s", Integer.toBinaryString(desc[0] & 0xFF)).replace(' ', '0');
        String clockBits = clockHighBits + clockLowBits;
        // The raw value is in units of 10 kHz, so dividing by 100 gives MHz, e.g. 0x3A02 = 14850
        // gives 148.50.
        float clock = Integer.parseInt(clockBits, 2) / 100.0f;
        //Active pixels 
        int hActive = ((desc[2] & 0xFF) + ((desc[4] & 0xF0) << 4));
        int vActive = ((desc[5] & 0xFF) + ((desc[7] & 0xF0) << 4));
        //Blanking per frame 
        int hBlank = ((desc[3] & 0xFF) + ((desc[4] & 0xF) << 8));
        int vBlank = ((desc[6] & 0xFF) + ((desc[7] & 0xF) << 8));
        //Frames per second 
        float clockHz = clock * 1000000;
        // hClock is the time of one line in seconds: total pixels per line divided by the pixel
        // rate.
        float hClock = (hActive + hBlank) / clockHz;
        // Frame rate is one over the time of all lines, rounded to two decimals. Example: 148.5
        // MHz with 2200 x 1125 total pixels gives 60.0.
        double vClock = Math.round(1.0f / (hClock * (vActive + vBlank)) * 100.0) / 100.00;

        //Identify Format
        String formatLabel = "";
        // The whole-number rate is used both in the format label (e.g. "Full HD 1080p60") and in
        // the Vertical Clock line.
        int fps = (int) Math.round(vClock);
        if ((hActive == 3840) && (vActive == 2160)) {
            formatLabel = "UHD" + fps;
        } else if ((hActive == 1920) && (vActive == 1080)) {
            formatLabel = "Full HD 1080p" + fps;
        } else if ((hActive == 1280) && (vActive == 720)) {
            formatLabel = "HD 720p" + fps;
        } else if ((hActive == 1920) && (vActive == 1200)) {
            formatLabel = "UXGA" + fps;
        } else if ((hActive == 4096) && (vActive == 2160)) {
            formatLabel = "DCI 4K" + fps;
        } else if ((hActive == 3440) && (vActive == 1440)) {
            formatLabel = "UWQHD" + fps;
        } else {
            formatLabel = "Other";
        }

        // describeEdid finds values by skipping 15 characters after "Active Pixels" and "Vertical
        // Clock" and by searching for the labels, so changing these strings changes what it
        // parses.
        return String.format("Pixel Clock: %.2fMHz\n\tActive Pixels: %dx%d\n\tVertical Clock: %dHz\n\tFormat: %s\n", clock, hActive, vActive, fps, formatLabel);
    }

    /**
     * Bytes 5 and 6 give the vertical rate range, 7 and 8 the horizontal range, and byte 9 the
     * pixel clock in steps of 10 MHz.
     */
    public static String describeRangeLimits(byte[] desc) {
        StringBuilder limits = new StringBuilder();
        limits.append("Vertical ");
        String s = String.format("%d", (desc[5]));
        // A byte of 0x80 or more is negative as a Java byte; masking with 0xFF recovers 0..255,
        // e.g. 0xF0 is -16 and becomes 240.
        int i = Integer.parseInt(Byte.toString(desc[5]));
        if (i < 0) {
            s = Integer.toString(i & 0xFF);
        }
        limits.append(s).append("-");
        s = String.format("%d", (desc[6]));
        i = Integer.parseInt(Byte.toString(desc[6]));
        if (i < 0) {
            s = Integer.toString(i & 0xFF);
        }
        limits.append(s).append("Hz, Horizontal ");
        s = String.format("%d", (desc[7]));
        i = Integer.parseInt(Byte.toString(desc[7]));
        if (i < 0) {
            s = Integer.toString(i & 0xFF);
        }
        limits.append(s).append("-");
        s = String.format("%d", (desc[8]));
        i = Integer.parseInt(Byte.toString(desc[8]));
        if (i < 0) {
            s = Integer.toString(i & 0xFF);
        }
        limits.append(s).append("kHz, Pixel Clock ");
        // Byte 9 is multiplied as a signed byte, e.g. 0x11 = 17 gives "170MHz".
        s = String.format("%d", (desc[9] * 10));
        limits.append(s).append("MHz");
        return limits.toString();
    }

    /**
     * Takes the whole EDID and tests bits 4 and 5 of byte 0x18, counting from 1 (masks 0x08 and
     * 0x10); RGB is always listed. Example: 0x18 sets both and lists all three encodings.
     */
    public static String describeColorFormats(byte[] desc) {
        boolean ycrcb444 = isBitSet(desc[0x18] & 0xFF, 4);
        boolean ycrcb422 = isBitSet(desc[0x18] & 0xFF, 5);
        if (!ycrcb444 && !ycrcb422) {
            return "RGB 4:4:4";
        } else if (ycrcb444 && !ycrcb422) {
            return "RGB 4:4:4 & YCrCb 4:4:4";
        } else if (!ycrcb444 && ycrcb422) {
            return "RGB 4:4:4 & YCrCb 4:2:2";
        } else {
            return "RGB 4:4:4 & YCrCb 4:4:4 & YCrCb 4:2:2";
        }
    }

    /**
     * Takes the whole EDID and reads byte 0x83: string index 0 is mask 0x80 (UnderScan), 1 is 0x40
     * (Basic Audio), 2 is 0x20 (YCrCb 4:4:4) and 3 is 0x10 (YCrCb 4:2:2). Each found item is
     * printed with a leading space, in the order 4:2:2, 4:4:4, UnderScan, audio.
     */
    public static String describeMonitorSupport(byte[] desc) {
        String bits = String.format("%8s", Integer.toBinaryString(desc[0x83] & 0xFF)).replace(' ', '0');
        StringBuilder support = new StringBuilder();
        String bit = bits.substring(3, 4);
        if (bit.equals("1")) {
            support.append(" YCrCb 4:2:2,");
        }
        bit = bits.substring(2, 3);
        if (bit.equals("1")) {
            support.append(" YCrCb 4:4:4,");
        }
        bit = bits.substring(0, 1);
        if (bit.equals("1")) {
            support.append(" UnderScan,");
        }
        bit = bits.substring(1, 2);
        if (bit.equals("1")) {
            support.append(" Basic Audio");
        }
        return support.toString();
    }

    public static String getDescriptorText(byte[] desc) {
        // Bytes 4 to 17 are decoded with the platform default charset; trim removes every leading
        // and trailing char up to U+0020, which drops space padding and a line-feed terminator.
        return new String(Arrays.copyOfRange(desc, 4, 18)).trim();
    }

    public static String getDescriptorHex(byte[] desc) {   //Note: This returns a string, not just raw bytes. Used for Standard Timing ID, White Point Data and Manufacturer Data.
        // Prints all 18 bytes, tag included, as uppercase hex.
        return DatatypeConverter.printHexBinary(desc);
    }

    /**
     * Builds the full report: version and checksums, identity fields, preferred format, descriptor
     * lines, colour and monitor support, SCDC, then audio. It needs at least one timing descriptor
     * among the four descriptors.
     */
    public static String describeEdid(byte[] edid) {
        StringBuilder sb = new StringBuilder();
        sb.append("EDID Version: ").append(getEdidVersion(edid));
        // describeBaseChecksum returns text that begins with " Valid:", which completes the "EDID"
        // label.
        sb.append("\nEDID").append(describeBaseChecksum(edid));
        // Byte 0x7e is the extension count; only a value of 1 adds the extension block's checksum
        // and revision.
        if (edid[0x7e] == 1) {
            sb.append("\nCEA Extension").append(describeCeaChecksum(edid));
            sb.append("\nCEA Extension Version: ").append(getCeaVersion(edid)).append("\n");
        } else {
            sb.append("\n");
        }

        sb.append("\nManufacturer ID: ").append(getManufacturerId(edid));
        sb.append("\nProduct ID: ").append(getProductId(edid));
        sb.append("\nSerial Number: ").append(getSerialNumber(edid));
        sb.append("\nManufacturer Date: Week ").append(getManufactureWeek(edid)).append(", Year ").append(getManufactureYear(edid));
        int hSize = getScreenWidthCm(edid);
        int vSize = getScreenHeightCm(edid);
        // Inches are centimetres divided by 2.54, e.g. 60 x 34 cm prints as 23.6 x 13.4 in.
        sb.append("\nScreen Size: ").append(String.format("%d x %d cm (%.1f x %.1f in)", hSize, vSize, hSize / 2.54, vSize / 2.54));
        // block counts the timing descriptors seen so far; only the first one sets the preferred
        // values unconditionally.
        int block = 0;
        byte[][] desc = getDescriptors(edid);
        StringBuilder descriptorText = new StringBuilder();

        // preferredFormat and the max fields hold the best timing found so far; later timings
        // compare against them.
        String preferredFormat = "\nPreferred Format: Other";
        String PreferredSize = "";
        String PreferredWidth = "";
        String PreferredHeight = "";
        String PreferredFPS = "";
        int maxWidth = 0;
        int maxHeight = 0;
        double maxFPS = 0;
        boolean changed = false;

        for (byte[] descriptor : desc) {
            switch (getDescriptorTag(descriptor)) {
                case 0xFA:
                    descriptorText.append("\nStandard Timing ID: ").append(getDescriptorHex(descriptor));
                    break;
                case 0xFB:
                    descriptorText.append("\nWhite Point Data: ").append(getDescriptorHex(descriptor));
                    break;
                case 0xFC:
                    // The monitor name is inserted at the front, so it leads the descriptor lines
                    // whatever slot it occupies.
                    descriptorText.insert(0, "\nMonitor Name: " + getDescriptorText(descriptor) + "\n");
                    break;
                case 0xFD:
                    descriptorText.append("\nRange Limits: ").append(describeRangeLimits(descriptor));
                    break;
                case 0xFE:
                    descriptorText.append("\nUnspecified Text: ").append(getDescriptorText(descriptor));
                    break;
                case 0xFF:
                    descriptorText.append("\nSerial Number: ").append(getDescriptorText(descriptor));
                    break;
                default:
                    // Tag values 0 to 15 are manufacturer data; every other value, negative ones
                    // included, is decoded as a timing.
                    if ((getDescriptorTag(descriptor) <= 15) && (getDescriptorTag(descriptor) >= 0)) {
                        descriptorText.append("\nManufacturer Data: ").append(getDescriptorHex(descriptor));
                    } else {
                        block++;
                        String timing = describeTiming(descriptor);
                        descriptorText.append("\nPreferred Timing ").append(block).append(":\n\t").append(timing);

                        if (block == 1) {
                            // indexOf > 0 is enough because the timing text starts with "Pixel
                            // Clock", so a label can never sit at index 0.
                            if (timing.indexOf("DCI 4K") > 0) {
                                maxWidth = 4096;
                                maxHeight = 2160;
                                preferredFormat = "\nPreferred Format: DCI 4K";
                            }else if (timing.indexOf("UHD60") > 0) {
                                maxWidth = 3840;
                                maxHeight = 2160;
                                maxFPS = 60;
                                preferredFormat = "\nPreferred Format: UHD60";
                            } else if (timing.indexOf("UHD30") > 0) {
                                maxWidth = 3840;
                                maxHeight = 2160;
                                maxFPS = 30;
                                preferredFormat = "\nPreferred Format: UHD30";
                            } else if (timing.indexOf("Full HD 1080p30") > 0) {
                                maxWidth = 1920;
                                maxHeight = 1080;
                                maxFPS = 30;
                                preferredFormat = "\nPreferred Format: Full HD 1080p30";
                            } else if (timing.indexOf("Full HD 1080p50") > 0) {
                                maxWidth = 1920;
                                maxHeight = 1080;
                                maxFPS = 50;
                                preferredFormat = "\nPreferred Format: Full HD 1080p50";
                            } else if (timing.indexOf("Full HD 1080p60") > 0) {
                                maxWidth = 1920;
                                maxHeight = 1080;
                                maxFPS = 60;
                                preferredFormat = "\nPreferred Format: Full HD 1080p60";
                            } else if (timing.indexOf("HD 720p30") > 0) {
                                maxWidth = 1280;
                                maxHeight = 720;
                                maxFPS = 30;
                                preferredFormat = "\nPreferred Format: HD 720p30";
                            } else if (timing.indexOf("HD 720p50") > 0) {
                                maxWidth = 1280;
                                maxHeight = 720;
                                maxFPS = 50;
                                preferredFormat = "\nPreferred Format: HD 720p50";
                            } else if (timing.indexOf("HD 720p60") > 0) {
                                maxWidth = 1280;
                                maxHeight = 720;
                                maxFPS = 60;
                                preferredFormat = "\nPreferred Format: HD 720p60";
                            } else if (timing.indexOf("UXGA") > 0) {
                                maxWidth = 1920;
                                maxHeight = 1200;
                                String valueText = timing.substring(timing.indexOf("UXGA") + 5);
                                maxFPS = Double.parseDouble(valueText);
                                preferredFormat = "\nPreferred Format: UXGA";
                            } else if (timing.indexOf("UWQHD") > 0) {
                                maxWidth = 3440;
                                maxHeight = 1440;
                                String valueText = timing.substring(timing.indexOf("UWQHD") + 6);
                                maxFPS = Double.parseDouble(valueText);
                                preferredFormat = "\nPreferred Format: UWQHD";
                            } else {
                                // "Active Pixels" is 13 characters plus ": ", so +15 points at the
                                // width digits, e.g. "1366x768\n..." gives 1366 and then 768. For
                                // "Vertical Clock" +15 leaves one leading space, which
                                // Double.parseDouble ignores.
                                String valueText = timing.substring(timing.indexOf("Active Pixels") + 15);
                                maxWidth = Integer.parseInt(valueText.substring(0, valueText.indexOf("x")));
                                valueText = timing.substring(timing.indexOf("Active Pixels") + 15);
                                valueText = valueText.substring(valueText.indexOf("x")+1);
                                maxHeight = Integer.parseInt(valueText.substring(0, valueText.indexOf("\n")));
                                valueText = timing.substring(timing.indexOf("Vertical Clock") + 15);
                                valueText = valueText.substring(0, valueText.indexOf("Hz"));
                                maxFPS = Double.parseDouble(valueText);       
                                preferredFormat = "\nPreferred Format: Other";

                            }
                            // Keeps the rest of the timing text from the width digits and from the
                            // rate; both are cut down after the loop.
                            PreferredSize = timing.substring(timing.indexOf("Active Pixels") + 15);
                            PreferredFPS = timing.substring(timing.indexOf("Vertical Clock") + 15);
                        } else {                           
                            // Later timings can only replace the choice with a UHD or 1080p label,
                            // and only when it is larger in both dimensions, or the same size at a
                            // higher rate. Example: a first 1080p60 timing followed by UHD30 is
                            // replaced, since 1920 < 3840 and 1080 < 2160.
                            changed = false;
                            if ((timing.indexOf("UHD30") > 0) && (maxWidth < 3840) && (maxHeight < 2160)) {
                                preferredFormat = "\nPreferred Format: UHD30";
                                maxWidth = 3840;
                                maxHeight = 2160;
                                maxFPS = 30;
                                changed = true;
                            } else if ((timing.indexOf("UHD60") > 0) && (((maxWidth < 3840) && (maxHeight < 2160))  || ((maxWidth == 3840) && (maxHeight == 2160) && (maxFPS < 60)))) {
                                preferredFormat = "\nPreferred Format: UHD60";
                                maxWidth = 3840;
                                maxHeight = 2160;
                                maxFPS = 60;
                                changed = true;
                            } else if ((timing.indexOf("Full HD 1080p30") > 0) && (maxWidth < 1920) && (maxHeight < 1080)) {
                                preferredFormat = "\nPreferred Format: Full HD 1080p30";
                                maxWidth = 1920;
                                maxHeight = 1080;
                                maxFPS = 30;
                                changed = true;
                            } else if ((timing.indexOf("Full HD 1080p50") > 0) && (((maxWidth < 1920) && (maxHeight < 1080)) || ((maxWidth == 1920) && (maxHeight == 1080) && (maxFPS < 50)))) {
                                preferredFormat = "\nPreferred Format: Full HD 1080p50";
                                maxWidth = 1920;
                                maxHeight = 1080;
                                maxFPS = 50;
                                changed = true;
                            } else if ((timing.indexOf("Full HD 1080p60") > 0) && (((maxWidth < 1920) && (maxHeight < 1080)) || ((maxWidth == 1920) && (maxHeight == 1080) && (maxFPS < 60)))) {
                                preferredFormat = "\nPreferred Format: Full HD 1080p60";
                                maxWidth = 1920;
                                maxHeight = 1080;
                                maxFPS = 60;
                                changed = true;
                            }
                            
                            // The text for width, height and rate is taken from the timing that
                            // won, so it matches preferredFormat.
                            if (changed) {
                                PreferredSize = timing.substring(timing.indexOf("Active Pixels") + 15);
                                PreferredFPS = timing.substring(timing.indexOf("Vertical Clock") + 15);

                            }
                        }
                    }
                    break;
            }
        }
        //Build preferred format string
        PreferredWidth = PreferredSize.substring(0, PreferredSize.indexOf("x"));
        PreferredWidth = "\n\tPreferred Width: " + PreferredWidth + "\n";
        PreferredHeight = PreferredSize.substring(PreferredSize.indexOf("x") + 1);
        // Height runs from after the 'x' up to the newline that ends the Active Pixels line.
        PreferredHeight = PreferredHeight.substring(0, PreferredHeight.indexOf("\n"));
        PreferredHeight = "\tPreferred Height: " + PreferredHeight + "\n";

        // Cuts the rate text at "Hz", e.g. " 60Hz\n\tFormat..." gives " 60"; parseDouble ignores
        // the leading space.
        PreferredFPS = PreferredFPS.substring(0, PreferredFPS.indexOf("Hz"));
        Double fpsValue = Double.parseDouble(PreferredFPS);
        // Splitting Double.toString on the dot separates the fraction. describeTiming prints a
        // whole number, so " 60" gives 60.0, the parts are "60" and "0", the fraction is 0, and
        // "60" is printed.
        String[] fpsParts = fpsValue.toString().split("\\.");
        int fraction = Integer.parseInt(fpsParts[1]);
        if (fraction > 0) {
            PreferredFPS = "\tPreferred FPS: " + Double.parseDouble(PreferredFPS);
        } else {
            PreferredFPS = "\tPreferred FPS: " + Math.round(Double.parseDouble(PreferredFPS));
        }

        sb.append(preferredFormat);
        sb.append(PreferredWidth);
        sb.append(PreferredHeight);
        sb.append(PreferredFPS);
        sb.append(descriptorText.toString());
        // Position 8 counting from 1 is mask 0x80 of byte 0x14.
        if (isBitSet(edid[0x14] & 0xFF, 8)) {
            sb.append("\n\nSupported Color Encoding Format (EDID 1.4): ").append(describeColorFormats(edid));
        }
        // Monitor support is only shown for an extension whose revision byte is above 1.
        if ((edid[0x7e] == 1) && (edid[0x81] > 1)) {
            sb.append("\nMonitor Support:").append(describeMonitorSupport(edid));
        }

        //Find SCDC_present
        sb.append("\nSCDC_present (4K60 support): ").append(isScdcPresent(edid));

        // Only Audio Data Blocks and Speaker Allocation Data Blocks are analysed here,
        // to get the audio and Speaker Allocation details
        if (((edid[0x7e]) & 0xFF) == 1 && ((edid[0x80]) & 0xFF) == 0x02 && ((edid[0x81]) & 0xFF) == 0x03) {
            // The extension header takes bytes 0x80 to 0x83, so the first data block header is at
            // 0x84.
            int startByte = 0x84;

            int startAudioByte = 0;
            int AudioDataBlockLength = 0;
            int SpeakerAllocationDataBlockStart = 0;

            boolean breakLoop = false;
            // Data blocks run up to 0x80 plus the offset in byte 0x82. Each header byte has a
            // 3-bit tag and a 5-bit payload length, e.g. 0x23 is tag 1 with length 3.
            for (int i = startByte; i < 0x80 + (edid[0x82] & 0xFF); i++) {
                int videoBlockValue = (edid[i]) & 0xFF;
                String sDataBlockBin = String.format("%8s", Integer.toBinaryString(videoBlockValue)).replace(' ', '0');
                String sDataBlockTagCode = sDataBlockBin.substring(0, 3);
                String sDataBlockLength = sDataBlockBin.substring(3);
                int DataBlockTagCode = Integer.parseInt(sDataBlockTagCode, 2);
                int DataBlockLength = Integer.parseInt(sDataBlockLength, 2);
                // Tag 0 stops the scan, tag 1 is audio, tag 4 is speaker allocation; only the
                // first block of each kind is kept, and other tags are skipped by their length.
                switch (DataBlockTagCode) {
                    case 0x00:
                        breakLoop = true;
                        break;
                    case 0x01:
                        if (startAudioByte == 0) {
                            startAudioByte = i;
                            AudioDataBlockLength = DataBlockLength;
                            if (SpeakerAllocationDataBlockStart > 0) {
                                //It will break in the next step
                                breakLoop = true;
                            }
                        }
                        break;
                    case 0x04:
                        if (SpeakerAllocationDataBlockStart == 0) {
                            SpeakerAllocationDataBlockStart = i;
                            if (startAudioByte > 0) {
                                //It will break in the next step
                                breakLoop = true;
                            }
                        }
                        break;
                }
                if (breakLoop) {
                    // After i++ the index is 256, which ends the loop as long as byte 0x82 is at
                    // most 0x80.
                    i = 0xFF;
                } else {
                    // Skips the payload; the loop's i++ then lands on the next header byte.
                    i += DataBlockLength;
                }
            }
            //Each Audio Descriptor Block should be 3 Bytes
            int AudioDescriptorBlocks = AudioDataBlockLength / 3;
            sb.append("\n\nAudio Details:");
            //Copy Audio Data Block into an array
            byte ADB[] = new byte[AudioDataBlockLength];
            for (int i = startAudioByte + 1; i < startAudioByte + 1 + AudioDataBlockLength; i++) {
                ADB[i - (startAudioByte + 1)] = edid[i];
            }
            //Read Audio Data Blocks
            int AudioDataBlockCounter = 0;
            // Each pass uses three bytes: i is advanced twice inside the body and once by the
            // loop, e.g. a length of 6 reads descriptors at 0 and 3.
            for (int i = 0; i < AudioDataBlockLength - 2; i++) {
                AudioDataBlockCounter++;
                sb.append("\nAudio Descriptor " + AudioDataBlockCounter + " of " + AudioDescriptorBlocks + ":");
                // Bits 1 to 4 of the first byte are the format code and bits 5 to 7 the channel
                // count minus one, e.g. 0x09 is Linear PCM with 2 channels.
                String formatBits = String.format("%8s", Integer.toBinaryString(ADB[i])).replace(' ', '0');
                i++;
                String binaryString = formatBits.substring(1, 5);
                int AudioFormatCode = Integer.parseInt(binaryString, 2);
                binaryString = formatBits.substring(5, 8);
                int NumberOfChannels = Integer.parseInt(binaryString, 2) + 1;
                sb.append("\n  Format: ");
                switch (AudioFormatCode) {
                    case 1:
                        sb.append("Linear PCM");
                        break;
                    case 2:
                        sb.append("AC-3");
                        break;
                    case 3:
                        sb.append("MPEG1 (Layers 1 & 2)");
                        break;
                    case 4:
                        sb.append("MP3 (MPEG1 Layer 3)");
                        break;
                    case 5:
                        sb.append("MPEG2 (multichannel)");
                        break;
                    case 6:
                        sb.append("AAC");
                        break;
                    case 7:
                        sb.append("DTS");
                        break;
                    case 8:
                        sb.append("ATRAC");
                        break;
                    case 9:
                        sb.append("One Bit Audio");
                        break;
                    case 10:
                        sb.append("Dolby Digital + (Enhanced AC-3)");
                        break;
                    case 11:
                        sb.append("DTS-HD");
                        break;
                    case 12:
                        sb.append("MAT (MLP)");
                        break;
                    case 13:
                        sb.append("DST");
                        break;
                    case 14:
                        sb.append("WMA Pro");
                        break;
                    default:
                        sb.append("ERROR " + AudioFormatCode);
                }
                sb.append("\n  Channels: " + NumberOfChannels);
                sb.append("\n  Sampling:");
                // The second byte marks one sample rate per bit, from 0x40 for 192 kHz down to
                // 0x01 for 32 kHz, e.g. 0x07 lists 48, 44 and 32.
                String bits = String.format("%8s", Integer.toBinaryString(ADB[i])).replace(' ', '0');
                i++;
                String bit = bits.substring(1, 2);
                if (bit.equals("1")) {
                    sb.append("\n\t192 kHz");
                }
                bit = bits.substring(2, 3);
                if (bit.equals("1")) {
                    sb.append("\n\t176 kHz");
                }
                bit = bits.substring(3, 4);
                if (bit.equals("1")) {
                    sb.append("\n\t 96 kHz");
                }
                bit = bits.substring(4, 5);
                if (bit.equals("1")) {
                    sb.append("\n\t 88 kHz");
                }
                bit = bits.substring(5, 6);
                if (bit.equals("1")) {
                    sb.append("\n\t 48 kHz");
                }
                bit = bits.substring(6, 7);
                if (bit.equals("1")) {
                    sb.append("\n\t 44 kHz");
                }
                bit = bits.substring(7, 8);
                if (bit.equals("1")) {
                    sb.append("\n\t 32 kHz");
                }
                // The third byte's meaning depends on the format code: bit depths for PCM, a rate
                // value for codes 2 to 8, and a raw value for codes 9 to 15.
                switch (AudioFormatCode) {
                    case 1: //Linear PCM - Check Bit depths
                        sb.append("\n  Bit Depth:");
                        // For PCM, mask 0x01 is 16 bit, 0x02 is 20 bit and 0x04 is 24 bit.
                        bits = String.format("%8s", Integer.toBinaryString(ADB[i])).replace(' ', '0');
                        bit = bits.substring(7, 8);
                        if (bit.equals("1")) {
                            sb.append("\n\t16 Bit");
                        }
                        bit = bits.substring(6, 7);
                        if (bit.equals("1")) {
                            sb.append("\n\t20 Bit");
                        }
                        bit = bits.substring(5, 6);
                        if (bit.equals("1")) {
                            sb.append("\n\t24 Bit");
                        }
                        break;
                    case 2: //AC-3 till ATRAC
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                        // The byte is multiplied by 8, e.g. 0x50 = 80 gives 640.
                        sb.append("\n  Maximum Bit Rate: " + ((ADB[i]) & 0xFF) * 8 + " kHz");
                        break;
                    case 9: //One bit Audio
                    case 10: //Dolby Digital + (Enhanced AC-3)
                    case 11: //DTS-HD
                    case 12: //MAT (MLP)
                    case 13: //DST
                    case 14: //WMA Pro
                    case 15: //Extension Type
                        sb.append("\n  Vendor Audio Codec: " + ((ADB[i]) & 0xFF));
                        break;
                    default:
                        sb.append("\nAudio Format Code ERROR: " + AudioFormatCode);
                }
                sb.append("\n");
                // With more than one descriptor, a separator line follows each one, the last
                // included.
                if (AudioDescriptorBlocks > 1) {
                    sb.append("--------------------------------------\n");
                }
            }
            if (SpeakerAllocationDataBlockStart > 0) {
                sb.append("\nSpeaker Allocation:");
                //Read the first payload byte, skipping the Data Block Tag Code and Length byte
                int SpeakerAllocation = ((edid[SpeakerAllocationDataBlockStart + 1]) & 0xFF);
                String bits = String.format("%8s", Integer.toBinaryString(SpeakerAllocation)).replace(' ', '0');
                // The counts decide the layout rows: frontCount is 2 for left/right, set to 3 by
                // front centre, and raised by 2 for the left/right centre pair; rearCount works
                // the same way.
                int speakerCount = 0;
                int frontCount = 0;
                int rearCount = 0;
                int subCount = 0;
                // Masks 0x01 front left/right, 0x02 subwoofer, 0x04 front centre, 0x08 rear
                // left/right, 0x10 rear centre, 0x20 front left/right centre, 0x40 rear left/right
                // centre.
                String bit = bits.substring(7, 8);
                if (bit.equals("1")) {
                    speakerCount = speakerCount + 2;
                    frontCount = 2;
                    sb.append("\n\tFront left and right");
                }
                bit = bits.substring(6, 7);
                if (bit.equals("1")) {
                    speakerCount++;
                    subCount = 1;
                    sb.append("\n\tSubwoofer");
                }
                bit = bits.substring(5, 6);
                if (bit.equals("1")) {
                    speakerCount++;
                    frontCount = 3;
                    sb.append("\n\tFront center");
                }
                bit = bits.substring(4, 5);
                if (bit.equals("1")) {
                    speakerCount = speakerCount + 2;
                    rearCount = 2;
                    sb.append("\n\tRear left and right");
                }
                bit = bits.substring(3, 4);
                if (bit.equals("1")) {
                    speakerCount++;
                    rearCount = 3;
                    sb.append("\n\tRear center");
                }
                bit = bits.substring(2, 3);
                if (bit.equals("1")) {
                    speakerCount = speakerCount + 2;
                    frontCount = frontCount + 2;
                    sb.append("\n\tFront left and right center");
                }
                bit = bits.substring(1, 2);
                if (bit.equals("1")) {
                    speakerCount = speakerCount + 2;
                    rearCount = rearCount + 2;
                    sb.append("\n\tRear left and right center");
                }

                sb.append("\n\nSpeakers: " + speakerCount + "\n\n");
                // Draws one row per group, e.g. byte 0x0F gives 6 speakers: a three-speaker front
                // row, the subwoofer, then a two-speaker rear row; counts outside 2 to 5 draw no
                // row.
                switch (frontCount) {
                    case 2:
                        sb.append("[FL]\t\t\t\t[FR]\n");
                        break;
                    case 3:
                        sb.append("[FL]\t\t[FC]\t\t[FR]\n");
                        break;
                    case 4:
                        sb.append("[FL]\t[FLC]\t\t[FRC]\t[FR]\n");
                        break;
                    case 5:
                        sb.append("[FL]\t[FLC]\t[FC]\t[FRC]\t[FR]\n");
                        break;
                }
                switch (subCount) {
                    case 0:
                        if (rearCount > 0) {
                            sb.append("\n\n\n");
                        }
                        break;
                    case 1:
                        sb.append("\t\t\t\t\t[SW]");
                        if (rearCount > 0) {
                            sb.append("\n\n\n");
                        }
                        break;
                }
                switch (rearCount) {
                    case 2:
                        sb.append("[RL]\t\t\t\t[RR]\n");
                        break;
                    case 3:
                        sb.append("[RL]\t\t[RC]\t\t[RR]\n");
                        break;
                    case 4:
                        sb.append("[RL]\t[RLC]\t\t[RRC]\t[RR]\n");
                        break;
                    case 5:
                        sb.append("[RL]\t[RLC]\t[RC]\t[RRC]\t[RR]\n");

                        break;
                }
            } else {
                // Reached when the extension has no speaker allocation block.
                sb.append("\nSpeaker Allocation: None\n");
                sb.append("Speakers: 0\n\n");
            }
        }
        return sb.toString();
    }

    /**
     * Compares byte 127 with the value that makes bytes 1 to 127 sum to a multiple of 256, and
     * returns " Valid: Yes" or a block showing both values.
     */
    public static String describeBaseChecksum(byte[] edid) {

        //Get and format values for Checksum and Calculated Checksum
        int storedChecksum = edid[127];
        // Makes the stored byte unsigned, e.g. 0xCC is -52 and becomes 204.
        if (storedChecksum < 0) {
            storedChecksum = storedChecksum & 0xff;
        }
        String EDIDchksum = Integer.toHexString(storedChecksum);

        int sum = 0;
        // Byte 0 is not summed; this changes nothing when it is 0x00, as the header required by
        // isValidEdidHex has.
        for (int i = 1; i < 127; i++) {
            int chk = edid[i];
            if (chk < 0) {
                chk = chk & 0xff;
            }
            sum = sum + chk;
        }
        String sumHex = Integer.toHexString(sum);
        // Keeps the low byte of the sum as two hex digits; a sum below 16 has only one digit, and
        // substring then throws.
        sumHex = sumHex.substring(sumHex.length() - 2, sumHex.length());

        //256-last 2 digits
        int hexi = Integer.parseInt(sumHex, 16);
        // Example: a sum of 0x1234 keeps "34", and 0x100 - 0x34 = 0xCC. A low byte of 0 gives
        // 0x100, whose last two digits "00" are kept below.
        hexi = 0x100 - hexi;
        String CalculatedCheckSum = Integer.toHexString(hexi);
        // Single-digit results such as 0xB stay as "b" and still parse to the same int.
        if (CalculatedCheckSum.length() >= 2) {
            CalculatedCheckSum = CalculatedCheckSum.substring(CalculatedCheckSum.length() - 2, CalculatedCheckSum.length());
        }

        StringBuilder sb = new StringBuilder();
        int stored = Integer.parseInt(EDIDchksum, 16);
        int calculated = Integer.parseInt(CalculatedCheckSum, 16);
        if (stored == calculated) {
            sb.append(" Valid: Yes");
        } else {
            sb.append(" Valid: No\n");
            // Prepending "0" and keeping two characters shows single digits as "0B".
            String padded = "0" + EDIDchksum.toUpperCase();
            padded = padded.substring(padded.length() - 2, padded.length());
            sb.append("     EDID ChkSum: " + padded + "\n");
            padded = "0" + CalculatedCheckSum.toUpperCase();
            padded = padded.substring(padded.length() - 2, padded.length());
            sb.append("     Calculated EDID ChkSum: " + padded);
            sb.append("\n\nEDID DETAILS MAY BE INCORRECT!\n------------------------------\n\n");
        }
        return sb.toString();
    }

    /**
     * Applies the same check to the extension block: bytes 128 to 254 against the checksum in byte
     * 255, so the array needs 256 bytes.
     */
    public static String describeCeaChecksum(byte[] edid) {

        //Get and format values for Checksum and Calculated Checksum
        int storedChecksum = edid[0xFF];
        if (storedChecksum < 0) {
            storedChecksum = storedChecksum & 0xff;
        }
        String EDIDchksum = Integer.toHexString(storedChecksum);

        int sum = 0;
        for (int i = 128; i < 0xFF; i++) {
            int chk = edid[i];
            if (chk < 0) {
                chk = chk & 0xff;
            }
            sum = sum + chk;
        }
        String sumHex = Integer.toHexString(sum);
        sumHex = sumHex.substring(sumHex.length() - 2, sumHex.length());

        //256-last 2 digits
        int hexi = Integer.parseInt(sumHex, 16);
        hexi = 0x100 - hexi;
        String CalculatedCheckSum = Integer.toHexString(hexi);
        if (CalculatedCheckSum.length() >= 2) {
            CalculatedCheckSum = CalculatedCheckSum.substring(CalculatedCheckSum.length() - 2, CalculatedCheckSum.length());
        }

        StringBuilder sb = new StringBuilder();
        int stored = Integer.parseInt(EDIDchksum, 16);
        int calculated = Integer.parseInt(CalculatedCheckSum, 16);
        if (stored == calculated) {
            sb.append(" Valid: Yes");
        } else {
            sb.append(" Valid: No\n");
            String padded = "0" + EDIDchksum.toUpperCase();
            padded = padded.substring(padded.length() - 2, padded.length());
            sb.append("    CEA Extension ChkSum: " + padded + "\n");
            padded = "0" + CalculatedCheckSum.toUpperCase();
            padded = padded.substring(padded.length() - 2, padded.length());
            sb.append("    Calculated CEA Extension ChkSum: " + padded);
            sb.append("\n\nEDID DETAILS MAY BE INCORRECT!\n------------------------------\n\n");
        }
        return sb.toString();
    }

    /**
     * Walks the low bits of a non-negative number by halving it; position 1 is mask 0x01. Example:
     * isBitSet(0x80, 8) halves 128 down to 1 by the eighth pass and returns true. Zero returns
     * false at once, and a negative number never gives a remainder of 1, so it returns false.
     */
    public static boolean isBitSet(int number, int position) {              //Counts bits from 1 (not 0)
        int remaining = number;
        for (int currPos = 1; number != 0 && currPos <= position; currPos++) {
            if (remaining % 2 == 1 && currPos == position) {
                return true;
            } //bit is set
            remaining = remaining / 2;
        }
        return false;
    }

    public static String describeEdidHex(String edid) {
        // A null string is returned unchanged as null.
        if (edid != null) {
            edid = describeEdid(hexToBytes(edid));
        }
        return edid;
    }

    public static void main(String[] args) {
        Scanner sc = new Scanner(System.in);
        // Expects the whole EDID as one hex line on standard input.
        String edidStr = sc.nextLine();
        byte[] edid = hexToBytes(edidStr);
        System.out.println(EdidDecoder.describeEdid(edid));
    }

    /**
     * Pairs of hex characters become bytes, e.g. "0AFF" gives {0x0A, (byte) 0xFF}. An odd length
     * makes charAt(i + 1) throw on the last pair, and a non-hex character yields -1 from
     * Character.digit.
     */
    public static byte[] hexToBytes(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * This checks for very obvious problems with the EDID. It fails if: the EDID is not 512
     * characters, the EDID does not start with the expected header string, the EDID is not hex,
     * or the two checksums are not calculated correctly
     *
     * @param input
     * @return
     */
    public static boolean isValidEdidHex(String input) {
        // Any exception, including a NullPointerException for null input or a
        // NumberFormatException from parseInt, is logged and turned into false.
        try {
            //Check if 512 characters
            int len = input.length();
            // 512 hex characters are 256 bytes, a base block plus one extension block.
            if (len != 512) {
                return false;
            }

            //Check if starts with 00FFFFFFFFFFFF00
            input = input.toLowerCase();
            // Lowercasing first lets an uppercase header match.
            if (!input.startsWith("00ffffffffffff00")) {
                return false;
            }

            //Check if hex
            Pattern p = Pattern.compile("^[-+]?[0-9A-Fa-f]+\\.?[0-9A-Fa-f]*?$");
            // The header test has already ruled out a sign; a single dot still passes this
            // pattern, but parseInt then fails on the pair that holds it and the catch returns
            // false.
            if (!p.matcher(input).matches()) {
                return false;
            }

            //Check if both 128-byte blocks have a valid checksum
            int sum1 = 0, sum2 = 0, checksum1 = 0, checksum2 = 0;
            int i = 0;
            // Sums bytes 0 to 126 (characters 0 to 253); the loop ends with i = 254, the position
            // of byte 127, the stored checksum.
            for (i = 0; i < 254; i += 2) {
                sum1 += Integer.parseInt(input.charAt(i) + "" + input.charAt(i + 1), 16);
            }
            checksum1 = Integer.parseInt(input.charAt(i) + "" + input.charAt(i + 1), 16);

            // Sums bytes 128 to 254; i ends at 510, the position of byte 255.
            for (i = 256; i < (len - 2); i += 2) {
                sum2 += Integer.parseInt(input.charAt(i) + "" + input.charAt(i + 1), 16);
            }
            checksum2 = Integer.parseInt(input.charAt(i) + "" + input.charAt(i + 1), 16);

            // expected is 256 when the sum is a multiple of 256. Keeping the last two hex digits turns
            // that into 0.
            int expected1 = 256 - (sum1 % 256);
            String expected1Hex = Integer.toHexString(expected1);
            expected1Hex = "00" + expected1Hex;
            expected1Hex = expected1Hex.substring(expected1Hex.length() - 2, expected1Hex.length());

            int expected2 = 256 - (sum2 % 256);
            String expected2Hex = Integer.toHexString(expected2);
            expected2Hex = "00" + expected2Hex;
            expected2Hex = expected2Hex.substring(expected2Hex.length() - 2, expected2Hex.length());

            expected1 = Integer.parseInt(expected1Hex, 16);
            expected2 = Integer.parseInt(expected2Hex, 16);

            // Both blocks must match; one bad checksum is enough to reject the string.
            if (expected1 == checksum1 && expected2 == checksum2) {
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            LogManager.logError("Edid is invalid ", ex);
            return false;
        }
    }

    /**
     * Returns "widthxheightxfps" taken from the Preferred lines of describeEdidHex, e.g.
     * "1920x1080x60"; a value not found stays empty, giving e.g. "xx".
     */
    public static String getPreferredResolution(String edid) {
        String edidDescription = describeEdidHex(edid);

        // The description is lowercased so the label tests below can use lowercase keys.
        List<String> lines = Utils.getValueAsList(edidDescription.toLowerCase(), "\n");

        String width = "";
        String height = "";
        String fps = "";

        // Each line is trimmed, so "\tPreferred FPS: 60" becomes "preferred fps: 60" and the value
        // after the label is "60".
        for (String str : lines) {
            str = str.toLowerCase().trim();
            if (str.contains("preferred width:")) {
                width = str.substring("preferred width:".length()).trim();
            }

            if (str.contains("preferred height:")) {
                height = str.substring("preferred height:".length()).trim();
            }

            if (str.contains("preferred fps:")) {
                fps = str.substring("preferred fps:".length()).trim();
            }
        }
        return (width + "x" + height + "x" + fps);
    }
}
