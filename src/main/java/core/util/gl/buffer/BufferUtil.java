package core.util.gl.buffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Helpers for the direct buffers handed to GL.
 */
public final class BufferUtil {

    private BufferUtil() {
    }

    /** Views the bytes as native-order floats. */
    public static FloatBuffer toFloatBuffer(ByteBuffer b) {
        return b.order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    /**
     * Puts data[offset .. offset + count) into target from position 0 (as much as fits), rewinds
     * target and returns a new direct buffer of count * bytesEach bytes.
     */
    public static ByteBuffer fillAndAllocate(FloatBuffer target, float[] data, int offset, int count, int bytesEach) {
        target.clear();
        target.put(data, offset, Math.min(count, target.remaining()));
        target.rewind();
        return ByteBuffer.allocateDirect(count * bytesEach);
    }
}
