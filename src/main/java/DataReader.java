/*
 * Reads numbers out of the level bytes at a given offset. Values are little-endian, as in the
 * layout header that Stage.loadLayout reads: the low byte first.
 */
final class DataReader {

  /** The unsigned byte at offset: 0 to 255. */
  static short readByte(byte[] data, int offset) {
    return (short) (data[offset] & 0xFF);
  }

  /** The signed 16-bit value at offset: -32768 to 32767. */
  static short readShort(byte[] data, int offset) {
    return (short) (data[offset] & 0xFF | data[offset + 1] << 8);
  }

  /** The unsigned 16-bit value at offset: 0 to 65535. */
  static int readWord(byte[] data, int offset) {
    return data[offset] & 0xFF | (data[offset + 1] & 0xFF) << 8;
  }

  /** The signed 32-bit value at offset. */
  static int readInt32(byte[] data, int offset) {
    return readWord(data, offset) | readWord(data, offset + 2) << 16;
  }
}
