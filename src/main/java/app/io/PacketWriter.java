/*
 * Builds outgoing packets in a byte array: a 12-byte header holding a command int at 0, an id int
 * at 4 and the body length at 8, with the body appended from offset 12. Writers advance position
 * and return this for chaining, and build must run last to fill in the body length. The array
 * never grows, so callers must size it for the whole packet.
 */
package app.io;

import util.ByteHelper;

public class PacketWriter {

    public byte[] buffer = null;
    public int position = 12;
    public boolean finished = false;


    //构建数据包
    public PacketWriter(byte[] buf, int size) {

        position = 12;

        this.buffer = buf;

    }

    public byte[] build() {

        // The body length excludes the header; for example, writeInt then writeString("ab") leaves
        // position at 22 and stores 10.
        int readableBytes = position - 12;

        ByteHelper.writeInt(readableBytes, buffer, 8);

        return buffer;
    }


//write bytes to buffer
    public PacketWriter writeByte(byte b) {

        buffer[position++] = b;
        return this;
    }


    /**
     * Writes a 4-byte length prefix then the raw bytes, the layout that BitBuffer.readString reads
     * back.
     */
    public PacketWriter writeBytes(byte[] bytes) {

        int length = bytes.length;

        ByteHelper.writeInt(length, buffer, position);

        position += 4;

        System.arraycopy(bytes, 0, buffer, position, length);

        position += length;

        return this;
    }


    public PacketWriter writeInt(int value) {


        ByteHelper.writeInt(value, buffer, position);


        position += 4;

        return this;
    }


    /**
     * Big-endian, most significant byte first.
     */
    public PacketWriter writeLong(long value) {
        int nextIndex = position;

        buffer[nextIndex++] = (byte) ((value >> 56) & 0xFF);
        buffer[nextIndex++] = (byte) ((value >> 48) & 0xFF);
        buffer[nextIndex++] = (byte) ((value >> 40) & 0xFF);
        buffer[nextIndex++] = (byte) ((value >> 32) & 0xFF);
        buffer[nextIndex++] = (byte) ((value >> 24) & 0xFF);
        buffer[nextIndex++] = (byte) ((value >> 16) & 0xFF);
        buffer[nextIndex++] = (byte) ((value >> 8) & 0xFF);
        buffer[nextIndex++] = (byte) (value & 0xFF);

        position = nextIndex;

        return this;
    }


    public PacketWriter writeString(String text) {

        byte[] bytes = text.getBytes(FileUtils.UTF8);

        writeBytes(bytes);

        return this;
    }


    /**
     * Does not clear old body bytes; later writes overwrite them, and the recorded length excludes
     * any leftovers.
     */
    public void reset() {

        //reset
        position = 12;

        setCommand(-1);

        setId(0);
    }

    // Set Type
    public PacketWriter setType(byte type) {

        // Byte 0 also lies within the command int, so call this after setCommand for the type to
        // survive.
        buffer[0] = type;

        return this;
    }

    public PacketWriter setCommand(int command) {

        ByteHelper.writeInt(command, buffer, 0);

        return this;
    }


    public PacketWriter setId(int id) {

        ByteHelper.writeInt(id, buffer, 4);

        return this;
    }


    /**
     * 准备发送数据
     */
    public PacketWriter(int size) {

        // Allocates size body bytes plus the 12-byte header.
        this.buffer = new byte[size + 12];

    }

    /**
     * 接收数据
     */
    public PacketWriter(byte[] buf) {

        this.buffer = buf;

    }
}
