/*
 * Wraps either a byte array or a byte grid and reads it in one of three ways picked by the
 * constructor. Header mode reads packets laid out as a 12-byte header (ints at offsets 4 and 8)
 * followed by a body read in sequence from offset 12. When a read would pass the limit, it returns
 * 0 or "" instead of throwing. Bit mode (mode 1) reads runs of bits, most significant first, and
 * mode 2 is a width by height grid of cells printed by toString. The pos and size fields change
 * meaning with the mode, so each mode's methods assume the fields were set by that mode's
 * constructor.
 */
package app.io;

import util.ByteHelper;
import app.util.ConstructorMarker;

public class BitBuffer {
    // 2 marks a grid of cells with size columns and pos rows
    public final int mode;
    // 数据结构
    public Object buffer;
    /**
     * In header mode, pos is the read cursor and size the exclusive end limit. In bit mode, size
     * is the current byte index and pos the bit offset inside it (0 to 7). In grid mode, size is
     * the width and pos the height.
     */
    public int pos;
    public int size;

    /**
     * Header mode over the first size bytes; reading starts just after the 12-byte header.
     */
    public BitBuffer(byte[] data, int size) {
        this.mode = 0;
        this.pos = 12;
        this.size = size;
        this.buffer = data;
    }

    /**
     * Unread bits in bit mode. For example, a 4-byte array at byte 1, bit 3 leaves (4 - 1) * 8 - 3
     * = 21.
     */
    public int remainingBits() {
        return (((byte[]) this.buffer).length - this.size) * 8 - this.pos;
    }

    public byte getCell(int x, int y) {
        return ((byte[][]) this.buffer)[y][x];
    }

    public boolean readBoolean() {
        return readByte() == 1;
    }

    /**
     * Reads the int at fixed offset 4 without moving the cursor.
     */
    public int readSecondInt() {
        return readIntAt(4);
    }

    /**
     * Returns 0 without advancing when fewer than 4 bytes remain before size.
     */
    public int readInt() {
        if (this.pos + 4 > size) {
            return 0;
        }
        int value = readIntAt(this.pos);
        this.pos += 4;
        return value;
    }

    public int readIntAt(int offset) {
        return ByteHelper.readInt((byte[]) buffer, offset);
    }

    /**
     * Reads the body length stored at offset 8, independent of the cursor.
     */
    public int readBodyLength() {
        return readIntAt(8);
    }

    public long readLong() {
        if (this.pos + 8 > size) {
            return 0;
        }
        long value = ByteHelper.readLong((byte[]) buffer, this.pos);
        this.pos += 8;
        return value;
    }

    /**
     * Returns 0 without advancing at the limit, so a zero byte and the end of data look the same.
     */
    public byte readByte() {
        int next = this.pos + 1;
        if (next > size) {
            return (byte) 0;
        }
        byte[] bytes = (byte[]) buffer;
        int index = this.pos;
        this.pos = next;
        return bytes[index];
    }

    // Reads a length-prefixed UTF-8 string
    public String readString() {
        // The 4-byte length prefix is consumed even when the length is negative or exceeds the
        // remaining bytes. In that case "" is returned and the body is left unread.
        int length = readInt();
        if (length < 0 || length > size - pos) {
            return "";
        }
        byte[] bytes = new byte[length];
        System.arraycopy((byte[]) buffer, pos, bytes, 0, length);
        pos += length;
        return new String(bytes, FileUtils.UTF8);
    }

    public void setCell(int x, int y, int value) {
        ((byte[][]) this.buffer)[y][x] = (byte) value;
    }

    public void setBit(int x, int y, boolean value) {
        ((byte[][]) this.buffer)[y][x] = (byte) (value ? 1 : 0);
    }

    /**
     * Reads numBits most significant bit first: it finishes the partly read current byte, then
     * takes whole bytes, then the top bits of the next byte. For example, at bit 3, reading 7 bits
     * takes the low 5 bits of this byte, moves to the next byte, then takes its top 2 bits,
     * leaving pos at 2.
     */
    public int readBits(int numBits) {
        int result = 0;
        // Throws for counts outside 1 to 32, or beyond remainingBits, before any state changes.
        if (numBits <= 0 || numBits > 32 || numBits > remainingBits()) {
            throw new IllegalArgumentException(String.valueOf(numBits));
        }
        if (pos > 0) {
            int bitsLeft = 8 - pos;
            int toRead = numBits < bitsLeft ? numBits : bitsLeft;
            int bitsToNotRead = bitsLeft - toRead;
            result = (((255 >> (8 - toRead)) << bitsToNotRead) & ((byte[]) buffer)[size]) >> bitsToNotRead;
            numBits -= toRead;
            pos += toRead;
            // Moves to the next byte once all 8 bits are used, so later reads start at that byte's
            // top bit.
            if (pos == 8) {
                pos = 0;
                size++;
            }
        }
        if (numBits > 0) {
            while (numBits >= 8) {
                result = (result << 8) | (((byte[]) buffer)[size] & 255);
                numBits -= 8;
                size++;
            }
            if (numBits > 0) {
                int bitsToNotRead = 8 - numBits;
                result = (result << numBits) | ((((byte[]) buffer)[size] & ((255 >> bitsToNotRead) << bitsToNotRead)) >> bitsToNotRead);
                pos += numBits;
            }
        }
        return result;
    }

    /**
     * Mode 1 sets only the buffer, leaving pos and size at 0, so bit reading starts at the first
     * byte's top bit. Any other mode reads the whole array in header mode.
     */
    public BitBuffer(byte[] data, int mode, ConstructorMarker marker) {
        this.mode = mode;
        if (mode != 1) {
            this.pos = 12;
            this.size = data.length;
            this.buffer = data;
            return;
        }
        this.buffer = data;
    }

    /**
     * Grid mode: a height by width array of cells indexed [y][x].
     */
    public BitBuffer(int width, int height) {
        this.mode = 2;
        this.size = width;
        this.pos = height;
        this.buffer = new byte[height][width];
    }

    @Override
    public String toString() {
        // Grid mode prints each row as " 0", " 1" or two spaces for any other value; other modes
        // fall back to Object.toString.
        switch (mode) {
            case 2: {
                StringBuilder sb = new StringBuilder(size * 2 * pos + 2);
                for (int y = 0; y < pos; y++) {
                    byte[] row = ((byte[][]) buffer)[y];
                    for (int x = 0; x < this.size; x++) {
                        byte cell = row[x];
                        sb.append(cell != 0 ? cell != 1 ? "  " : " 1" : " 0");
                    }
                    sb.append('\n');
                }
                return sb.toString();
            }
            default:
                return super.toString();
        }
    }
}
