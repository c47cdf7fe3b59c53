// Plain stand-in for Minecraft's PacketByteBuf (class_2540), not the real one: a growable byte buffer.
package net.minecraft;

import java.util.Arrays;

public class class_2540 {
    private byte[] data;
    private int reader;
    private int writer;

    public class_2540() {
        this(new byte[0]);
    }

    /** A buffer holding {@code bytes}, ready to be read. */
    public class_2540(byte[] bytes) {
        data = bytes.clone();
        writer = data.length;
    }

    public int readableBytes() {
        return writer - reader;
    }

    /** readBytes: fills {@code dst} from the buffer. */
    public class_2540 method_52979(byte[] dst) {
        if (dst.length > readableBytes()) throw new IndexOutOfBoundsException("not enough readable bytes");
        System.arraycopy(data, reader, dst, 0, dst.length);
        reader += dst.length;
        return this;
    }

    /** writeBytes. */
    public class_2540 method_52983(byte[] src) {
        if (writer + src.length > data.length) data = Arrays.copyOf(data, Math.max(16, 2 * (writer + src.length)));
        System.arraycopy(src, 0, data, writer, src.length);
        writer += src.length;
        return this;
    }
}
