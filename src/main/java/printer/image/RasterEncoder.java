/*
 * Turns a Bitmap2 into printer command bytes in several formats, one static method per format,
 * each appending byte arrays in order to the caller's list and only ever adding to it. Every
 * method reads pixels through getWidth, getHeight and isPixelSet, clamps the width and the
 * horizontal offset xPos, then walks the rows top to bottom in bands of 1, 8 or 24 rows, packing
 * pixels into bytes with the leftmost or topmost pixel in the highest bit. In all methods but
 * encodeRleBitImage, blank rows or bands are not sent as image data: a counter collects them and
 * they go out as vertical-move commands, split into chunks, just before the next printed band and
 * once more after the last row. The methods share no state, so calls are independent and their
 * output is meant to be sent in list order.
 */
package printer.image;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Converts a monochrome bitmap into the byte sequences of various printer image commands.
abstract class RasterEncoder {
    /**
     * Emits one command per non-blank pixel row: a three-byte header (a leading byte, then the
     * data length as low and high byte), followed by xPos worth of leading zero bits and the row's
     * pixels. Blank rows only bump slankY; they are sent as vertical moves before the next inked
     * row or at the end.
     */
    static void encodeStarRaster(List<byte[]> buff, Bitmap2 map, int xPos, boolean lineStart) {
        int y;
        int P = map.getWidth();
        int Q = map.getHeight();
        if (P > 1024) {
            P = 1024;
        }
        // xPos is kept within 0 to 1024, and P is then cut so that P + xPos stays within 1024
        // dots; a 1000-dot bitmap at xPos 100 is cut to 924 dots.
        if (xPos < 0) {
            xPos = 0;
        }
        if (xPos > 1024) {
            xPos = 1024;
        }
        if (P + xPos > 1024) {
            P = 1024 - xPos;
        }
        int slankY = 0;
        for (int yOffset = 0; yOffset < Q; yOffset = y + 1) {
            // Bytes needed for the offset and the pixels together, rounded up; with P = 13 and
            // xPos = 3 this is 2.
            int len = (P + xPos + 7) / 8;
            int mode = 98;
            byte[] line = new byte[(len + 3)];
            line[0] = (byte) mode;
            line[1] = (byte) (len % 256);
            line[2] = (byte) (len / 256);
            y = yOffset;
            int i = 3;
            int k = 0;
            // Writes ceil(xPos / 8) zero bytes; when xPos is not a multiple of 8, the last of them
            // is partly overwritten below.
            while (k < xPos) {
                line[i] = 0;
                k += 8;
                i++;
            }
            int x = 0;
            // Index of the rightmost byte holding a set bit; -1 means the row is blank.
            int lastByte = -1;
            if (xPos % 8 != 0) {
                // the first pixels fill the rest of the last padding byte
                int b = 0;
                // With xPos = 3, the padding byte line[3] takes pixels 0 to 4 in its low five
                // bits, and the main loop then starts at pixel 5 on a byte boundary.
                x = 8 - (xPos % 8);
                for (k = 0; k < x; k++) {
                    b <<= 1;
                    if (map.isPixelSet(k, y)) {
                        b |= 1;
                    }
                }
                if (b != 0) {
                    lastByte = i - 1;
                }
                line[i - 1] = (byte) b;
            }
            while (x < P) {
                int b2 = 0;
                for (k = 0; k < 8; k++) {
                    b2 <<= 1;
                    if (map.isPixelSet(x + k, y)) {
                        b2 |= 1;
                    }
                }
                if (b2 != 0) {
                    lastByte = i;
                }
                line[i] = (byte) b2;
                i++;
                x += 8;
            }
            if (lastByte != -1) {
                // With lineStart, the row is cut after its last inked byte: i becomes the end of
                // the copy and the length field becomes lastByte - 2, the count of data bytes
                // after the three header bytes. For lastByte = 10 that sends 8 data bytes.
                if (lineStart) {
                    i = lastByte + 1;
                    lastByte -= 2;
                    line[1] = (byte) (lastByte % 256);
                    line[2] = (byte) (lastByte / 256);
                }
                // blank rows are skipped with a vertical move of at most 100 rows per command
                while (slankY != 0) {
                    byte[] b3 = new byte[8];
                    b3[0] = (byte) 27;
                    b3[1] = (byte) 42;
                    b3[2] = (byte) 114;
                    b3[3] = 89;
                    b3[4] = (byte) 49;
                    b3[b3.length - 3] = (byte) 48;
                    b3[b3.length - 2] = (byte) 48;
                    b3[b3.length - 1] = (byte) 0;
                    // A full command keeps the digits set above and covers 100 rows; the last
                    // command carries the remainder as three ASCII digits, so 250 blank rows
                    // become 100, 100 and then 050.
                    if (slankY >= 100) {
                        slankY -= 100;
                    } else {
                        b3[4] = (byte) ((slankY / 100) + 48);
                        k = slankY % 100;
                        b3[5] = (byte) ((k / 10) + 48);
                        b3[6] = (byte) ((k % 10) + 48);
                        slankY = 0;
                    }
                    buff.add(b3);
                }
                // Sent after the pending moves, so the row lands below the skipped gap; only the
                // first i bytes go out.
                buff.add(Arrays.copyOfRange(line, 0, i));
            } else {
                // Blank rows are not sent; they are counted and turned into moves once an inked
                // row or the end is reached.
                slankY++;
            }
        }
        // Flushes blank rows left after the last inked row with the same 100-row chunking, so the
        // total height is kept.
        while (slankY != 0) {
            byte[] b4 = new byte[8];
            b4[0] = (byte) 27;
            b4[1] = (byte) 42;
            b4[2] = (byte) 114;
            b4[3] = 89;
            b4[4] = (byte) 49;
            b4[b4.length - 3] = (byte) 48;
            b4[b4.length - 2] = (byte) 48;
            b4[b4.length - 1] = (byte) 0;
            if (slankY >= 100) {
                slankY -= 100;
            } else {
                b4[4] = (byte) ((slankY / 100) + 48);
                int rest = slankY % 100;
                b4[5] = (byte) ((rest / 10) + 48);
                b4[6] = (byte) ((rest % 10) + 48);
                slankY = 0;
            }
            buff.add(b4);
        }
    }

    /**
     * Sends the image as raster commands of up to eight rows each, with an eight-byte header
     * holding the bytes per row and the row count, both as low and high byte. A band stops early
     * at its first blank row, and a band whose first row is blank only counts that row into
     * slankY. Counted rows are sent as skip commands of up to 255 rows each before the next band.
     * trim drops unused bytes on the right of every row in the band.
     */
    static void encodeGsRasterImage(List<byte[]> buff0, Bitmap2 map, int xPos, boolean lineStart, boolean trim) {
        int P = map.getWidth();
        int Q = map.getHeight();
        if (P > 1024) {
            P = 1024;
        }
        if (xPos < 0) {
            xPos = 0;
        }
        if (xPos > 1024) {
            xPos = 1024;
        }
        int slankY = 0;
        for (int y = 0; y < Q; y++) {
            // Bytes per row, rounded up; the buffer has room for eight rows of it plus the header.
            int len = (P + 7) / 8;
            byte[] line = new byte[((len * 8) + 8)];
            line[0] = 29;
            line[1] = 118;
            line[2] = 48;
            line[3] = 0;
            line[4] = (byte) (len % 256);
            line[5] = (byte) (len / 256);
            // Placeholder row count; it is overwritten with the real band height O before the band
            // is sent.
            line[6] = 8;
            line[7] = 0;
            // O is the band height: eight rows, or fewer at the bottom of the image.
            int O = Q - y;
            if (O >= 8) {
                O = 8;
            }
            // xMax is the highest byte column with ink in any row of the band; mY is the highest
            // one in the current row only.
            int xMax = -1;
            int i = 8;
            int mY = -1;
            for (int v = 0; v < O; v++) {
                mY = -1;
                int x = 0;
                while (x < P) {
                    int b = 0;
                    for (int u = 0; u < 8; u++) {
                        b <<= 1;
                        if (map.isPixelSet(x + u, y + v)) {
                            b |= 1;
                        }
                    }
                    if (b != 0) {
                        mY = x / 8;
                        if (xMax < mY) {
                            xMax = mY;
                        }
                    }
                    line[i] = (byte) b;
                    x += 8;
                    i++;
                }
                // A blank row ends the band. O becomes the number of rows before it, and the bytes
                // read from the blank row are taken back, so that row is not sent.
                if (mY == -1) {
                    O = v;
                    i -= len;
                    break;
                }
            }
            // xMax stays -1 only when the band's first row is blank, because a later blank row
            // breaks out after ink has already been seen.
            if (xMax != -1) {
                if (trim && xMax + 1 < len) {
                    // shorten each row to the last used byte and pack the rows together
                    int width = xMax + 1;
                    line[4] = (byte) (width % 256);
                    line[5] = (byte) (width / 256);
                    // Row 1 goes right after row 0's kept bytes, at index 8 + width, and later
                    // rows follow. With len = 10 and xMax = 3, width is 4, and rows read from 18,
                    // 28, ... are written to 12, 16, ...; the destination never passes the source,
                    // so no row is overwritten before it is moved.
                    xMax += 9;
                    int j = len + 8;
                    for (int v2 = 1; v2 < O; v2++) {
                        System.arraycopy(line, j, line, xMax, width);
                        xMax += width;
                        j += len;
                    }
                    // Data length is now width bytes times O rows after the header.
                    i = (width * O) + 8;
                }
                line[6] = (byte) (O % 256);
                line[7] = (byte) (O / 256);
                // Pending blank rows go out first, each command covering up to 255 rows; 300 rows
                // give one command of 255, then one of 45.
                while (slankY != 0) {
                    byte[] b2 = new byte[3];
                    b2[0] = (byte) 27;
                    b2[1] = (byte) 74;
                    b2[2] = (byte) -1;
                    if (slankY > 255) {
                        slankY -= 255;
                    } else {
                        b2[2] = (byte) slankY;
                        slankY = 0;
                    }
                    buff0.add(b2);
                }
                // The four-byte position command carries xPos as low and high byte; it is left out
                // when xPos is 0, unless lineStart is set.
                if (xPos != 0 || lineStart) {
                    buff0.add(new byte[]{(byte) 27, (byte) 36, (byte) (xPos % 256), (byte) (xPos / 256)});
                }
                buff0.add(Arrays.copyOfRange(line, 0, i));
                // Moves y to the band's last row, so the loop increment lands on the next unread
                // row. If the band ended at a blank row, that row is also counted as skipped and
                // stepped over: for rows 0-2 inked and row 3 blank, y goes from 0 to 2 to 3,
                // slankY becomes 1, and the next band starts at row 4.
                y += O - 1;
                if (mY == -1) {
                    slankY++;
                    y++;
                }
            } else {
                // A band with a blank first row skips just that one row; the next band starts one
                // row lower.
                slankY++;
            }
        }
        // Sends the rows skipped after the last band.
        while (slankY != 0) {
            byte[] b3 = new byte[3];
            b3[0] = (byte) 27;
            b3[1] = (byte) 74;
            b3[2] = (byte) -1;
            if (slankY > 255) {
                slankY -= 255;
            } else {
                b3[2] = (byte) slankY;
                slankY = 0;
            }
            buff0.add(b3);
        }
    }

    /**
     * Splits the image into bands of 24 rows and sends each band either run-length encoded or raw,
     * whichever is not longer, followed by a short command carrying the band height. Unlike the
     * other methods, it sends blank bands too. Without sequence, it wraps the bands in a start
     * command carrying xPos, the width in dots and the height, and in a closing byte 12; trim is
     * not read.
     */
    static void encodeRleBitImage(List<byte[]> buff, Bitmap2 map, int xPos, boolean lineStart, boolean trim, boolean sequence) {
        int P = map.getWidth();
        int Q = map.getHeight();
        if (P > 1024) {
            P = 1024;
        }
        // Width in dots, rounded up to whole bytes; a 13-dot image gives 16.
        int len = ((P + 7) / 8) * 8;
        if (xPos < 0) {
            xPos = 0;
        }
        if (xPos > 1024) {
            xPos = 1024;
        }
        if (!sequence) {
            buff.add(new byte[]{(byte) 27, (byte) 76, (byte) 27, (byte) 87, (byte) (xPos % 256), (byte) (xPos / 256), (byte) 0, (byte) 0, (byte) (len % 256), (byte) (len / 256), (byte) (Q % 256), (byte) (Q / 256)});
            // The position now travels in the start command, so bands only send their own position
            // command when lineStart is set, and then with 0.
            xPos = 0;
        }
        for (int OFFY = 0; OFFY < Q; OFFY += 24) {
            // bW bytes per row; the buffer holds a full 24-row band, but only byteCount = bW * H
            // bytes are filled.
            int bW = len / 8;
            byte[] imageBuffer = new byte[(bW * 24)];
            int H = Q - OFFY;
            if (H >= 24) {
                H = 24;
            }
            int byteCount = 0;
            for (int v = 0; v < H; v++) {
                if (OFFY + v < Q) {
                    int x = 0;
                    while (x < len) {
                        int b = 0;
                        for (int u = 0; u < 8; u++) {
                            b <<= 1;
                            if (map.isPixelSet(x + u, OFFY + v)) {
                                b |= 1;
                            }
                        }
                        imageBuffer[byteCount] = (byte) b;
                        x += 8;
                        byteCount++;
                    }
                }
            }
            // run-length encoding: 0xC0|n repeats the next byte n times, 0x80|n copies n bytes
            int offset = 0;
            List<Byte> encoded = new ArrayList<>();
            int remaining = byteCount;
            while (remaining != 0) {
                // A lone last byte is sent as a copy block of one: header 0x81, then the byte.
                if (remaining < 2) {
                    byte single = imageBuffer[offset];
                    encoded.add((byte) -127);
                    encoded.add(single);
                    offset++;
                    remaining--;
                    continue;
                }
                byte first = imageBuffer[offset];
                int j = offset + 1;
                // Two equal bytes start a repeat run, which grows while the next byte matches, up
                // to 58 bytes; 60 zero bytes become a run of 58 and then a run of 2.
                if (first == imageBuffer[j]) {
                    offset += 2;
                    remaining -= 2;
                    int i = 2;
                    while (remaining > 0 && i < 58 && first == imageBuffer[offset]) {
                        i++;
                        offset++;
                        remaining--;
                    }
                    encoded.add((byte) (i | 0xc0));
                    encoded.add(first);
                    continue;
                }
                // Otherwise a copy block is sent: header 0x80 | c and the c bytes starting at
                // offset, after which offset jumps to j.
                remaining--;
                byte c = 1;
                for (; remaining > 0 && c < 58; remaining--) {
                    if (remaining > 1) {
                        byte next = imageBuffer[j];
                        break;
                    }
                    c++;
                    j++;
                }
                encoded.add((byte) (c | 0x80));
                for (byte b2 : Arrays.copyOfRange(imageBuffer, offset, offset + c)) {
                    encoded.add(b2);
                }
                offset = j;
            }
            // If encoding made the band bigger than its byteCount raw bytes, the raw form is sent
            // instead; a blank band with bW = 100 packs 2400 bytes into 42 runs of 84 bytes, so it
            // stays encoded.
            if (encoded.size() > byteCount) {
                encoded = null;
            }
            if (xPos != 0 || lineStart) {
                buff.add(new byte[]{(byte) 27, (byte) 36, (byte) (xPos % 256), (byte) (xPos / 256)});
            }
            if (encoded != null) {
                // Five-byte header with bytes per row and band height, then the encoded bytes; the
                // raw branch uses a header that differs only in its third byte.
                buff.add(new byte[]{(byte) 27, (byte) 88, (byte) 51, (byte) bW, (byte) H});
                byte[] bArr = new byte[encoded.size()];
                for (int j = 0; j < encoded.size(); j++) {
                    bArr[j] = ((Byte) encoded.get(j)).byteValue();
                }
                buff.add(bArr);
            } else {
                buff.add(new byte[]{(byte) 27, (byte) 88, (byte) 52, (byte) bW, (byte) H});
                buff.add(Arrays.copyOfRange(imageBuffer, 0, byteCount));
            }
            // Each band ends with a command carrying its height H.
            buff.add(new byte[]{(byte) 27, (byte) 88, (byte) 50, (byte) H});
        }
        // Sent only in the non-sequence form, after the last band, pairing with the start command.
        if (!sequence) {
            buff.add(new byte[]{(byte) 12});
        }
    }

    /**
     * Prints the image as columns of 24 dots, three bytes per column, in bands of 24 rows. A blank
     * band adds 24 to slanky. Any other band sends the pending skips, an optional position
     * command, the column data and a move by the band's own height. With trim, the trailing blank
     * columns are left off.
     */
    static void encodeBitImage24(List<byte[]> buff, Bitmap2 map, int xPos, boolean lineStart, boolean trim) {
        int P = map.getWidth();
        int Q = map.getHeight();
        if (P > 1024) {
            P = 1024;
        }
        if (xPos < 0) {
            xPos = 0;
        }
        if (xPos > 1024) {
            xPos = 1024;
        }
        int slanky = 0;
        for (int yOffset = 0; yOffset < Q; yOffset += 24) {
            int xO = 0;
            // Five header bytes plus three per column; the header holds the column count P as low
            // and high byte.
            byte[] line2 = new byte[((P * 3) + 5)];
            line2[xO] = (byte) 27;
            xO++;
            line2[xO] = (byte) 42;
            xO++;
            line2[xO] = (byte) 33;
            xO++;
            line2[xO] = (byte) (P % 256);
            xO++;
            line2[xO] = (byte) (P / 256);
            xO++;
            int O = Q - yOffset;
            // Rows in this band, at most 24; it is also the move sent after the band.
            byte slanky0 = O < 24 ? (byte) O : (byte) 24;
            int lastValid = -1;
            for (int x = 0; x < P; x++) {
                // one column of up to 24 dots, top dot in the highest bit
                long data = 0;
                // Reads rows bottom to top, shifting down before setting bit 23, so the top row
                // ends in bit 23. For a 10-row band, the rows fill bits 23 to 14 and the low bits
                // stay zero, keeping the band aligned to the top of the column.
                for (int v = slanky0; v > 0; v--) {
                    data >>= 1;
                    if (map.isPixelSet(x, (yOffset + v) - 1)) {
                        data |= 8388608;
                    }
                }
                if (data != 0) {
                    lastValid = x;
                }
                // The column's bits are sent high byte first.
                line2[xO] = (byte) ((int) (data >> 16));
                xO++;
                line2[xO] = (byte) ((int) (data >> 8));
                xO++;
                line2[xO] = (byte) ((int) data);
                xO++;
            }
            if (lastValid == -1) {
                // A blank band counts a full 24 rows, even when it is the shorter last band.
                slanky += 24;
            } else {
                // Cuts the column count and data to lastValid + 1 columns; with lastValid = 99
                // that is 100 columns and 305 bytes.
                if (trim && lastValid + 1 < P) {
                    line2[3] = (byte) ((lastValid + 1) % 256);
                    line2[4] = (byte) ((lastValid + 1) / 256);
                    xO = ((lastValid + 1) * 3) + 5;
                }
                while (slanky != 0) {
                    byte[] b1 = new byte[3];
                    b1[0] = (byte) 27;
                    b1[1] = (byte) 74;
                    b1[2] = (byte) -1;
                    if (slanky > 255) {
                        slanky -= 255;
                    } else {
                        b1[2] = (byte) slanky;
                        slanky = 0;
                    }
                    buff.add(b1);
                }
                if (xPos != 0 || lineStart) {
                    buff.add(new byte[]{(byte) 27, (byte) 36, (byte) (xPos % 256), (byte) (xPos / 256)});
                }
                buff.add(Arrays.copyOfRange(line2, 0, xO));
                // The skip command again, here with the band height, so the next band starts below
                // this one.
                buff.add(new byte[]{(byte) 27, (byte) 74, slanky0});
            }
        }
        while (slanky != 0) {
            byte[] b3 = new byte[3];
            b3[0] = (byte) 27;
            b3[1] = (byte) 74;
            b3[2] = (byte) -1;
            if (slanky > 255) {
                slanky -= 255;
            } else {
                b3[2] = (byte) slanky;
                slanky = 0;
            }
            buff.add(b3);
        }
    }

    /**
     * Prints bands of 8 rows as one byte per column, with width and xPos each cut to 255, since
     * the header holds the column count in one byte. Blank bands add 8 to yz and are sent as skips
     * before the next inked band or at the end; each inked band is followed by the skip command
     * with its own height.
     */
    static void encodeBitImage8(List<byte[]> buff, Bitmap2 map, int xPos, boolean lineStart, boolean trim) {
        int P = map.getWidth();
        int R = map.getHeight();
        if (P > 255) {
            P = 255;
        }
        if (xPos < 0) {
            xPos = 0;
        }
        if (xPos > 255) {
            xPos = 255;
        }
        int y = 0;
        int yz = 0;
        while (y < R) {
            byte[] line = new byte[(P + 4)];
            line[0] = (byte) 27;
            line[1] = (byte) 75;
            line[2] = (byte) P;
            line[3] = (byte) 0;
            int O = R - y;
            if (O >= 8) {
                O = 8;
            }
            int i = 4;
            int lastX = -1;
            for (int x = 0; x < P; x++) {
                int z;
                int b = 0;
                for (z = 0; z < O; z++) {
                    b <<= 1;
                    if (map.isPixelSet(x, y + z)) {
                        b |= 1;
                    }
                }
                // A short last band is shifted up so its rows start at the high bit; with O = 3,
                // rows 0 to 2 land in bits 7, 6 and 5.
                if (O < 8) {
                    z = 8 - O;
                    b <<= z;
                }
                if (b != 0) {
                    lastX = x;
                }
                line[i] = (byte) b;
                i++;
            }
            if (lastX == -1) {
                yz += 8;
            } else {
                // Trim keeps lastX + 1 columns, so the copy ends after 4 header bytes plus width;
                // with lastX = 49 that is 54 bytes.
                if (trim) {
                    int width = lastX + 1;
                    if (width < P) {
                        line[2] = (byte) width;
                        i = lastX + 5;
                    }
                }
                while (yz != 0) {
                    byte[] b1 = new byte[3];
                    b1[0] = (byte) 27;
                    b1[1] = (byte) 74;
                    b1[2] = (byte) -1;
                    if (yz > 255) {
                        yz -= 255;
                    } else {
                        b1[2] = (byte) yz;
                        yz = 0;
                    }
                    buff.add(b1);
                }
                if (xPos != 0 || lineStart) {
                    // The position here is a five-byte command, with xPos as low and high byte.
                    buff.add(new byte[]{(byte) 27, (byte) 29, (byte) 65, (byte) (xPos % 256), (byte) (xPos / 256)});
                }
                buff.add(Arrays.copyOfRange(line, 0, i));
                buff.add(new byte[]{(byte) 27, (byte) 74, (byte) O});
            }
            y += 8;
        }
        while (yz != 0) {
            byte[] b2 = new byte[3];
            b2[0] = (byte) 27;
            b2[1] = (byte) 74;
            b2[2] = (byte) -1;
            if (yz > 255) {
                yz -= 255;
            } else {
                b2[2] = (byte) yz;
                yz = 0;
            }
            buff.add(b2);
        }
    }

    /**
     * Prints bands of up to 24 rows as columns of three bytes. Whether a band is printed is
     * decided by its first row alone: if that row is blank, only that one row is counted into
     * slanky and the next band starts one row lower. Otherwise O rows are sent and y moves past
     * all of them.
     */
    static void encodeVerticalBitImage(List<byte[]> buff, Bitmap2 map, int xPos, boolean lineStart, boolean trim) {
        int P = map.getWidth();
        int Q = map.getHeight();
        if (P > 1024) {
            P = 1024;
        }
        if (xPos < 0) {
            xPos = 0;
        }
        if (xPos > 1024) {
            xPos = 1024;
        }
        int y = 0;
        int slanky = 0;
        while (y < Q) {
            byte[] line = new byte[((P * 3) + 4)];
            line[0] = (byte) 27;
            line[1] = (byte) 88;
            line[2] = (byte) (P % 256);
            line[3] = (byte) (P / 256);
            int O = Q - y;
            if (O >= 24) {
                O = 24;
            }
            // Scans the band's first row from the right; xMax ends as its last inked column, or
            // -1.
            int xMax = P - 1;
            while (xMax >= 0 && !map.isPixelSet(xMax, y)) {
                xMax--;
            }
            if (xMax == -1) {
                slanky++;
            } else {
                int i = 4;
                int x = 0;
                while (x < P) {
                    // w is the number of bytes the band needs per column; 24 rows need 3.
                    int w = (O + 7) / 8;
                    int z = 0;
                    while (z < w) {
                        int Oz;
                        int k = w - 1;
                        // Only the last byte of a column may hold fewer than eight rows; with O =
                        // 10, byte 0 takes rows 0 to 7 and byte 1 takes rows 8 and 9.
                        if (z == k && O / 8 != 0) {
                            Oz = O - (k * 8);
                        } else {
                            Oz = 8;
                        }
                        int b = 0;
                        for (int v = 0; v < Oz; v++) {
                            b <<= 1;
                            if (map.isPixelSet(x, ((z * 8) + y) + v)) {
                                b |= 1;
                            }
                        }
                        // Shifts a partial byte so that its first row sits in the high bit.
                        b <<= 8 - Oz;
                        // xMax grows to cover ink found in lower rows beyond the first row's last
                        // inked column.
                        if (b != 0 && xMax < x) {
                            xMax = x;
                        }
                        line[i] = (byte) b;
                        i++;
                        z++;
                    }
                    // every column takes three bytes
                    i = (i + 3) - w;
                    x++;
                }
                // Trim keeps xMax + 1 columns, three bytes each after the four-byte header.
                x = xMax + 1;
                if (trim && x < P) {
                    line[2] = (byte) (x % 256);
                    line[3] = (byte) (x / 256);
                    int n = x * 3;
                    System.arraycopy(line, 4, line, 4, n);
                    i = n + 4;
                }
                while (slanky != 0) {
                    byte[] b2 = new byte[3];
                    b2[0] = (byte) 27;
                    b2[1] = (byte) 73;
                    b2[2] = (byte) -1;
                    if (slanky > 255) {
                        slanky -= 255;
                    } else {
                        b2[2] = (byte) slanky;
                        slanky = 0;
                    }
                    buff.add(b2);
                }
                if (xPos != 0 || lineStart) {
                    buff.add(new byte[]{(byte) 27, (byte) 29, (byte) 65, (byte) (xPos % 256), (byte) (xPos / 256)});
                }
                buff.add(Arrays.copyOfRange(line, 0, i));
                buff.add(new byte[]{(byte) 27, (byte) 73, (byte) O});
                // Together with the y++ below, this moves y down by the band's O rows.
                y += O - 1;
            }
            y++;
        }
        while (slanky != 0) {
            byte[] b1 = new byte[3];
            b1[0] = (byte) 27;
            b1[1] = (byte) 73;
            b1[2] = (byte) -1;
            if (slanky > 255) {
                slanky -= 255;
            } else {
                b1[2] = (byte) slanky;
                slanky = 0;
            }
            buff.add(b1);
        }
    }

    /**
     * Sends bands of 24 rows as horizontal rows of len bytes each. A band whose first row is blank
     * stops reading at once and counts one skipped row into yz; once the first row has ink, later
     * blank rows are sent as part of the band. A short last band is padded with zero rows to 24,
     * while the command after it carries the real height O.
     */
    static void encodeLineBitImage(List<byte[]> buff, Bitmap2 map, int xPos, boolean lineStart, boolean trim) {
        int P = map.getWidth();
        int R = map.getHeight();
        if (P > 1024) {
            P = 1024;
        }
        if (xPos < 0) {
            xPos = 0;
        }
        if (xPos > 1024) {
            xPos = 1024;
        }
        int y = 0;
        long yz = 0;
        while (y < R) {
            int len = (P + 7) / 8;
            byte[] line = new byte[((len * 24) + 4)];
            line[0] = (byte) 27;
            line[1] = (byte) 107;
            line[2] = (byte) (len % 256);
            line[3] = (byte) (len / 256);
            int O = R - y;
            if (O >= 24) {
                O = 24;
            }
            int xMax = -1;
            int i = 4;
            for (int u = 0; u < O; u++) {
                for (int x = 0; x < P; x += 8) {
                    byte b = (byte) 0;
                    for (int v = 0; v < 8; v++) {
                        b = (byte) (b << 1);
                        if (map.isPixelSet(x + v, y + u)) {
                            b = (byte) (b | 1);
                        }
                    }
                    if (b != (byte) 0) {
                        int k = x / 8;
                        if (xMax < k) {
                            xMax = k;
                        }
                    }
                    line[i] = b;
                    i++;
                }
                // Stops after a blank first row; the band is then skipped and the next one starts
                // a row lower.
                if (u == 0 && xMax == -1) {
                    break;
                }
            }
            if (xMax == -1) {
                yz++;
            } else {
                // the command always carries 24 rows
                for (long Oz = (long) O; Oz < 24; Oz++) {
                    // Rows the image lacks stay zero in the buffer; i only moves past them.
                    i += len;
                }
                if (trim && xMax + 1 < len) {
                    int width = xMax + 1;
                    line[2] = (byte) (width % 256);
                    line[3] = (byte) (width / 256);
                    // Rows 1 to 23, padded zero rows included, are moved left to follow row 0's
                    // kept bytes at index 4 + width; with len = 10 and width = 4, row 1 moves from
                    // 14 to 8.
                    int to = xMax + 5;
                    int from = len + 4;
                    for (long z = 1; z < 24; z = 1 + z) {
                        System.arraycopy(line, from, line, to, width);
                        to += width;
                        from += len;
                    }
                    i = (width * 24) + 4;
                }
                while (yz != 0) {
                    byte[] b2 = new byte[3];
                    b2[0] = (byte) 27;
                    b2[1] = (byte) 73;
                    b2[2] = (byte) -1;
                    if (yz > 255) {
                        yz -= 255;
                    } else {
                        b2[2] = (byte) ((int) yz);
                        yz = 0;
                    }
                    buff.add(b2);
                }
                if (xPos != 0 || lineStart) {
                    buff.add(new byte[]{(byte) 27, (byte) 29, (byte) 65, (byte) (xPos % 256), (byte) (xPos / 256)});
                }
                buff.add(Arrays.copyOfRange(line, 0, i));
                buff.add(new byte[]{(byte) 27, (byte) 73, (byte) O});
                y += O - 1;
            }
            y++;
        }
        while (yz != 0) {
            byte[] b3 = new byte[3];
            b3[0] = (byte) 27;
            b3[1] = (byte) 73;
            b3[2] = (byte) -1;
            if (yz > 255) {
                yz -= 255;
            } else {
                b3[2] = (byte) ((int) yz);
                yz = 0;
            }
            buff.add(b3);
        }
    }

    /**
     * Builds the same banded raster as encodeGsRasterImage, with up to 8 rows and stopping at the
     * first blank row, but with a nine-byte header and with the five-byte position command and the
     * skip command used by encodeVerticalBitImage and encodeLineBitImage. Band data is sent
     * uncompressed, row after row; TRIM cuts each row to its last inked byte.
     */
    static void encodeGsRasterRle(List<byte[]> buff, Bitmap2 map, int xPos, boolean lineStart, boolean TRIM) {
        int P = map.getWidth();
        int Q = map.getHeight();
        if (P > 1024) {
            P = 1024;
        }
        if (xPos < 0) {
            xPos = 0;
        }
        if (xPos > 1024) {
            xPos = 1024;
        }
        int y = 0;
        int yz = 0;
        while (y < Q) {
            int len = (P + 7) / 8;
            byte[] line = new byte[((len * 8) + 9)];
            line[0] = (byte) 27;
            line[1] = (byte) 29;
            line[2] = (byte) 83;
            line[3] = (byte) 1;
            line[4] = (byte) (len % 256);
            line[5] = (byte) (len / 256);
            // Row count placeholder, replaced by O once the band height is known; the byte after
            // it stays 0.
            line[6] = (byte) 8;
            line[7] = (byte) 0;
            line[8] = (byte) 0;
            int O = Q - y;
            if (O >= 8) {
                O = 8;
            }
            int xMax = -1;
            int i = 9;
            int mY = -1;
            for (int v = 0; v < O; v++) {
                mY = -1;
                int x = 0;
                while (x < P) {
                    int b = 0;
                    for (int u = 0; u < 8; u++) {
                        b <<= 1;
                        if (map.isPixelSet(x + u, y + v)) {
                            b |= 1;
                        }
                    }
                    if (b != 0) {
                        mY = x / 8;
                        if (xMax < mY) {
                            xMax = mY;
                        }
                    }
                    line[i] = (byte) b;
                    x += 8;
                    i++;
                }
                if (mY == -1) {
                    O = v;
                    i -= len;
                    break;
                }
            }
            if (xMax != -1) {
                if (TRIM && xMax + 1 < len) {
                    int width = xMax + 1;
                    line[4] = (byte) (width % 256);
                    line[5] = (byte) (width / 256);
                    // The destination of row 1 is 9 + width, right after row 0's kept bytes; the
                    // header here is one byte longer than in encodeGsRasterImage.
                    xMax += 10;
                    int j = len + 9;
                    for (int v2 = 1; v2 < O; v2++) {
                        System.arraycopy(line, j, line, xMax, width);
                        xMax += width;
                        j += len;
                    }
                    i = (width * O) + 9;
                }
                line[6] = (byte) (O % 256);
                line[7] = (byte) (O / 256);
                while (yz != 0) {
                    byte[] b1 = new byte[3];
                    b1[0] = (byte) 27;
                    b1[1] = (byte) 73;
                    b1[2] = (byte) -1;
                    if (255 < yz) {
                        yz -= 255;
                    } else {
                        b1[2] = (byte) yz;
                        yz = 0;
                    }
                    buff.add(b1);
                }
                if (xPos != 0 || lineStart) {
                    buff.add(new byte[]{(byte) 27, (byte) 29, (byte) 65, (byte) (xPos % 256), (byte) (xPos / 256)});
                }
                buff.add(Arrays.copyOfRange(line, 0, i));
                // Same stepping as encodeGsRasterImage: a band ended by a blank row also counts
                // and skips that row, and the trailing y++ moves to the next unread row.
                y += O - 1;
                if (mY == -1) {
                    yz++;
                    y++;
                }
            } else {
                yz++;
            }
            y++;
        }
        while (yz != 0) {
            byte[] b2 = new byte[3];
            b2[0] = (byte) 27;
            b2[1] = (byte) 73;
            b2[2] = (byte) -1;
            if (255 < yz) {
                yz -= 255;
            } else {
                b2[2] = (byte) yz;
                yz = 0;
            }
            buff.add(b2);
        }
    }

    /**
     * Cuts bands exactly like encodeGsRasterRle, then also packs each band's data and sends
     * whichever command is shorter. The choice is between the raw band with its nine-byte header
     * and a packed command made of a header, the width and row count, the packed length and the
     * packed blocks.
     */
    static void encodeGsRasterPacked(List<byte[]> buff0, Bitmap2 map, int xPos, boolean lineStart, boolean trim) {
        int R = map.getWidth();
        int Q = map.getHeight();
        if (R > 1024) {
            R = 1024;
        }
        if (xPos < 0) {
            xPos = 0;
        }
        if (xPos > 1024) {
            xPos = 1024;
        }
        int slanky = 0;
        for (int y = 0; y < Q; y++) {
            int len = (R + 7) / 8;
            byte[] line = new byte[((len * 8) + 9)];
            line[0] = (byte) 27;
            line[1] = (byte) 29;
            line[2] = (byte) 83;
            line[3] = (byte) 1;
            line[4] = (byte) (len % 256);
            line[5] = (byte) (len / 256);
            line[6] = (byte) 8;
            line[7] = (byte) 0;
            line[8] = (byte) 0;
            int O = Q - y;
            if (O >= 8) {
                O = 8;
            }
            int xMax = -1;
            int i = 9;
            int mY = -1;
            for (int v = 0; v < O; v++) {
                mY = -1;
                for (int x = 0; x < R; x += 8) {
                    int b = 0;
                    for (int u = 0; u < 8; u++) {
                        b <<= 1;
                        if (map.isPixelSet(x + u, y + v)) {
                            b |= 1;
                        }
                    }
                    if (b != 0) {
                        mY = x / 8;
                        if (xMax < mY) {
                            xMax = mY;
                        }
                    }
                    line[i] = (byte) b;
                    i++;
                }
                if (mY == -1) {
                    O = v;
                    i -= len;
                    break;
                }
            }
            if (xMax != -1) {
                if (trim && xMax + 1 < len) {
                    int width = xMax + 1;
                    line[4] = (byte) (width % 256);
                    line[5] = (byte) (width / 256);
                    xMax += 10;
                    int j = len + 9;
                    for (int v2 = 1; v2 < O; v2++) {
                        System.arraycopy(line, j, line, xMax, width);
                        xMax += width;
                        j += len;
                    }
                    i = (width * O) + 9;
                }
                line[6] = (byte) (O % 256);
                line[7] = (byte) (O / 256);
                // pack the image data: (1 - n, value) repeats a byte n times, (n - 1, bytes...) copies n bytes
                List<byte[]> pack = new ArrayList<>();
                // len2 counts data bytes not yet packed, j2 is the read index, and x2 is the
                // packed size in bytes so far.
                int len2 = i - 9;
                int x2 = 0;
                int j2 = 9;
                while (len2 != 0) {
                    // A lone last byte becomes a copy block of one: count byte 0, then the byte.
                    if (len2 < 2) {
                        pack.add(new byte[]{(byte) 0, line[j2]});
                        x2 += 2;
                        j2++;
                        len2--;
                    } else {
                        byte c = line[j2];
                        int next = j2 + 1;
                        // An equal pair starts a repeat run of up to 128 bytes; 5 equal bytes give
                        // the header 1 - 5 = -4.
                        if (c == line[next]) {
                            j2 += 2;
                            len2 -= 2;
                            int count = 2;
                            while (len2 != 0 && count < 128 && c == line[j2]) {
                                count++;
                                len2--;
                                j2++;
                            }
                            pack.add(new byte[]{(byte) (1 - count), c});
                            x2 += 2;
                        } else {
                            // A copy block grows byte by byte until the next two bytes are equal,
                            // 128 bytes are taken or the data runs out, so that a following pair
                            // can start a repeat run. next ends one past the block, where reading
                            // resumes.
                            len2--;
                            int count = 1;
                            for (; len2 != 0 && count < 128; len2--) {
                                if (1 < len2 && line[next] == line[next + 1]) {
                                    break;
                                }
                                count++;
                                next++;
                            }
                            pack.add(new byte[]{(byte) (count - 1)});
                            pack.add(Arrays.copyOfRange(line, j2, j2 + count));
                            x2 += count + 1;
                            j2 = next;
                        }
                    }
                }
                while (slanky != 0) {
                    byte[] b2 = new byte[3];
                    b2[0] = (byte) 27;
                    b2[1] = (byte) 73;
                    b2[2] = (byte) -1;
                    if (255 < slanky) {
                        slanky -= 255;
                    } else {
                        b2[2] = (byte) slanky;
                        slanky = 0;
                    }
                    buff0.add(b2);
                }
                if (xPos != 0 || lineStart) {
                    buff0.add(new byte[]{(byte) 27, (byte) 29, (byte) 65, (byte) (xPos % 256), (byte) (xPos / 256)});
                }
                // The packed command is 13 bytes of framing plus x2, so the raw band is kept while
                // it is shorter. For 8 rows of 4 bytes all 0xFF, raw is 41 bytes and packed is 2 +
                // 13 = 15, so the packed form goes out.
                if (i < x2 + 13) {
                    buff0.add(Arrays.copyOfRange(line, 0, i));
                } else {
                    buff0.add(new byte[]{(byte) 27, (byte) 29, (byte) 88, (byte) 1});
                    // Copies header bytes 4 to 7, the row width and band height, into the packed
                    // command.
                    buff0.add(Arrays.copyOfRange(line, 4, 8));
                    buff0.add(new byte[]{(byte) (x2 % 256), (byte) (x2 / 256), (byte) 0, (byte) 0, (byte) 0});
                    buff0.addAll(pack);
                }
                // Advances past the band and any blank row that ended it, as in the other banded
                // raster methods.
                y += O - 1;
                if (mY == -1) {
                    slanky++;
                    y++;
                }
            } else {
                slanky++;
            }
        }
        // Sends the rows skipped after the last printed band.
        while (slanky != 0) {
            byte[] b3 = new byte[3];
            b3[0] = (byte) 27;
            b3[1] = (byte) 73;
            b3[2] = (byte) -1;
            if (255 < slanky) {
                slanky -= 255;
            } else {
                b3[2] = (byte) slanky;
                slanky = 0;
            }
            buff0.add(b3);
        }
    }
}
