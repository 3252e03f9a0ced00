// Replaces DCM's byte array helpers of the IPMI library.
package ni.ipmilib.utils;

/**
 * Reads integers from IPMI answers.
 */
public final class ByteArrayUtil {

    private ByteArrayUtil() {
    }

    /** The unsigned byte at offset. */
    public static int int1FromByteArray(byte[] data, int offset) {
        return data[offset] & 0xFF;
    }

    /** The unsigned 16 bit value at offset, least significant byte first. */
    public static int int2FromByteArrayLsbFirst(byte[] data, int offset) {
        return int1FromByteArray(data, offset) | int1FromByteArray(data, offset + 1) << 8;
    }

    /** The signed 32 bit value at offset, least significant byte first. */
    public static int intFromByteArrayLsbFirst(byte[] data, int offset) {
        return int2FromByteArrayLsbFirst(data, offset) | int2FromByteArrayLsbFirst(data, offset + 2) << 16;
    }
}
