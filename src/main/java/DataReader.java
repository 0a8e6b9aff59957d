final class DataReader {
    static short readByte(byte[] data, int offset) { return 0; }
    static short readShort(byte[] data, int offset) { return 0; }
    static int readWord(byte[] data, int offset) { return 0; }
    static int readInt32(byte[] data, int offset) { return 0; }
}
