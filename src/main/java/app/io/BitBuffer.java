package app.io;

import util.ByteHelper;
import app.util.ConstructorMarker;

public class BitBuffer {
    // 2 marks a grid of cells with size columns and pos rows
    public final int mode;
    // 数据结构
    public Object buffer;
    public int pos;
    public int size;

    public BitBuffer(byte[] bArr, int i) {
        this.mode = 0;
        this.buffer = null;
        this.size = 0;
        this.pos = 12;
        this.pos = 12;
        this.size = i;
        this.buffer = bArr;
    }

    public int remainingBits() {
        return (((byte[]) this.buffer).length - this.size) * 8 - this.pos;
    }

    public byte getCell(int i, int i2) {
        return ((byte[][]) this.buffer)[i2][i];
    }

    public boolean readBoolean() {
        return readByte() == 1;
    }

    public int readSecondInt() {
        return readIntAt(4);
    }

    public int readInt() {
        if (this.pos + 4 > size) {
            return 0;
        }
        int readIntAt = readIntAt(this.pos);
        this.pos += 4;
        return readIntAt;
    }

    public int readIntAt(int i) {
        return ByteHelper.readInt((byte[]) buffer, i);
    }

    public int readThirdInt() {
        return readIntAt(8);
    }

    public long readLong() {
        if (this.pos + 8 > size) {
            return 0;
        }
        long c = ByteHelper.readLong((byte[]) buffer, this.pos);
        this.pos += 8;
        return c;
    }

    public byte readByte() {
        int i = this.pos + 1;
        if (i > size) {
            return (byte) 0;
        }
        byte[] bArr = (byte[]) buffer;
        int i2 = this.pos;
        this.pos = i;
        return bArr[i2];
    }

    // Reads a length-prefixed UTF-8 string
    public String readString() {
        int length = readInt();
        if (length < 0 || length > size - pos) {
            return "";
        }
        byte[] bytes = new byte[length];
        System.arraycopy((byte[]) buffer, pos, bytes, 0, length);
        pos += length;
        return new String(bytes, FileUtils.UTF8);
    }

    public void setCell(int i, int i2, int i3) {
        ((byte[][]) this.buffer)[i2][i] = (byte) i3;
    }

    public void setBit(int i, int i2, boolean z) {
        ((byte[][]) this.buffer)[i2][i] = (byte) (z ? 1 : 0);
    }

    public int readBits(int i) {
        int i2 = 0;
        if (i <= 0 || i > 32 || i > remainingBits()) {
            throw new IllegalArgumentException(String.valueOf(i));
        }
        if (pos > 0) {
            int i3 = 8 - pos;
            int i4 = i < i3 ? i : i3;
            int i5 = i3 - i4;
            i2 = (((255 >> (8 - i4)) << i5) & ((byte[]) buffer)[size]) >> i5;
            i -= i4;
            pos += i4;
            if (pos == 8) {
                pos = 0;
                size++;
            }
        }
        if (i > 0) {
            while (i >= 8) {
                i2 = (i2 << 8) | (((byte[]) buffer)[size] & 255);
                i -= 8;
                size++;
            }
            if (i > 0) {
                int i6 = 8 - i;
                i2 = (i2 << i) | ((((byte[]) buffer)[size] & ((255 >> i6) << i6)) >> i6);
                pos += i;
            }
        }
        return i2;
    }

    public BitBuffer(byte[] paramArrayOfByte, int paramInt, ConstructorMarker options) {
        this.mode = paramInt;
        if (paramInt != 1) {
            this.buffer = null;
            this.size = 0;
            this.pos = 12;
            int length = paramArrayOfByte.length;
            this.pos = 12;
            this.size = length;
            this.buffer = paramArrayOfByte;
            return;
        }
        this.buffer = paramArrayOfByte;
    }

    public BitBuffer(int i, int i2) {
        this.mode = 2;
        this.size = i;
        this.pos = i2;
        this.buffer = new byte[i2][i];
    }

    @Override
    public String toString() {
        switch (mode) {
            case 2: {
                StringBuilder sb = new StringBuilder(size * 2 * pos + 2);
                for (int i = 0; i < pos; i++) {
                    byte[] bArr = ((byte[][]) buffer)[i];
                    for (int i2 = 0; i2 < this.size; i2++) {
                        byte b = bArr[i2];
                        sb.append(b != 0 ? b != 1 ? "  " : " 1" : " 0");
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
